package com.calvovel.bll;

/**
 * The Course handed to the whiteboard screen in a Bundle; the same bean as the IM layer's.
 */
public class Course extends com.calvovel.im.common.Course {

	private static final long serialVersionUID = 1L;

}
