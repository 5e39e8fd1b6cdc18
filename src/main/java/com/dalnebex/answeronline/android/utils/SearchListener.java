/*
 * Callback interface whose onFound receives a search result as a single Object.
 */
package com.dalnebex.answeronline.android.utils;

public interface SearchListener {//一个外部借口，当搜索完毕后，就会缔结这个抽象函数
	public void onFound(Object objects);
}
