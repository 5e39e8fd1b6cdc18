package com.dalnebex.answeronline.android.vo;

public class FriendsRanklist { // 好友排行
	public String userId;// 用户ID
	public String nickname; // 用户昵称
	public String portrait;// 用户头像
	/**
	 * The minute count is held as a string, not a number.
	 */
	public String answerTime; // 回答分钟数
}
