package com.dalnebex.answeronline.android.vo;

/**
 * All ids, including queueId and answerId, are held as strings, unlike the int ids in
 * AnswerRecord.
 */
public class RestoreInfos {// 恢复的问题的错误信息
	
	public String	queueId; // 当前问题id
	public String	studentSessionId; // 学生SessionID
	public String	teacherSessionId; // 老师SessionID
	public String	studentName; // 学生名称
	public String	teacherName; // 老师姓名
	public String	teacherId; // 老师id
	public String	studentId; // 当前用户id
	public String	answerId; // 回答id
	public String	gradeName; // 年级名字
	public String	gradeId; // 年级id
	public String	subjectName; // 科目名字
	public String	subjectId; // 科目id
	
	public String	teacherPic; // 老师头像
	public String	studentPic; // 学生头像

}
