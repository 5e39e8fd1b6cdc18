/*
 * User subclass with only a no-argument constructor and no added fields.
 */
package com.calvovel.im.common;

/**
 * 老师类
 * 
 */
public class Teacher extends User {

	public Teacher() {

	}

}
