/*
 * Carries a teacher's profile and queue status, and implements Parcelable so it can be passed in a
 * Parcel; CREATOR rebuilds an instance through the private Parcel constructor. writeToParcel and
 * that constructor must move the fields in exactly the same order and types, because Parcel values
 * are read back by position. workTime and subjectImg are not written, so a Teacher read from a
 * Parcel has both set to null.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

public class Teacher implements Parcelable {//老师模型
	
	public WorkTime															workTime;															// 上班下班时间
	public int																sex;
	public int																subjectId;
	public int																status;
	public int																working;
	public int																waitnum;															// 等待问题数
	public long																teacherId;														// 老师id
	public String															realName;
	public String															brief;																// 简介
	public String															portrait;															// 头像
	public String															subjectName;														// 科目名字
	public boolean															isfavorite;
	public String															statusName;
	public String															graduateSchoolStr;													// 毕业院校
	public String															rank;																// 名次
	public String															loginName;															// 用户名，也是用户表与message表之间聯繫的字段
	public Drawable															subjectImg;															// 科目静态图片
	/**
	 * Required by the Parcelable contract; newArray only allocates the array and leaves every slot
	 * null.
	 */
	public static final Parcelable.Creator<Teacher>	CREATOR	= new Parcelable.Creator<Teacher>() {
																public Teacher createFromParcel(Parcel in) {
																	return new Teacher(in);
																}
																
																public Teacher[] newArray(int size) {
																	return new Teacher[size];
																}
															};
	
	@Override
	public int describeContents() {
		// Returning 0 declares no special contents, such as file descriptors.
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(sex);
		out.writeInt(subjectId);
		out.writeInt(status);
		out.writeInt(working);
		out.writeInt(waitnum);
		out.writeLong(teacherId);
		out.writeString(realName);
		out.writeString(brief);
		out.writeString(portrait);
		out.writeString(subjectName);
		out.writeString(statusName);
		out.writeString(loginName);
		// The boolean travels as the string "true" or "false" and is read back with
		// Boolean.valueOf, which gives false for null or any other text.
		out.writeString(String.valueOf(isfavorite));
		out.writeString(rank);
		out.writeString(graduateSchoolStr);
	}
	
	private Teacher(Parcel in) {
		sex = in.readInt();
		subjectId = in.readInt();
		status = in.readInt();
		working = in.readInt();
		waitnum = in.readInt();
		teacherId = in.readLong();
		realName = in.readString();
		brief = in.readString();
		portrait = in.readString();
		subjectName = in.readString();
		statusName = in.readString();
		loginName = in.readString();
		isfavorite = Boolean.valueOf(in.readString());
		rank = in.readString();
		graduateSchoolStr = in.readString();
	}
	
	/**
	 * Leaves every field at its default; callers fill the public fields directly.
	 */
	public Teacher() {
	}
	
}
