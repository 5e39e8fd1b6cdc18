/*
 * Routes each incoming message to a handler registered for its uri, keeping compact-header and
 * full-header messages in separate tables keyed by uri.
 */
package com.duowan.mobile.protocol;

import android.util.SparseArray;

import java.nio.ByteBuffer;

public class YYProtoParser {
	private SparseArray<IVProtoDataHandler> mHandlers = new SparseArray<IVProtoDataHandler>();
	private SparseArray<IOnCompactProtoData> mCompactHandlers = new SparseArray<IOnCompactProtoData>();

	public void addCompactDataHandler(int uri, IOnCompactProtoData handler) {
		// SparseArray.append replaces an existing handler when the uri is already registered.
		mCompactHandlers.append(uri, handler);
	}

	public void removeCompactDataHandler(int uri) {
		mCompactHandlers.delete(uri);
	}

	public void addDataHandler(int uri, IVProtoDataHandler handler) {
		mHandlers.append(uri, handler);
	}

	public void removeDataHandler(int uri) {
		mHandlers.delete(uri);
	}

	/**
	 * The compact flag picks the table; compact uris have only 4 bits, so they range from 0 to 15.
	 * Messages whose uri has no handler are dropped silently.
	 */
	public void parse(ByteBuffer buf, boolean fromTCP) {
		if (ProtoHeaders.peekCompactHeader(buf)) {
			int uri = ProtoHeaders.peekCompactUri(buf);
			dispatchCompactMessages(uri, buf);
		} else {
			int uri = ProtoHeaders.peekUri(buf);
			dispatchMessages(uri, buf, fromTCP);
		}
	}

	private void dispatchCompactMessages(int uri, ByteBuffer message) {
		IOnCompactProtoData handler = mCompactHandlers.get(uri);
		if (handler != null) {
			handler.onData(message);
		}
	}

	private void dispatchMessages(int uri, ByteBuffer message, boolean fromTCP) {
		IVProtoDataHandler handler = mHandlers.get(uri);
		if (handler != null) {
			handler.onData(message, fromTCP);
		}
	}
}
