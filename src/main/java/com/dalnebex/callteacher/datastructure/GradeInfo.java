/*
 * Backs a grade picker with parallel arrays, where gradeNames[i] is shown for value
 * gradeValues[i].
 */
package com.dalnebex.callteacher.datastructure;

public class GradeInfo {
	// 选择器中显示的年级名称
	public String[] gradeNames;
	// 当前选中的年级下标
	public Integer selectedIndex;
	// 与年级名称对应的年级值
	public Integer[] gradeValues;
}
