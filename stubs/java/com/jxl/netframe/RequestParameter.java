/*
 * Replacement of the private HTTP library com.jxl.netframe (not published anywhere), written from
 * the app's calls: one request's URL, parameters (text and files), body entity and id.
 */
package com.jxl.netframe;

import com.dalnebex.callteacher.utils.IDUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpEntity;

public class RequestParameter {

	private final String url;
	private final Map<String, String> params;
	private final Map<String, File> files = new LinkedHashMap<String, File>();
	private HttpEntity entity;
	private int id = -1;

	private RequestParameter(String url, Map<String, String> params) {
		this.url = url;
		this.params = params;
	}

	public static RequestParameter build(String url) {
		return new RequestParameter(url, new LinkedHashMap<String, String>());
	}

	/** The map is kept, not copied: changes the caller makes before sending are sent. */
	public static RequestParameter build(String url, Map<String, String> params) {
		return new RequestParameter(url, params);
	}

	public void put(String key, String value) {
		params.put(key, value);
	}

	/** A file part makes the request a multipart/form-data POST. */
	public void put(String key, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		files.put(key, file);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/** Takes its id from the app's own counter, so it cannot collide with IDUtils ids. */
	public int allocateID() {
		id = IDUtils.getInstance().allocateID();
		return id;
	}

	public void setPriority(int priority) {
	}

	public void setEntity(HttpEntity entity) {
		this.entity = entity;
	}

	public String getUrl() {
		return url;
	}

	Map<String, String> getParams() {
		return params;
	}

	Map<String, File> getFiles() {
		return files;
	}

	HttpEntity getEntity() {
		return entity;
	}
}
