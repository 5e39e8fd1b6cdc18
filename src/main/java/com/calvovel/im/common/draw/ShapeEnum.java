package com.calvovel.im.common.draw;

/**
 * 现存图形类型
 *
 */
public enum ShapeEnum {
	circle,			//圆
	coordinate,		//坐标
	line,			//直线
	rectangle,		//矩形
	scrawl,			//涂鸦
	triangle;		//三角形
	
}
