package com.calvovel.bean;

import java.util.HashMap;

/**
 * A replay part's timed events: the offset in ms from the part's start to the event, which is
 * "playVoice" or a Command JSON line.
 */
public class LrcInfo {

	private HashMap<Integer, String> infos = new HashMap<Integer, String>();

	public HashMap<Integer, String> getInfos() {
		return infos;
	}

	public void setInfos(HashMap<Integer, String> infos) {
		this.infos = infos;
	}
}
