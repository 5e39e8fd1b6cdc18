/*
 * The two sides a session state can belong to.
 */
package com.calvovel.im.common.presence;

public enum QAStatusTypeIdentityType 
{
	student,
	teacher
}
