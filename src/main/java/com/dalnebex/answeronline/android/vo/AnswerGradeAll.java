package com.dalnebex.answeronline.android.vo;

import java.util.ArrayList;
import java.util.List;

public class AnswerGradeAll {//往期回答 的页面 的 年级 数据模型
	public String	gradeId;	
	public String	name;
	public String	layer;
	
	public String parentId;//上级Id
	/**
	 * Starts as an empty list, so children can be added without a null check.
	 */
	public List<AnswerGrade> childList=new ArrayList<AnswerGrade>();
}
