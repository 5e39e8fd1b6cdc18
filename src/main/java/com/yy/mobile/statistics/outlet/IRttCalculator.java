/*
 * Exposes one round-trip reading plus maximum, minimum and average total round-trip values.
 */
package com.yy.mobile.statistics.outlet;

public interface IRttCalculator {
	int getRttRS();
	int getMaxTotalRtt();
	int getMinTotalRtt();
	int getAvgTotalRtt();
}
