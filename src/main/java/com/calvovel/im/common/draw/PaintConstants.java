package com.calvovel.im.common.draw;

/**
 * 画板常量
 */
public class PaintConstants {

	public static final class DEFAULT {
		/** The board colour, the same as MySet.myBcolor. */
		public static final int BACKGROUND_COLOR = MySet.myBcolor;
	}
}
