package com.dalnebex.answeronline.android.vo;

public class AnswerTime {//等待时间查
	
	public int	answerTime;//	排队等待时间
	/**
	 * With a maximum of 30 and an answerTime of 12, balance is 18.
	 */
	public int balance;//	系统最大排队等待时间-排队等待时间
	
}
