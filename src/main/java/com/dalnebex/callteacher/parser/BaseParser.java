/*
 * Shared base for reply parsers: subclasses implement parse and usually call one of the two status
 * checks first. getError fills a ResponseError with a status and a message, while checkError
 * reduces the same checks to a message or null. The two differ on replies that lack the status
 * text.
 */
package com.dalnebex.callteacher.parser;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseParser<T> {
	
	/**
	 * 解析接口返回的状态，始终返回一个ResponseError对象.
	 */
	protected ResponseError getError(String response){
		ResponseError error = new ResponseError();
		//没数据的情况
		if(TextUtils.isEmpty(response)){
			error.setStatus(-1);
			error.setMessage("接口空数据");
		}else if(response.contains("status")){//含status字段的情况
			try {
				JSONObject json = new JSONObject(response);
				// optInt gives 0 when status is missing, so such a reply counts as success.
				int status = json.optInt("status");
				error.setStatus(status);
				//错误编码不为0或100的时候
				if(status != 0 && status != 100){
					String message = json.optString("message");
					if(!TextUtils.isEmpty(message)){
						error.setMessage(message);
					}
				}
			} catch (JSONException e) {
				// For text that is not JSON only the message is set, and the status keeps
				// ResponseError's initial value.
				error.setMessage("返回json数据错误：[" + response + "]");
			}					
		}else if(response.contains("error")){
			error.setMessage("服务器内部错误");
		}else{
			// A reply with neither status nor error text gets 100, which the status branch also
			// treats as success.
			error.setStatus(100);
		}
		return error;
	}
	
	/**
	 * 有错误的情况下返回错误信息，没错误情况下返回null.
	 */
	protected String checkError(String response){
		//没数据的情况
		if(TextUtils.isEmpty(response)){
			return "接口空数据";
		}

		//含status字段的情况
		if(response.contains("status")){
			try {
				JSONObject json = new JSONObject(response);
				int status = json.optInt("status");
				//错误编码不为0或100的时候
				if(status != 0 && status != 100){
					String message = json.optString("message");
					if(TextUtils.isEmpty(message)){
						message = "服务器内部错误";
					}
					return message;
				}
			} catch (JSONException e) {
				Log.e(getClass().getName(), e.getMessage());
				return "返回json数据错误：[" + response + "]";
			}					
		}
		// Also reached for replies without the status text, so even error-only text passes here,
		// unlike in getError.
		return null;
	}
	
	public abstract T parse(String response) throws RemoteException;
	
}
