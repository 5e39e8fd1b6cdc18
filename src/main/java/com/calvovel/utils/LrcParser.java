package com.calvovel.utils;

import com.calvovel.bean.LrcInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a replay part's event list, written like lyric lines: "[mm:ss.xx]event" (the fraction
 * has 2 or 3 digits and may be left out). Other lines are skipped.
 */
public class LrcParser {

	private static final Pattern LINE = Pattern.compile("^\\[(\\d+):(\\d+)(?:\\.(\\d{1,3}))?\\](.*)$");

	public LrcInfo parser(String filePath) throws IOException {
		HashMap<Integer, String> infos = new HashMap<Integer, String>();
		BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), "UTF-8"));
		try {
			String line;
			while ((line = br.readLine()) != null) {
				Matcher m = LINE.matcher(line.trim());
				if (!m.matches())
					continue;
				int ms = (Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2))) * 1000;
				if (m.group(3) != null)
					ms += Integer.parseInt((m.group(3) + "00").substring(0, 3));
				infos.put(ms, m.group(4));
			}
		} finally {
			br.close();
		}
		LrcInfo info = new LrcInfo();
		info.setInfos(infos);
		return info;
	}
}
