package com.dalnebex.answeronline.android.vo;

/**
 * Leaf entry held in AnswerGradeAll.childList; every field is kept as a string.
 */
public class AnswerGrade {//往期回答的 页面的 年级 (考试和提问的不用了)
	public String	gradeId;	//年级id		examId 考试使用考试id
	public String	name;		//年级名字	如果是考试，表示考试名称
	public String	layer;
	public String parentId;
	public String type;//1表示小学  2初中  3高中
	
}
