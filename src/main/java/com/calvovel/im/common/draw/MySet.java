/*
 * Holds program-wide drawing settings as mutable static fields: colours, pen width, screen flags,
 * the zoom rate, origin and scale factors read by the shapes' zoomTo, and one Paint shared by
 * every caller of getPaint. Nothing here resets these values, so whatever one part of the program
 * writes is what every other part reads next.
 */
package com.calvovel.im.common.draw;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class MySet {
	public static int myFcolor = Color.WHITE;
	public static int myBcolor = Color.parseColor("#218868");
	public static int width = 2; // 笔的宽度

	public static boolean isScaleChange = false;
	public static boolean drawFullFlag = false;
	public static boolean clickDrawMenuFlag = false;
	public static boolean MyImage;
	public static boolean isScaleChangeLoop = false;
	// 是否退出全屏操作显示主界面流程标志
	public static boolean quitFillScreenFlag = false;
	// 是否是从全屏操作界面跳转（点击授权或打开文件方式）至主界面标志
	public static boolean jumpFillScreenFlag = false;
	// 控制发送请求是否是从老师那边请求的
	public static boolean fromTeacherFlag = false;
	// 当前焦点是否在画布上，即是否执行释放事件
	public static boolean upEventFlag = false;

	public static int num = 0;

	// 缩放倍率
	public static int rate = 1;
	// zoomarg的原点
	public static Point originPoint = new Point(0, 0);
	// 屏幕参数(基准尺寸)
	public static int baseWidth = 1024;
	public static int baseHeight = 714;

	/**
	 * The scale factors are used only when rate is above 1, where zoomTo multiplies coordinates by
	 * rate times the factor.
	 */
	public static double widthScale = 1.024;
	public static double heightScale = 1.19;

	/**
	 * 是否点击或触摸屏幕添加形状
	 */
	public static boolean downOk = false;
	public static String boardId = "default2";//隐藏ID
	public static String capturePath = null;
	/**
	 * A single Paint for the whole program; a shape's colour or width stays on it until the next
	 * caller changes it.
	 */
	public static Paint paint = new Paint();
	/**
	 * Computed once, when the class is first loaded, from the SD path that FileUtils reports.
	 */
	public static String captureZIPPath = com.calvovel.im.common.utils.fileutil.FileUtils.getSDPATH() + "drtv-tutor-Capture/";
	
	/**
	 * 是否移动画布
	 */
	public static boolean isMoving = false;
	
	/**
	 * 图片的路径
	 */
	public static String imagePicPath = "";
	
	/**
	 * 设置画笔的属性并返回画笔
	 * 
	 * @return
	 */
	public static Paint getPaint() {

		// Only the style settings are applied here; colour and stroke width stay as the last
		// caller left them.
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);

		return paint;
	}

	/**
	 * 设置画笔
	 * 
	 * @param paint
	 */
	public static void setPaint(Paint paint) {
		// Replaces the shared instance, so every later getPaint call styles and returns this
		// object.
		MySet.paint = paint;
	}

}
