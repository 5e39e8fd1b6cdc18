/*
 * Turns the network library's response callbacks into four hooks for subclasses: parse, finished,
 * failed and completed. Parsing goes to cOnParser. A success calls cOnFinished and then
 * cOnCompleted, and a cancel calls only cOnCompleted. A failure shows a toast for host, connection
 * and timeout errors, then calls cOnFailed and cOnCompleted. Upload progress, download progress
 * and retries are only logged, and the library's own onCompleted is left empty, so cOnCompleted is
 * the one cleanup point for all three outcomes.
 */
package com.dalnebex.callteacher.activity;

import android.content.Context;
import android.widget.Toast;

import com.jxl.netframe.AsyncHttpResponseHandler;
import com.jxl.netframe.RequestParameter;
import com.jxl.netframe.log.Logger;
import com.dalnebex.callteacher.mobile.R;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.HttpHostConnectException;

/**
 * 请求响应统一处理。
 */
public abstract class CompressAsyncHttpResponseHandler<T> extends
		AsyncHttpResponseHandler<T> {
	private final String TAG = getClass().getName();
	/**
	 * Used to build toasts and read strings, and held for as long as the handler lives.
	 */
	private Context mContext;

	public CompressAsyncHttpResponseHandler(Context mContext) {
		this.mContext = mContext;
	}

	@Override
	public void onCanceled(RequestParameter requestParameter) {
		cOnCompleted(requestParameter);
	}

	/**
	 * 处理网络错误，默认未处理，子类应该复写
	 * 
	 * @return
	 */
	protected boolean handlerNetError() {
		// An override that returns true suppresses the built-in toasts, but cOnFailed and
		// cOnCompleted still run.
		return false;
	}

	/**
	 * Left empty because cleanup goes through cOnCompleted, which the success, failure and cancel
	 * callbacks call.
	 */
	@Override
	public void onCompleted(RequestParameter arg0) {

	}

	@Override
	public void onDownBufferd(RequestParameter requestParameter, long down,
			long total) {
		Logger.i(TAG, "[url:" + requestParameter.getUrl() + "]downBufferd:"
				+ "total:" + total + " down\u2193:" + down);
	}

	@Override
	public void onFailed(RequestParameter requestParameter, Exception e) {
		if (!handlerNetError()) {
			// Unknown host and refused connection share the network-error toast, and timeouts get
			// their own. Any other exception shows no toast here.
			if (e instanceof UnknownHostException
					|| e instanceof HttpHostConnectException) {
				Toast.makeText(mContext, mContext.getString(R.string.string_net_error), Toast.LENGTH_SHORT).show();
			} else if (e instanceof SocketTimeoutException) {
				Toast.makeText(mContext, mContext.getString(R.string.string_net_timeout),
						Toast.LENGTH_SHORT).show();
			}
		}
		cOnFailed(requestParameter, e);
		// Completion runs after the failure hook, so a subclass can react to the error before
		// cleanup.
		cOnCompleted(requestParameter);
		Logger.i(TAG, "failed" + "[url:" + requestParameter.getUrl() + "] "
				+ "failed exception:" + e.getMessage());
	}

	@Override
	public void onFinished(RequestParameter requestParameter, T t) {
		cOnFinished(requestParameter, t);
		cOnCompleted(requestParameter);
		Logger.i(TAG, "finished[url:" + requestParameter.getUrl() + "]");
	}

	@Override
	public void onRetry(RequestParameter requestParameter, int retry,
			Exception e) {
		Logger.i(TAG, "request retry[url:" + requestParameter.getUrl() + "] "
				+ "count:" + retry + ";" + "retry exception:" + e.getMessage());
	}

	@Override
	public void onUpBufferd(RequestParameter requestParameter, long up,
			long total) {
		Logger.i(TAG, "[url:" + requestParameter.getUrl() + "]upBufferd:"
				+ "total:" + total + " up\u2191:" + up);
	}

	@Override
	public T parser(String content) throws Exception {
		return cOnParser(content);
	}

	protected abstract T cOnParser(String content) throws Exception;

	protected abstract void cOnFinished(RequestParameter requestParameter, T t);

	protected abstract void cOnFailed(RequestParameter requestParameter,
			Exception e);

	protected abstract void cOnCompleted(RequestParameter requestParameter);
}
