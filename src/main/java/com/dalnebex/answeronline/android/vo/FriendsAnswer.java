/*
 * Plain holder for one friend's answer entry; the second constructor fills every field, storing
 * pic as avatar and _uid as uId.
 */
package com.dalnebex.answeronline.android.vo;

public class FriendsAnswer {
	public int		index;
	public String	avatar;
	public String	name;
	public String	time;
	public String uId;
	public FriendsAnswer() {
		super();
	}
	public FriendsAnswer(int index, String pic, String name, String time,String _uid) {
		super();
		this.index = index;
		this.avatar = pic;
		this.name = name;
		this.time = time;
		this.uId=_uid;
	}
	
}
