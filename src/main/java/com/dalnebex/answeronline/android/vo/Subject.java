/*
 * Pairs a subject id and display name with its cover drawable.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.drawable.Drawable;

public class Subject {// 科目
	public int		subjectId;
	public Drawable	cover;
	public String	name;
}
