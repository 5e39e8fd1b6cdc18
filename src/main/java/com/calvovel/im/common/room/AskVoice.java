/*
 * Gson-mapped description of a recorded voice attachment, holding a save path, a split count and a
 * length in seconds; it is carried inside a command's JSON and stored on the room.
 */
package com.calvovel.im.common.room;

import com.google.gson.Gson;

public class AskVoice {
	private String savePath;
	private int splitCount;
	private int seconds;
	
	/**
	 * Used by createFile for an empty voice; the fields stay null and zero.
	 */
	public AskVoice(){
		
	}
	public AskVoice(String savePath,int splitCount,int seconds){
		this.savePath = savePath;
		this.splitCount =splitCount;
		this.seconds = seconds;
	}
	
	public String getSavePath() {
		return savePath;
	}
	public void setSavePath(String savePath) {
		this.savePath = savePath;
	}
	public int getSplitCount() {
		return splitCount;
	}
	public void setSplitCount(int splitCount) {
		this.splitCount = splitCount;
	}
	public int getSeconds() {
		return seconds;
	}
	public void setSeconds(int seconds) {
		this.seconds = seconds;
	}
	
	/**
	 * Each call builds a fresh Gson; fields missing from the JSON keep their defaults.
	 */
	public static AskVoice fromJSON(String json){
        Gson gson = new Gson();
        AskVoice voice = gson.fromJson(json, AskVoice.class);
        return voice;
	}
	
	public static String toJSON(AskVoice voice){
        Gson gson = new Gson();
        String str = gson.toJson(voice);
        return str;
	}
	
}
