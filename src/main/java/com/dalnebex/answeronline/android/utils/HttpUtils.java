/*
 * Sends form-encoded POST, query-string GET and DELETE requests through HttpManager and passes
 * each body with status 200 to a caller-supplied parser. Each request method takes the same path:
 * build the request from the map, execute it, call the parser only on status 200, log and absorb
 * any exception from that exchange, then consume the entity in finally. On a SocketException it
 * may also post a message to MyUtils.handlerAll. That message is gated by the shared
 * MyUtils.isNetWorkToDialog flag and by isTopActivity. The static start-time fields are shared by
 * every call and feed only the timing printouts.
 */
package com.dalnebex.answeronline.android.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class HttpUtils {
	static final String TAG = "HttpUtils";
	/**
	 * Written by both POST methods and read after parsing, so overlapping POSTs report their
	 * interval from whichever call started last; startTime1 plays the same role for the two GET
	 * methods.
	 */
	static long startTime = 0;
	static long startTime1 = 0;

	/**
	 * The parser runs only on status 200; any other status returns silently with nothing consumed.
	 * Exceptions from executing or parsing are caught below, so the declared IOException can reach
	 * the caller only from consumeContent in finally. Unlike the other request methods, this one
	 * adds no "random" entry and leaves the caller's map unchanged.
	 */
	public static void executePostRequest( Context context , String url, Map<String /* key */, String/* value */> data,
			ResponseParser parser) throws IOException, JSONException
	{
		// A null map yields an empty list, so the POST is still sent with an empty form body.
		ArrayList<BasicNameValuePair> fakeArray = new ArrayList<BasicNameValuePair>();
		if (data != null)
		{
			for (Map.Entry<String, String> m : data.entrySet())
				fakeArray.add(new BasicNameValuePair(m.getKey(), m.getValue()));
		}

		Log.i(TAG, "http post: " + url);
		startTime = System.currentTimeMillis();
		System.out.println("post startTime:" + startTime);

		HttpPost httpPost = new HttpPost(url);
		httpPost.addHeader("Accept", "application/json");
		UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(fakeArray, HTTP.UTF_8);
		httpPost.setEntity(urlEntity);

		HttpResponse response;
		HttpEntity entity = null;

		try
		{
			response = HttpManager.execute(httpPost);
			MyUtils.myLog(TAG, "PSOT=is 200 ? " + response.getStatusLine().getStatusCode());
			if( response.getStatusLine().getStatusCode() == 200 )
			{
				entity = response.getEntity();
				InputStream in = entity.getContent();

				parser.parseResponse(in);

				System.out.println("post endTime:" + System.currentTimeMillis());
				System.out.println("post interval(ms)\uff1a" + (System.currentTimeMillis() - startTime));

			}
		}
		catch(SocketException e){

			// The flag is cleared before posting, so later socket failures skip the message until
			// the flag is set true again. If isTopActivity throws, that exception leaves the
			// method, because the sibling catch below does not cover exceptions raised inside this
			// catch block.
			if (MyUtils.isNetWorkToDialog) {
				if (isTopActivity(context)) {
					MyUtils.isNetWorkToDialog = false;
					Log.e("post message", "1post message net erro!");
					//开始提示没有网络
					MyUtils.handlerAll.removeMessages(103);
					Message msg = new Message();
					msg.what = 103;
					msg.obj = context;
					MyUtils.handlerAll.sendMessage(msg);
				}		
			}
			MyUtils.myLog(TAG, "SE POST>>>>> " + e.getMessage());

		}
		catch (Exception e)
		{
			MyUtils.myLog(TAG, "E POST>>>>> " + e.getMessage());
		}

		finally
		{
			// Only set on the 200 path, so on other statuses nothing is consumed here.
			if (entity != null)
				entity.consumeContent();
		}
	}

	/**
	 * Builds its URL the same way as the GET overload, including the "random" timestamp, so the
	 * caller's map gains that entry. An unmodifiable map would throw from put before any request
	 * is made.
	 */
	public static void executeDELETERequest( Context context , String url, Map<String /* key */, String/* value */> data,
			ResponseParser parser) throws IOException, JSONException
	{
		if (data != null)
		{
			data.put("random", String.valueOf(System.currentTimeMillis()));
			url = HttpUtils.buildGetMethod(url, data).build().toString();

		}

		Log.i(TAG, "http delete: " + url );
		HttpDelete httpDelete = new HttpDelete(url);
		httpDelete.addHeader("Accept", "application/json");

		HttpResponse response;
		HttpEntity entity = null;

		try
		{
			response = HttpManager.execute(httpDelete);
			MyUtils.myLog(TAG, "GET=is 200 ? " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200)
			{
				entity = response.getEntity();
				InputStream in = entity.getContent();

				parser.parseResponse(in);
			}
		}
		catch(SocketException e){
			if (MyUtils.isNetWorkToDialog) {
				if (isTopActivity(context)) {
					MyUtils.isNetWorkToDialog = false;
					Log.e("post message", "2post message net erro!");
					//开始提示没有网络
					MyUtils.handlerAll.removeMessages(103);
					Message msg = new Message();
					msg.what = 103;
					msg.obj = context;
					MyUtils.handlerAll.sendMessage(msg);
				}		
			}
			MyUtils.myLog(TAG, "SE GET>>>>> " + e.getMessage());
		}
		catch (Exception e)
		{
			MyUtils.myLog(TAG, "E GET>>>>> " + e.getMessage());
		}

		finally
		{
			if (entity != null)
				entity.consumeContent();
		}
	}

	/**
	 * Same flow as the other POST, but it sends no Accept header. It also puts a "random"
	 * timestamp into the caller's map before encoding, and it hands the parser the HttpResponse as
	 * well, so the parser can read the status line and headers.
	 */
	public static void executePostRequest( Context context , String url, Map<String /* key */, String/* value */> data,
			ResponseParserExtra parser) throws IOException, JSONException
	{
		ArrayList<BasicNameValuePair> fakeArray = new ArrayList<BasicNameValuePair>();
		if (data != null)
		{
			data.put("random", String.valueOf(System.currentTimeMillis()));
			for (Map.Entry<String, String> m : data.entrySet())
			{
				fakeArray.add(new BasicNameValuePair(m.getKey(), m.getValue()));

			}
		}

		Log.i(TAG, "http post: " + url);
		startTime = System.currentTimeMillis();
		System.out.println("post startTime:" + startTime);

		HttpPost httpPost = new HttpPost(url);
		UrlEncodedFormEntity urlEntity = new UrlEncodedFormEntity(fakeArray, HTTP.UTF_8);
		httpPost.setEntity(urlEntity);

		HttpResponse response;
		HttpEntity entity = null;

		try
		{
			response = HttpManager.execute(httpPost);
			MyUtils.myLog(TAG, "PSOT=is 200 ? " + response.getStatusLine().getStatusCode());
			if( response.getStatusLine().getStatusCode() == 200 )
			{
				entity = response.getEntity();
				InputStream in = entity.getContent();

				parser.parseResponse(in, response);

				System.out.println("post endTime:" + System.currentTimeMillis());
				System.out.println("post interval(ms)\uff1a" + (System.currentTimeMillis() - startTime));

			}
		}
		catch(SocketException e){

			if (MyUtils.isNetWorkToDialog) {
				if (isTopActivity(context)) {
					MyUtils.isNetWorkToDialog = false;
					Log.e("post message", "1post message net erro!");
					//开始提示没有网络
					MyUtils.handlerAll.removeMessages(103);
					Message msg = new Message();
					msg.what = 103;
					msg.obj = context;
					MyUtils.handlerAll.sendMessage(msg);
				}		
			}
			MyUtils.myLog(TAG, "SE POST>>>>> " + e.getMessage());

		}
		catch (Exception e)
		{
			MyUtils.myLog(TAG, "E POST>>>>> " + e.getMessage());
		}

		finally
		{
			if (entity != null)
				entity.consumeContent();
		}
	}

	/**
	 * With a non-null map, the query string always carries "random". For example, an empty map
	 * still yields url plus "?random=" followed by the current milliseconds, so consecutive calls
	 * build distinct URLs. A null map leaves url as given.
	 */
	public static void executeGetRequest(Context context , String url, Map<String /* key */, String/* value */> data,
			ResponseParser parser) throws IOException, JSONException
	{
		if (data != null)
		{
			data.put("random", String.valueOf(System.currentTimeMillis()));
			url = HttpUtils.buildGetMethod(url, data).build().toString();
		}

		System.out.println("get url: " + url);
		startTime1 = System.currentTimeMillis();
		System.out.println("get startTime1:" + startTime1);

		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("Accept", "application/json");

		HttpResponse response;
		HttpEntity entity = null;

		try
		{
			response = HttpManager.execute(httpGet);
			MyUtils.myLog(TAG, "GET=is 200 ? " + response.getStatusLine().getStatusCode());
			entity = response.getEntity(); // consumed below on every answer, else its pooled connection stays taken
			if (response.getStatusLine().getStatusCode() == 200)
			{
				// Repeats the assignment from the line above; the finally block consumes whichever
				// entity was last assigned.
				entity = response.getEntity();
				InputStream in = entity.getContent();

				parser.parseResponse(in);

				System.out.println("get endTime1:" + System.currentTimeMillis());
				System.out.println("get interval(ms):" + (System.currentTimeMillis() - startTime1));
			}
		}
		catch(SocketException e){
			if (MyUtils.isNetWorkToDialog) {
				if (isTopActivity(context)) {
					MyUtils.isNetWorkToDialog = false;
					Log.e("post message", "2post message net erro!");
					//开始提示没有网络
					MyUtils.handlerAll.removeMessages(103);
					Message msg = new Message();
					msg.what = 103;
					msg.obj = context;
					MyUtils.handlerAll.sendMessage(msg);
				}		
			}
			MyUtils.myLog(TAG, "SE GET>>>>> " + e.getMessage());
		}
		catch (Exception e)
		{
			MyUtils.myLog(TAG, "E GET>>>>> " + e.getMessage());
		}

		finally
		{
			if (entity != null)
				entity.consumeContent();
		}
	}

	private static Uri.Builder buildGetMethod(String url, Map<String, String> data) {
		Uri.Builder builder = new Uri.Builder();
		builder.encodedPath(url);

		if (data != null) {
			for (Map.Entry<String, String> m : data.entrySet()) {
				builder.appendQueryParameter(m.getKey(), m.getValue());
			}
		}

		return builder;
	}

	/**
	 * readLine drops line terminators, so "a\nb" becomes "ab". The reader uses the platform
	 * default charset and does not close the stream.
	 */
	public static String convertStreamToString(InputStream is)
			throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		System.out.println("from server \uff1a " + sb.toString());

		return sb.toString();
	}
	/*
	 * 判断是否在顶层
	 */
	private static boolean isTopActivity(Context context) {
		boolean isTop = false;
		// Asks for one running task and compares its top activity's package with a fixed name. An
		// empty list would make get(0) throw, and since this is called from within a catch block,
		// that exception would propagate to the request method's caller.
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		ComponentName cn = list.get(0).topActivity;
		if ( cn.getPackageName().equals("com.dalnebex.answeronline.android")) {
			isTop = true;
		}
		return isTop;
	}

	/**
	 * Declares no checked exceptions, so the IOException from consumeContent is caught locally
	 * below. The sessionId comes from MyUtils.getMySP, and calling toString on a null result would
	 * throw before the try block. Like the other ResponseParserExtra overload, it sends no Accept
	 * header.
	 */
	public static void executeGetRequest(Context context , String url,
			Map<String, String> data, final ResponseParserExtra parser) {
		// the session id is kept out of the logged url
		String logUrl = url;
		if (data != null)
		{
			data.put("sessionId", MyUtils.getMySP(context, "userInform","sessionId",String.class).toString());
			url = HttpUtils.buildGetMethod(url, data).build().toString();
		}

		System.out.println("get url: " + logUrl);
		startTime1 = System.currentTimeMillis();
		System.out.println("get startTime1:" + startTime1);

		HttpGet httpGet = new HttpGet(url);
		HttpResponse response;
		HttpEntity entity = null;

		try
		{
			response = HttpManager.execute(httpGet);
			MyUtils.myLog(TAG, "GET=is 200 ? " + response.getStatusLine().getStatusCode());
			if (response.getStatusLine().getStatusCode() == 200)
			{
				entity = response.getEntity();
				InputStream in = entity.getContent();

				parser.parseResponse(in, response);

				System.out.println("get endTime1:" + System.currentTimeMillis());
				System.out.println("get interval(ms):" + (System.currentTimeMillis() - startTime1));
			}
		}
		catch(SocketException e){
			if (MyUtils.isNetWorkToDialog) {
				if (isTopActivity(context)) {
					MyUtils.isNetWorkToDialog = false;
					Log.e("post message", "2post message net erro!");
					//开始提示没有网络
					MyUtils.handlerAll.removeMessages(103);
					Message msg = new Message();
					msg.what = 103;
					msg.obj = context;
					MyUtils.handlerAll.sendMessage(msg);
				}		
			}
			MyUtils.myLog(TAG, "SE GET>>>>> " + e.getMessage());
		}
		catch (Exception e)
		{
			MyUtils.myLog(TAG, "E GET>>>>> " + e.getMessage());
		}

		finally
		{
			if (entity != null)
			{
				try {
					entity.consumeContent();
				} catch (IOException e) {
					e.printStackTrace();
				} 
			}
		}
	}

	/**
	 * Receives only the body stream; it is called while the entity is still open and before
	 * consumeContent runs.
	 */
	public static interface ResponseParser{
		void parseResponse(InputStream in) throws IOException, JSONException;
	}

	/**
	 * Also receives the HttpResponse, for parsers that need the status line or headers along with
	 * the body.
	 */
	public static interface ResponseParserExtra{
		void parseResponse(InputStream in , HttpResponse response) throws IOException, JSONException;
	}
}
