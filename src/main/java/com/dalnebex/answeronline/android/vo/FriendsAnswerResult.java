/*
 * Display form of a FriendsAnswer. Its constructor copies the five plain fields and resolves the
 * avatar bitmap into imagePor, downloading the avatar when the cover cache misses.
 */
package com.dalnebex.answeronline.android.vo;

import android.graphics.Bitmap;

import com.dalnebex.answeronline.android.drawable.FastBitmapDrawable;
import com.dalnebex.answeronline.android.utils.ImageUtilities;
import com.dalnebex.answeronline.android.utils.MyUtils;

import java.util.Calendar;

public class FriendsAnswerResult{
	public int		index;
	public String uId;
	public String	avatar;
	public String	name;
	public String	time;
	public Bitmap	imagePor;
	public String saveName;
	public FriendsAnswerResult() {
		super();
	}
	public FriendsAnswerResult(FriendsAnswer f_a) {
		super();
		this.index = f_a.index;
		this.avatar = f_a.avatar;
		this.name = f_a.name;
		this.time = f_a.time;
		this.uId=f_a.uId;
		// The cache key comes from the avatar path through the two MyUtils helpers, not from uId.
		// The same key is used for the lookup, the download and the re-read.
		saveName=MyUtils.getNamePreFix(MyUtils.getName(f_a.avatar));
		FastBitmapDrawable cachedCover = ImageUtilities
				.getCachedCover(saveName);
		if (cachedCover == null) {
			Calendar load = ImageUtilities.load("http://sns.example/sns/" + f_a.avatar, null,saveName);
			// A null load result leaves imagePor at its initial null.
			if (load != null) {
				cachedCover = ImageUtilities.getCachedCover(saveName);
				if (cachedCover != null) {
					imagePor = cachedCover.getBitmap();
				} else {
					imagePor = null;
				}
			}
		} else {
			imagePor = cachedCover.getBitmap();
		}
	}
	
}
