/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls: the raw outcome of a request. NetCenter calls it on the main thread.
 */
package com.jxl.netframe;

public interface ProcessListener extends IOBufferListener {

	void retry(RequestParameter requestParameter, int count, Exception e);

	void finished(RequestParameter requestParameter, String content);

	void failed(RequestParameter requestParameter, Exception e);

	void canceled(RequestParameter requestParameter);
}
