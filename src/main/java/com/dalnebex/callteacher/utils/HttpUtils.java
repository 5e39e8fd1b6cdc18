/*
 * Sends HTTP requests through one shared Apache client and returns each response body as a single
 * string, or null when the call throws. initHttpHeader fills a static header list from package,
 * build and telephony data, and every execute method copies that list onto its request, adding an
 * Authorization header when a non-empty token is given. The POST methods and the three-argument
 * PUT send a form-encoded or JSON body, while GET, DELETE and executePut put the parameters plus a
 * time-based "random" value into the URL query. The GET and executePut variants also return null
 * unless the status is 200. initHttpHeader should run before the first request, or no app headers
 * are sent.
 */
package com.dalnebex.callteacher.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dalnebex.callteacher.mobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpUtils {

	private static final String TAG = "HttpUtils";
	/**
	 * Built once in the static block and reused by every call, so all requests share its timeouts,
	 * charset and redirect setting.
	 */
	private static final DefaultHttpClient client;
	/**
	 * The static block creates this empty, and initHttpHeader fills it only while it is still
	 * empty, so later calls keep the first values.
	 */
	private static ArrayList<Header> headers = null;
	
	static {
		final HttpParams httpParameters = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParameters,HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParameters,"UTF-8");
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, false);
		// A connect, or a single socket read, that waits longer than 20000 ms throws; the execute
		// methods catch that and return null.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 20000);
		HttpConnectionParams.setSoTimeout(httpParameters, 20000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 8192);
		// With redirects off, a 3xx reply comes back as it is; the GET and executePut variants
		// then return null because they accept only 200.
		HttpClientParams.setRedirecting(httpParameters, false);
		client = new DefaultHttpClient(httpParameters);
		headers = new ArrayList<Header>();
	}
	
	/**
	 * Once filled, the list is never rebuilt, so a second call with another Context changes
	 * nothing.
	 */
	public final static void initHttpHeader(final Context c){
		if(headers == null){
			headers = new ArrayList<Header>();
		}
		if(headers.isEmpty()){
			final PackageManager pm = c.getPackageManager();
	        PackageInfo pi = null;
			try {
				pi = pm.getPackageInfo(c.getPackageName(),PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e1) {
				e1.printStackTrace();
			}	     
	        final TelephonyManager mTm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = mTm.getDeviceId();
	        
	        // Values sent: the app_name string resource, the package name, versionCode as text,
	        // versionName, the OS release, the device model and the TelephonyManager device id.
	        headers.add(new BasicHeader("Accept", "application/json"));
			headers.add(new BasicHeader("app-name",c.getString(R.string.app_name)));
			headers.add(new BasicHeader("pid",c.getPackageName()));
			headers.add(new BasicHeader("version-code",new StringBuilder(String.valueOf(pi.versionCode)).toString()));
			headers.add(new BasicHeader("version-name",pi.versionName));
			headers.add(new BasicHeader("os-type","android"));
			headers.add(new BasicHeader("os-version",Build.VERSION.RELEASE));
			headers.add(new BasicHeader("device-model",Build.MODEL));
			headers.add(new BasicHeader("device-number",imei));
		}
	}
	
	/**
	 * Form-encoded POST with no Authorization header.
	 */
	public final static String executePostRequest(String url,Map<String,String> parameters){
		return executePostRequest(url, parameters,null);
	}
	
	/**
	 * The param string goes out unchanged as a UTF-8 body with Content-Type application/json, and
	 * the body is returned whatever the status code.
	 */
	public final static String executePostRequest(String url,String param,String token){

		HttpEntity iEntity = null;
		String ret = null;
		try{
			Log.i(TAG, "http post: "+url);
			Log.i(TAG, "http post string entity: "+param);
			
			final HttpPost httpPost = new HttpPost(url);
			
			// The shared headers are added first, then the optional Authorization header.
			final Iterator<Header> iter = headers.iterator();
			while(iter.hasNext()){
				final Header e = iter.next();
				httpPost.addHeader(e);
			}
			
			// A null or empty token sends no Authorization header; otherwise the token is sent
			// verbatim, so any scheme prefix must already be in the string.
			if(token != null && !token.isEmpty()){
				httpPost.addHeader("Authorization",token);			
			}

			//json entity	
			final StringEntity se = new StringEntity(param, "UTF-8");
			se.setContentType("application/json");
			httpPost.setEntity(se);
						
			final HttpResponse res = client.execute(httpPost);
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			// The response body is read in full before the finally block releases the entity.
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{
			try {
				if(iEntity != null){
					// consumeContent releases the response stream so that the shared client can
					// use its connection for the next call.
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		return ret;
	}
	
	/**
	 * Each map entry becomes a UTF-8 form field, e.g. {"a":"1","b":"x y"} gives the body
	 * a=1&b=x+y. A null map sends an empty form.
	 */
	public final static String executePostRequest(String url,Map<String,String> parameters,String token){
		
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if(parameters != null){
			//构建请求参数
			for(Entry<String, String> m:parameters.entrySet()){
				nvps.add(new BasicNameValuePair(m.getKey(), m.getValue()));
			}
		}
		Log.i(TAG, "http post: "+url);
		HttpEntity iEntity = null;
		String ret = null;
		try{
			final HttpPost httpPost = new HttpPost(url);
			
			final Iterator<Header> iter = headers.iterator();
			while(iter.hasNext()){
				final Header e = iter.next();
				httpPost.addHeader(e);
			}
			
			if(token != null && !token.isEmpty()){
				httpPost.addHeader("Authorization",token);			
			}

			//提交参数		
			final UrlEncodedFormEntity urlE = new UrlEncodedFormEntity(nvps,"UTF-8");
			httpPost.setEntity(urlE);
						
			final HttpResponse res = client.execute(httpPost);
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{
			try {
				if(iEntity != null){
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		return ret;
	}
	
	public final static String executePutRequest(String url,Map<String,String> parameters){
		return executePutRequest(url, parameters,null);
	}
	
	/**
	 * Same flow as the form POST, but sent with the PUT method.
	 */
	public final static String executePutRequest(String url,Map<String,String> parameters,String token){
		
		final List<NameValuePair> nvps = new ArrayList<NameValuePair>();
		if(parameters != null){
			//构建请求参数
			for(Entry<String, String> m:parameters.entrySet()){
				nvps.add(new BasicNameValuePair(m.getKey(), m.getValue()));
			}
		}
		Log.i(TAG, "http post: "+url);
		HttpEntity iEntity = null;
		String ret = null;
		try{
			final HttpPut httpPut = new HttpPut(url);
			
			final Iterator<Header> iter = headers.iterator();
			while(iter.hasNext()){
				final Header e = iter.next();
				httpPut.addHeader(e);
			}
			
			if(token != null && !token.isEmpty()){
				httpPut.addHeader("Authorization",token);			
			}

			//提交参数		
			final UrlEncodedFormEntity urlE = new UrlEncodedFormEntity(nvps,"UTF-8");
			httpPut.setEntity(urlE);
						
			final HttpResponse res = client.execute(httpPut);
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{
			try {
				if(iEntity != null){
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		return ret;
	}

	public final static String executeDeleteRequest(String url,Map<String,String> parameters){
		return executeDeleteRequest(url, parameters,null);
	}
	
	/**
	 * Parameters go into the URL instead of a body, and the caller's own map gains the "random"
	 * entry, so it must accept put.
	 */
	public final static String executeDeleteRequest(String url,Map<String,String> parameters,String token){
		if(parameters == null){
			parameters = new HashMap<String,String>();
		}
		// The current millisecond value makes each URL differ from earlier ones, even when the
		// other parameters repeat.
		parameters.put("random", String.valueOf(System.currentTimeMillis()));
		final Uri address = buildURL(url,parameters).build();
		String tmp = address.toString();
		Log.i(TAG, "http delete: "+tmp);
		final HttpDelete httpDelete = new HttpDelete(tmp);
		httpDelete.addHeader("Accept", "application/json");
		
		final Iterator<Header> iter = headers.iterator();
		while(iter.hasNext()){
			final Header e = iter.next();
			httpDelete.addHeader(e);
		}
		
		if(token != null && !token.isEmpty()){
			httpDelete.addHeader("Authorization",token);	
		}
		
		// Building the URL and headers happens outside the try, so an error there reaches the
		// caller instead of becoming null.
		HttpEntity iEntity = null;
		String ret = null;
		try{
			final HttpResponse res = client.execute(httpDelete);
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{
			try {
				if(iEntity != null){
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		return ret;
	}
	
	public final static String executeGetRequest(String url,Map<String,String> parameters){
		return executeGetRequest(url, parameters,null);
	}
	
	/**
	 * Only a 200 status returns the body. Any other status, or an exception, returns null, so
	 * callers cannot tell an error reply from a failed connection.
	 */
	public final static String executeGetRequest(String url,Map<String,String> parameters,String token){
		if(parameters == null){
			parameters = new HashMap<String,String>();
		}
		parameters.put("random", String.valueOf(System.currentTimeMillis()));
		final Uri address = buildURL(url,parameters).build();
		String tmp = address.toString();
		Log.i(TAG, "http get: "+tmp);
		final HttpGet httpGet = new HttpGet(tmp);
		httpGet.addHeader("Accept", "application/json");
		
		final Iterator<Header> iter = headers.iterator();
		while(iter.hasNext()){
			final Header e = iter.next();
			httpGet.addHeader(e);	
		}
		
		if(token != null && !token.isEmpty()){	
			httpGet.addHeader("Authorization",token);	
		}
		
		HttpEntity iEntity = null;
		String ret = null;
		// Starting at 0 means an exception thrown before a response arrives falls through to the
		// non-200 branch and returns null.
		int status_code = 0;
		try {
			final HttpResponse res = client.execute(httpGet);
			status_code = res.getStatusLine().getStatusCode();
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{			
			try {
				if(iEntity != null){
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		if(status_code == 200){
			return ret;
		}else{
			return null;
		}
	}
	
	/**
	 * Parameters, including "random", go into the query string and are also copied into an
	 * HttpParams object set on the request; no body entity is set. Although the argument is final,
	 * the map it refers to still gains the "random" entry.
	 */
	public final static String executePut(String url,final Map<String,String> parameters,String token){
		
		Map<String,String> params = parameters;
		if(params == null){
			params = new HashMap<String,String>();
		}
		params.put("random", String.valueOf(System.currentTimeMillis()));
		final Uri address = buildURL(url,params).build();
		String tmp = address.toString();
		Log.i(TAG, "http get: "+tmp);
		final HttpPut httpPut = new HttpPut(tmp);
		final HttpParams params_ = new BasicHttpParams();
		//构建请求参数
		for(final Entry<String, String> m:params.entrySet()){
			params_.setParameter(m.getKey(), m.getValue());
		}
		
		// Here the Authorization header is added before the shared headers, the reverse of the
		// other methods.
		if(token != null && !token.isEmpty()){
			httpPut.addHeader("Authorization",token);			
		}

		//提交参数		
		httpPut.setParams(params_);
		
		final Iterator<Header> iter = headers.iterator();
		while(iter.hasNext()){
			final Header e = iter.next();
			httpPut.addHeader(e);
		}
		
		HttpEntity iEntity = null;
		String ret = null;
		int status_code = 0;
		try{
			final HttpResponse res = client.execute(httpPut);
			status_code = res.getStatusLine().getStatusCode();
			Log.i(TAG, "response code is: "+res.getStatusLine().getStatusCode());
			iEntity = res.getEntity();
			final InputStream in = iEntity.getContent();
			ret = convertStreamToString(in);
			Log.i(TAG, "http response is: "+ret);
		}catch(Exception e){
			Log.d(TAG, "exception"+e.getMessage(), e);
		}finally{
			try {
				if(iEntity != null){
					iEntity.consumeContent();
				}
			} catch (final IOException e) {
			}
		}
		if(status_code == 200){
			return ret;
		}else{
			return null;
		}
	}
	
	private static Uri.Builder buildURL(String url,Map<String,String> parameters){
		final Uri.Builder builder = new Uri.Builder();
		builder.encodedPath(url);	
		if(parameters != null){
			for(Entry<String, String> m:parameters.entrySet()){
				builder.appendQueryParameter(m.getKey(), m.getValue());
			}
		}
		return builder;
	}
	
	/**
	 * readLine strips line terminators, so "a\nb" comes back as "ab". The reader uses the platform
	 * default charset, which is UTF-8 on Android.
	 */
	private final static String convertStreamToString(InputStream is) throws IOException {
        /* 
         * To convert the InputStream to String we use the 
         * BufferedReader.readLine() method. We iterate until the 
         * BufferedReader return null which means there's no more 
         * data to read. Each line will appended to a StringBuilder 
         * and returned as String. 
         */ 
        final BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        final StringBuilder sb = new StringBuilder();
 
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line);
        }
        
        return sb.toString();       
    }
}
