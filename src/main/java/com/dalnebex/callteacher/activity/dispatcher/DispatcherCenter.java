/*
 * Keeps one process-wide listener list per kind of change, and each notify method calls every
 * listener of its kind in registration order. The lists are CopyOnWriteArrayList, so a notify loop
 * walks a snapshot: a listener removed during the loop is still called in that round, and one
 * added is called from the next. Listeners run on the thread that calls notify, and extra is
 * always null.
 */
package com.dalnebex.callteacher.activity.dispatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered screens that the user's avatar, profile, balance or subject changed, so
 * each reloads what it shows. A listener may remove or add itself while being told.
 */
public class DispatcherCenter {

	/**
	 * The key each listener receives, one per list.
	 */
	private static final String KEY_AVATAR = "AVATAR";
	private static final String KEY_INFO = "INFO";
	private static final String KEY_BALANCE = "BALANCE";
	private static final String KEY_SUBJECT = "SUBJECT";

	/**
	 * Created on first getInstance and dropped by release. Both reach it under the class lock.
	 */
	private static DispatcherCenter instance;

	private final List<UpdateListener> avatarListeners = new CopyOnWriteArrayList<UpdateListener>();
	private final List<UpdateListener> infoListeners = new CopyOnWriteArrayList<UpdateListener>();
	private final List<UpdateListener> balanceListeners = new CopyOnWriteArrayList<UpdateListener>();
	private final List<UpdateListener> subjectListeners = new CopyOnWriteArrayList<UpdateListener>();

	public static synchronized DispatcherCenter getInstance() {
		if (instance == null) {
			instance = new DispatcherCenter();
		}
		return instance;
	}

	public void registerAvatarListener(UpdateListener listener) {
		add(avatarListeners, listener);
	}

	public void removeAvatarListener(UpdateListener listener) {
		avatarListeners.remove(listener);
	}

	public void registerInfoListener(UpdateListener listener) {
		add(infoListeners, listener);
	}

	public void removeInfoListener(UpdateListener listener) {
		infoListeners.remove(listener);
	}

	public void registerBalanceListener(UpdateListener listener) {
		add(balanceListeners, listener);
	}

	public void removeBalanceListener(UpdateListener listener) {
		balanceListeners.remove(listener);
	}

	public void registerSubjectListener(UpdateListener listener) {
		add(subjectListeners, listener);
	}

	public void removeSubjectListener(UpdateListener listener) {
		subjectListeners.remove(listener);
	}

	public void notifyAvatar() {
		notify(avatarListeners, KEY_AVATAR);
	}

	public void notifyInfo() {
		notify(infoListeners, KEY_INFO);
	}

	public void notifyBalance() {
		notify(balanceListeners, KEY_BALANCE);
	}

	public void notifySubject() {
		notify(subjectListeners, KEY_SUBJECT);
	}

	/** Forgets every listener; the next getInstance starts afresh. */
	public void release() {
		// A holder of the old instance notifies no one after this, and listeners registered on it
		// later are not seen through getInstance.
		avatarListeners.clear();
		infoListeners.clear();
		balanceListeners.clear();
		subjectListeners.clear();
		synchronized (DispatcherCenter.class) {
			instance = null;
		}
	}

	/**
	 * Skips a listener already present by equals, so registering twice still gives one call per
	 * notify.
	 */
	private static void add(List<UpdateListener> list, UpdateListener listener) {
		if (!list.contains(listener)) {
			list.add(listener);
		}
	}

	/**
	 * An exception thrown by a listener ends the loop, and the remaining listeners are not told.
	 */
	private static void notify(List<UpdateListener> list, String key) {
		for (UpdateListener listener : list) {
			listener.update(key, null);
		}
	}
}
