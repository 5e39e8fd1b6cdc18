/*
 * Type codes marking FEC data as protecting a grid row or a column.
 */
package com.duowan.mobile.xiaomi.media.fec;

public class FecDataType {
    public static int ROW = 0;
    public static int COL = 1;
}
