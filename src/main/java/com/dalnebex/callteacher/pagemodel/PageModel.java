/*
 * Keeps the request parameters and a page cursor for a paged list. postNext writes maxResults and
 * firstResult into the shared map and passes it to the subclass's doRequest. postNext never moves
 * the cursor, so the caller must report the new position through responseOK.
 */
package com.dalnebex.callteacher.pagemodel;

import java.util.HashMap;
import java.util.Map;

public abstract class PageModel {

	protected Map<String, String> params;
	private int pgId = 0;
	public static final int PS = 10;
	
	
	public PageModel(Map<String, String> params){
		if(params==null){
			this.params = new HashMap<String, String>();
		}else{
			this.params = params;
		}
		
	}
	
	public void clear(){
		pgId = 0;
		params.remove("firstResult");
	}
	
	public void postRefresh(){
		clear();
		postNext();
	}
	
	public void postNext(){
		params.put("maxResults", PS + "");
		// The cursor is sent as-is, not multiplied by PS, so whatever responseOK stored becomes
		// the offset of the next request.
		params.put("firstResult", pgId + "");
		doRequest(params);
	}
	
	protected abstract void doRequest(Map<String, String> params);

	public void responseOK(int pgId) {
		this.pgId = pgId;
	}
	
	public int getCurrentPageId(){
		return pgId;
	}
}
