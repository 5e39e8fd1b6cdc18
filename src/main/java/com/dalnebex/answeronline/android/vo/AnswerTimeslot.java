package com.dalnebex.answeronline.android.vo;

public class AnswerTimeslot {//问答时间段  (例：9:00 - 9:30 用于回答页面显示时间段)
	/**
	 * Both times are display strings; nothing here parses or orders them.
	 */
	public String	startTime;
	public String	endTime;
}
