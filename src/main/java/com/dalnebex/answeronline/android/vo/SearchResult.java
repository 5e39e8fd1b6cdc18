/*
 * Builds a search-result row from a Teacher. The constructor copies the teacher's display fields,
 * storing portrait as picUrl, and resolves the portrait bitmap into image through the cover cache
 * keyed by teacherId.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.dalnebex.answeronline.android.drawable.FastBitmapDrawable;
import com.dalnebex.answeronline.android.utils.ImageUtilities;

import java.io.Serializable;
import java.util.Calendar;

public class SearchResult implements Serializable {
	public boolean	isSubjectSingle	= false;
	public String	realName;
	public int		sex;				// 0表示女 1表示男
	public long		teacherId;
	public int		subjectId;
	public int		status;				// 老师当前的提问状态,
	
	// 1:待命 2:忙碌 3:离线 4:假期（分别取首字母对应计算）
	public int			waitnum;
	public String		statusName;
	public String		brief;
	public String		subjectName;
	public Drawable		subjectImg;				// 科目静态图片
	public Bitmap		image;
	public String		picUrl;
	public String		loginName;			// 用户名，也是用户表与message表之间聯繫的字段
	private static final long	serialVersionUID	= 4675428925563568733L;
	
	public SearchResult(Teacher teacher) {
		super();
		realName = teacher.realName;
		sex = teacher.sex;
		teacherId = teacher.teacherId;
		subjectId = teacher.subjectId;
		status = teacher.status; // 1:待命 2:忙碌 3:离线 4:假期（分别取首字母对应计算）
		waitnum = teacher.waitnum;
		statusName = teacher.statusName;
		brief = teacher.brief;
		subjectName = teacher.subjectName;
		// This copies the reference, so the Drawable object is shared with the Teacher rather than
		// copied.
		subjectImg = teacher.subjectImg;
		picUrl = teacher.portrait;
		loginName = teacher.loginName;
		
		if (teacherId == 200) {
			
			Log.e("teacher name", "name:" + realName);
		}
		
		// Logs the cache size before the lookup. The key is teacherId in decimal; for example,
		// 1503 becomes "1503".
		Log.e("search result", "get cached cover with id:" + teacherId + " --  size :" + ImageUtilities.getCachedCoverSize());
		FastBitmapDrawable cachedCover = ImageUtilities.getCachedCover(teacher.teacherId + "");
		if (cachedCover == null) {
			
			// An empty portrait skips the download, so image stays null for a teacher without a
			// picture.
			if (!teacher.portrait.equals("")) {
				Calendar load = ImageUtilities.load("http://sns.example/sns/" + teacher.portrait, null, teacher.teacherId + "");
				// A null result from load leaves image at its initial null; otherwise the cache is
				// read again with the same key.
				if (load != null) {
					cachedCover = ImageUtilities.getCachedCover(teacher.teacherId + "");
					if (cachedCover != null) {
						image = cachedCover.getBitmap();
					} else {
						image = null;
					}
				}
			}
		} else {
			image = cachedCover.getBitmap();
		}
	}
	
}
