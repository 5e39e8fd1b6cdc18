package com.calvovel.bll;

/**
 * The Teacher handed to the whiteboard screen in a Bundle; the same bean as the IM layer's.
 */
public class Teacher extends com.calvovel.im.common.Teacher {

	private static final long serialVersionUID = 1L;

}
