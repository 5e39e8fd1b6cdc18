package com.calvovel.bll;

/**
 * The Student handed to the whiteboard screen in a Bundle; the same bean as the IM layer's.
 */
public class Student extends com.calvovel.im.common.Student {

	private static final long serialVersionUID = 1L;

}
