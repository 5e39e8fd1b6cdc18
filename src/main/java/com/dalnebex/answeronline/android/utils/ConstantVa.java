/*
 * Keeps shared UI constants and process-wide mutable state. Besides fixed strings and colours
 * built with Color.rgb at full alpha, it holds static fields such as the restore flag that
 * AnswerServiceHttps.lastAnswerIsException clears and sets.
 */
package com.dalnebex.answeronline.android.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.dalnebex.answeronline.android.vo.LoginReturnEntity;
import com.dalnebex.answeronline.android.vo.RestoreInfos;

public class ConstantVa {
	public static final String IMGNAME="/headIcon.jpg";
	public static final String NOGETDATA="未获得";
	public static final String MYPORTRAIT="/mnt/sdcard/";
	public static final String CHUZHONG="初中";
	public static final String GAOZHONG="高中";
	public static final String DAXUE="大学";
	public static final String XIAOXUE="小学";
	/**
	 * 统一的蓝色
	 */
	public static final int BLUE=Color.rgb(0x41, 0xac, 0xd2);
	/**
	 * 统一的黄绿色
	 */
	public static final int YELLOWGREEN=Color.rgb(0x45, 0xaf, 0x17);
	/**
	 * 统一的白色
	 */
	public static final int WHITE=Color.rgb(0xff, 0xff, 0xff);
	/**
	 * Has no initialiser, so it stays null until some code assigns it.
	 */
	public static LoginReturnEntity publicLrentity;
	/**
	 * 我的头像位图
	 */
	public static Bitmap myPortraitBitmap=null;
	
	/**
	 * 异常恢复信息
	 */
	public static boolean isExceptionNeedToRestore = false;
	/**
	 * Also starts null and is not filled here.
	 */
	public static RestoreInfos restoreInfos;
}
