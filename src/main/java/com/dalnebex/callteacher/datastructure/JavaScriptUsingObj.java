/*
 * Keeps a reference to a MessageDetailsFragment and adds no methods of its own.
 */
package com.dalnebex.callteacher.datastructure;

import com.dalnebex.callteacher.activity.fragment.MessageDetailsFragment;

public class JavaScriptUsingObj {
	private MessageDetailsFragment fragment;
	public JavaScriptUsingObj(MessageDetailsFragment fragment) {
		this.fragment = fragment;
	}
}
