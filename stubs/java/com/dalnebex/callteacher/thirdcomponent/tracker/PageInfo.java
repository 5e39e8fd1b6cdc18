/*
 * Stand-in of the analytics tracker's page description (the tracking service is not available):
 * the page's title and path, as the screens name them.
 */
package com.dalnebex.callteacher.thirdcomponent.tracker;

public class PageInfo {

	final String title;
	final String url;

	public PageInfo(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
