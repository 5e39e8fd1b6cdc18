/*
 * Models a locally stored question for the offline past-answers list, with sync bookkeeping in
 * status and updateFlag. It loads the question's attachment image into image through the cover
 * cache.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.Bitmap;

import com.dalnebex.answeronline.android.drawable.FastBitmapDrawable;
import com.dalnebex.answeronline.android.utils.ImageUtilities;

import java.util.Calendar;

public class OfflineAnswerRecord {//离线提存往期回答的 数据对象
	public int		index;			//索引
	public int	nQId = 0;		//唯一标识QId，伪造GUID
	public int		nSubjectId = 0;
	public String	subject = "";	//科目名称
	public int		nGradeId = 0;
	
	public String	grade;			//年级名字
	public String	strTitle = "";
	public String	strContent = "";
	public String	strAskAttachName = "";
	public String	strAskAttachPath = "";	//提问附件路径
	public Bitmap	image;			//离线 提问 的图片封面
	public String	strAskTime = "";		//回答时间
	public int status = 0;					//IQ的提问状态， 提问的初始状态＝0，失败＝ -1，成功＝1， 回答=100，解答=200，完结＝300
	public String statusStr = "";
	public String strStatusMsg = "";		//IQ的提问状态消息
	public int updateFlag = 0;				//IQ的更新状态标志，0=未更新，1=已更新， 删除=99，当删除此记录[ｆlag＝99]标志启用时，同步时删除服务器上的IQ数据，成功后删除Ipad上的IQ，此表的数据保持原样
	public boolean bShowed = false;			//IQ的展示状态， 1 ＝已展示过的提问
	public String strAddFavoriteTime = "";	//收藏IQ时的当前系统时间
	public void  loadImg(){			//加载提问附件图片
		// The cache key is nQId written as a decimal string; for example, nQId 42 gives the key
		// "42", so records with an equal nQId share one cover.
		FastBitmapDrawable cachedCover = ImageUtilities.getCachedCover(nQId + "");
		if (cachedCover == null) {
			// Unlike the portrait loaders, this passes strAskAttachPath unchanged, with no host
			// prefix. A null result leaves image untouched, and a cache hit skips the load
			// entirely.
			Calendar load = ImageUtilities.load(strAskAttachPath, null, nQId + "");
			if (load != null) {
				cachedCover = ImageUtilities.getCachedCover(nQId + "");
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
