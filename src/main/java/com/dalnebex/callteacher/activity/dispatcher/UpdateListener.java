package com.dalnebex.callteacher.activity.dispatcher;

/**
 * Told by {@link DispatcherCenter} that some shared data changed; key names which ("AVATAR",
 * "INFO", "BALANCE", "SUBJECT").
 */
public interface UpdateListener {

	void update(String key, Object extra);
}
