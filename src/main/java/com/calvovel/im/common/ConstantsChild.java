/*
 * Shared constants for the app: SD-card paths for room files and voice recordings, operation and
 * command type codes, a timestamp formatter, and a two-way lookup between Android Color ints and
 * "0x" hex strings. The two color maps are created on first use and refilled on every lookup.
 */
package com.calvovel.im.common;

import android.graphics.Color;

import com.calvovel.im.common.utils.fileutil.FileUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 常量类
 */
public class ConstantsChild {
	
	public static final int STUN_SERVER_RECEIVER_SUCCESS = 300 ;
	
	public static final String VOICES_POSTFIX = ".3gp";
	/**
	 * These paths are built once, at class initialization, from FileUtils.getSDPATH(), while
	 * ROOM_IMAGES_PATH is a fixed string with no SD prefix.
	 */
	public static final String ROOM_FILE_MAIN_PATH = FileUtils.getSDPATH()
			+ "drtv-tutor-online";
	public static final String ROOM_FILE_PATH = FileUtils.getSDPATH()
			+ "drtv-tutor-online/rooms/";
	public static final String ROOM_VOICES_PATH = FileUtils.getSDPATH()
			+ "drtv-tutor-online/voices/room";
	public static final String ROOM_IMAGES_PATH = "/drtv-tutor-online/images/";
	
	public ConstantsChild() {

	}

	public static final Short OPERTYPE_ADD = 0;
	public static final Short OPERTYPE_MODI = 1;
	public static final Short OPERTYPE_DEL = 2;
	public static final Short OPERTYPE_CLEAR = 3;
	// 单条命令
	public static final Short COMMAND_TYPE_ROOM = 0;
	public static final Short COMMAND_TYPE_PAINT = 1;
	
	public static String getCurrentTime(){
		Date date = new Date(); 
		// Pattern puts a dot between date and time and ends with milliseconds; a new formatter is
		// built per call.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd.HH:mm:ss.SSS");
		return sdf.format(date);
	}
	
	static Map<Integer,String> colorIntToString = null ;
	static Map<String,Integer> colorStringToInt =null;
	
	/**
	 * Creates the map on the first call only, but re-puts all eleven entries on every call,
	 * overwriting them with the same values.
	 */
	private static void initInit2String(){
		if(colorIntToString == null){
			colorIntToString = new HashMap<Integer,String>();
		}
		// Keys are full ARGB ints while the strings drop the alpha byte, e.g. Color.RED
		// (0xFFFF0000) maps to "0xff0000".
		colorIntToString.put(Color.BLACK, "0x000000");
		colorIntToString.put(Color.BLUE, "0x0000ff");
		colorIntToString.put(Color.CYAN, "0x00ffff");
		colorIntToString.put(Color.DKGRAY, "0x444444");
		colorIntToString.put(Color.GRAY, "0x888888");
		colorIntToString.put(Color.GREEN, "0x00ff00");
		colorIntToString.put(Color.LTGRAY, "0xcccccc");
		colorIntToString.put(Color.MAGENTA, "0xff00ff");
		colorIntToString.put(Color.RED, "0xff0000");
		colorIntToString.put(Color.WHITE, "0xffffff");
		colorIntToString.put(Color.YELLOW, "0xffff00");
		
	}
	private static void initString2Int(){
		if(colorStringToInt == null){
			colorStringToInt = new HashMap<String,Integer>();
		}
		colorStringToInt.put("0x000000",Color.BLACK);
		colorStringToInt.put("0x0000ff",Color.BLUE);
		colorStringToInt.put("0x00ffff",Color.CYAN);
		colorStringToInt.put("0x444444",Color.DKGRAY);
		colorStringToInt.put("0x888888",Color.GRAY);
		colorStringToInt.put("0x00ff00",Color.GREEN);
		colorStringToInt.put("0xcccccc",Color.LTGRAY);
		colorStringToInt.put("0xff00ff",Color.MAGENTA);
		colorStringToInt.put("0xff0000",Color.RED);
		colorStringToInt.put("0xffffff",Color.WHITE);
		colorStringToInt.put("0xffff00",Color.YELLOW);
	}
	
	/**
	 * Lookup is exact and case-sensitive; an unknown string such as "0xFF0000" gets null from the
	 * map, and unboxing it to int throws NullPointerException.
	 */
	public static int getIntColor4String(String strColor){
		initString2Int();
		return colorStringToInt.get(strColor);
	}
	
	/**
	 * Returns null for any int outside the eleven listed colors, including a listed color with a
	 * different alpha.
	 */
	public static String getStringColor4Int(int intColor){
		initInit2String();
		return colorIntToString.get(intColor);
	}
	
	
	
}
