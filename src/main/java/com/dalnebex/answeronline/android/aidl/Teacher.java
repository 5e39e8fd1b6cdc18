package com.dalnebex.answeronline.android.aidl;

/**
 * The teacher of an answer session, as the whiteboard reads it: the whiteboard's own Teacher.
 */
public class Teacher extends com.calvovel.im.common.Teacher {
}
