/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls: turns the raw outcome into parser(body), then onFinished, onFailed or
 * onCanceled, each followed by onCompleted. NetCenter calls it on the main thread.
 */
package com.jxl.netframe;

public abstract class AsyncHttpResponseHandler<T> implements ProcessListener {

	public abstract void onUpBufferd(RequestParameter requestParameter, long up, long total);

	public abstract void onDownBufferd(RequestParameter requestParameter, long down, long total);

	public abstract void onRetry(RequestParameter requestParameter, int retry, Exception e);

	public abstract void onFinished(RequestParameter requestParameter, T t);

	public abstract void onFailed(RequestParameter requestParameter, Exception e);

	public abstract void onCanceled(RequestParameter requestParameter);

	public abstract void onCompleted(RequestParameter requestParameter);

	public abstract T parser(String content) throws Exception;

	@Override
	public void upBufferd(RequestParameter requestParameter, long done, long total) {
		onUpBufferd(requestParameter, done, total);
	}

	@Override
	public void downBufferd(RequestParameter requestParameter, long done, long total) {
		onDownBufferd(requestParameter, done, total);
	}

	@Override
	public void retry(RequestParameter requestParameter, int count, Exception e) {
		onRetry(requestParameter, count, e);
	}

	@Override
	public void finished(RequestParameter requestParameter, String content) {
		T t;
		try {
			t = parser(content);
		} catch (Exception e) {
			failed(requestParameter, e);
			return;
		}
		onFinished(requestParameter, t);
		onCompleted(requestParameter);
	}

	@Override
	public void failed(RequestParameter requestParameter, Exception e) {
		onFailed(requestParameter, e);
		onCompleted(requestParameter);
	}

	@Override
	public void canceled(RequestParameter requestParameter) {
		onCanceled(requestParameter);
		onCompleted(requestParameter);
	}
}
