/*
 * Holds the logged-in student's profile as plain fields with getters and setters, and passes it
 * between components as a Parcelable. writeToParcel writes the twelve fields in one fixed order,
 * and the private Parcel constructor reads them back in that same order, with CREATOR calling that
 * constructor. A field added to one must be added to the other at the same place, or every later
 * field is read into the wrong member. sessionId and answerSurplusTime are null on an object built
 * with the public constructor and get values only by unparcelling.
 */
package com.dalnebex.answeronline.android.vo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The logged-in student, as read from the user provider and the "student" request.
 */
public class LoginReturnEntity implements Parcelable {

	private String nickname;
	private String portrait;
	private int sex;
	private String realName;
	private String userId;
	private int gradeId;
	private String gradeName;
	private String answerAllTime;
	private String latelyTime;
	private String latelyDate;
	private String sessionId;
	private String answerSurplusTime;

	/**
	 * Rebuilds entities from a parcel for the platform; newArray gives an array of the given size
	 * with every slot null.
	 */
	public static final Parcelable.Creator<LoginReturnEntity> CREATOR = new Parcelable.Creator<LoginReturnEntity>() {
		public LoginReturnEntity createFromParcel(Parcel in) {
			return new LoginReturnEntity(in);
		}

		public LoginReturnEntity[] newArray(int size) {
			return new LoginReturnEntity[size];
		}
	};

	public LoginReturnEntity() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes. Strings and ints interleave, so the int
	 * fields sex and gradeId sit third and sixth.
	 */
	private LoginReturnEntity(Parcel in) {
		nickname = in.readString();
		portrait = in.readString();
		sex = in.readInt();
		realName = in.readString();
		userId = in.readString();
		gradeId = in.readInt();
		gradeName = in.readString();
		answerAllTime = in.readString();
		latelyTime = in.readString();
		latelyDate = in.readString();
		sessionId = in.readString();
		answerSurplusTime = in.readString();
	}

	/**
	 * No file descriptors are written, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * flags is not used. This order is the wire order that the Parcel constructor depends on.
	 */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(nickname);
		out.writeString(portrait);
		out.writeInt(sex);
		out.writeString(realName);
		out.writeString(userId);
		out.writeInt(gradeId);
		out.writeString(gradeName);
		out.writeString(answerAllTime);
		out.writeString(latelyTime);
		out.writeString(latelyDate);
		out.writeString(sessionId);
		out.writeString(answerSurplusTime);
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPortrait() {
		return portrait;
	}

	public void setPortrait(String portrait) {
		this.portrait = portrait;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public int getGradeId() {
		return gradeId;
	}

	public void setGradeId(int gradeId) {
		this.gradeId = gradeId;
	}

	public String getGradeName() {
		return gradeName;
	}

	public void setGradeName(String gradeName) {
		this.gradeName = gradeName;
	}

	public String getAnswerAllTime() {
		return answerAllTime;
	}

	public void setAnswerAllTime(String answerAllTime) {
		this.answerAllTime = answerAllTime;
	}

	public String getLatelyTime() {
		return latelyTime;
	}

	public void setLatelyTime(String latelyTime) {
		this.latelyTime = latelyTime;
	}

	public String getLatelyDate() {
		return latelyDate;
	}

	public void setLatelyDate(String latelyDate) {
		this.latelyDate = latelyDate;
	}

	/** Nothing sets it: the old login gave no session id. */
	public String getSessionId() {
		return sessionId;
	}

	/** Nothing sets it: the "student" answer holds no remaining time. */
	public String getAnswerSurplusTime() {
		return answerSurplusTime;
	}
}
