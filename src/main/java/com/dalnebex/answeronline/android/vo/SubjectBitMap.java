/*
 * Holds two int image identifiers for one grid cell: the thumbnail and the enlarged picture.
 */
package com.dalnebex.answeronline.android.vo;

public class SubjectBitMap {//宫格页面的缩略图 模型
	public int ihumbnail;//小图
	public int enlarge;//大图
	public SubjectBitMap(int ihumbnail, int enlarge) {
		super();
		this.ihumbnail = ihumbnail;
		this.enlarge = enlarge;
	}
	
	
}
