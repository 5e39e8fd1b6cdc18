/*
 * Holds one chat message: a numeric type, its text content, and extra fields that only some types
 * carry. getJson parses with org.json and always reads msgType and content, reads answerId only
 * for type 200, and reads ip and port only for type 401. toJson writes back only msgType and
 * content through Gson, so the extra fields are lost on a round trip.
 */
package com.calvovel.bean;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * @Description: 表示消息的类型
 * 
 */
public class MessageType {

	private int type;
	private String content;
	private String answerId;
	private String YYip;
	private String YYport;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAnswerId() {
		return answerId;
	}

	public String getYYip() {
		return YYip;
	}

	public String getYYport() {
		return YYport;
	}

	public void setAnswerId(String answerId) {
		this.answerId = answerId;
	}

	public void setYYip(String yYip) {
		YYip = yYip;
	}

	public void setYYport(String yYport) {
		YYport = yYport;
	}

	/**
	 * 
	 * @param 消息json格式串
	 * @return 消息类型对象，解析失败时为null
	 */
	public static MessageType getJson(String json) {

		try {
			JSONObject jsonObj = new JSONObject(json);
			MessageType mt = new MessageType();
			// getInt and getString throw JSONException when a key is absent, so a missing msgType
			// or content (or answerId for 200) makes the whole parse return null.
			mt.setType(jsonObj.getInt("msgType"));
			mt.setContent(jsonObj.getString("content"));

			if (mt.getType() == 200) {
				mt.setAnswerId(jsonObj.getString("answerId"));
			} else if (mt.getType() == 401) {
				mt.setYYip(jsonObj.getString("ip"));
				mt.setYYport(jsonObj.getString("port"));
			}
			return mt;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 
	 * @param 消息类型对象
	 * @return 消息json格式串
	 */
	public static String toJson(MessageType mt) {
		Map map = new HashMap();
		map.put("msgType", mt.getType());
		map.put("content", mt.getContent());
		Gson gson = new Gson();
		return gson.toJson(map);
	}

}
