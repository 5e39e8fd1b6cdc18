package com.dalnebex.answeronline.android.utils;

/**
 * Shelves preferences constants. Contains names of shared preferences and its values.
 */
public final class Preferences {
	
	/**
	 * Default constructor.
	 */
	Preferences() {
	}
	
	/** Shared preferences name. */
	public static final String NAME   = "Shelves";
	
	/** Import books key. */
	public static final String KEY_IMPORT   = "shelves.import";
	
	/**
	 * Bookstore key, under the same shelves prefix as KEY_IMPORT.
	 */
	public static final String KEY_BOOKSTORE = "shelves.bookstore";
}
