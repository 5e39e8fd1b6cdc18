/*
 * Cumulative average of every value pushed since the last reset, truncated by integer division,
 * and 0 when nothing has been pushed.
 */
package com.duowan.mobile.stat;

public class IntAverage2 {
    private int totalNum;
    private int totalValue;

    public void reset() {
        this.totalNum = 0;
        this.totalValue = 0;
    }

    public int avg() {
        if (totalNum == 0) {
            return 0;
        } else {
            return totalValue / totalNum;
        }
    }

    public void push(int val) {
        totalValue += val;
        totalNum++;
    }
}
