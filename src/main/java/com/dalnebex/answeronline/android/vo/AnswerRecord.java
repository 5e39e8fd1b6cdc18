/*
 * Holds one past-answer row for display and fills image with the teacher's portrait bitmap through
 * the shared cover cache, keyed by teacherId.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.Bitmap;

import com.dalnebex.answeronline.android.drawable.FastBitmapDrawable;
import com.dalnebex.answeronline.android.utils.ImageUtilities;

import java.util.Calendar;

public class AnswerRecord {//往期回答页面的 数据对象
	
	public int		index;			//索引
	public int		answerId;		// 回答Id (如果是等待，此值为等待排队Id)
	
	public String	subjectName;	//科目名称
	
	public String	grade;			//年级名字
	public String	teacherId;		//老师Id
	public String	teacherName;	//老师名字
	public String	portrait;		//老师头像
	public Bitmap	image;			//老师头像-图片
	public String	answerTime;		//回答时间
	public String	point;			//收到/共多少分
	public String	videoPath;		//语音链接路径
	public String	beginTime;		//问题正式开始时间
	/**
	 * Checks the cache first, and a hit sets image at once. On a miss it downloads the portrait
	 * path from the sns host under the teacherId key, then reads the cache again by that key.
	 */
	public void  loadImg(){			//加载老师头像
			FastBitmapDrawable cachedCover = ImageUtilities
					.getCachedCover(teacherId);
			if (cachedCover == null) {
					Calendar load = ImageUtilities.load("http://sns.example/sns/"+portrait,null,teacherId);
					// A null result from load leaves image as it was; it is not reset to null.
					if (load != null) {
						cachedCover = ImageUtilities.getCachedCover(teacherId);
						if (cachedCover != null) {
								image = cachedCover.getBitmap();
							} else {
								image = null;
							}
					}
			} else {
				image = cachedCover.getBitmap();
			}
	}
	
}
