/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls: progress callbacks of a request's upload and download.
 */
package com.jxl.netframe;

public interface IOBufferListener {

	void upBufferd(RequestParameter requestParameter, long done, long total);

	void downBufferd(RequestParameter requestParameter, long done, long total);
}
