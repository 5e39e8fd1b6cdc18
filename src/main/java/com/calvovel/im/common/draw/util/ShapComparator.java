package com.calvovel.im.common.draw.util;

import com.calvovel.im.common.draw.Shape;

import java.util.Comparator;

/**
 * 图形排序
 */
public class ShapComparator implements Comparator<Shape> {

	@Override
	public int compare(Shape o1, Shape o2) {
		String oid = o1.getId();
		// Expects each id to be one leading character followed by a number. Anything else throws
		// NumberFormatException.
		long oidDate = Long.parseLong(oid.substring(1));	// 去掉首字符后按数值排序

		long idDate = Long.parseLong(o2.getId().substring(1));	// 去掉首字符后按数值排序

		// Larger numbers sort first. Equal values return 0.
		return Long.compare(idDate, oidDate);	// 降序排序
	}

}
