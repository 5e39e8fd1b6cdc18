/*
 * Start and end times of a teacher's shift, kept as strings.
 */
package com.dalnebex.answeronline.android.vo;

public class WorkTime {
	public String	startTime;
	public String	endTime;
}
