/*
 * Records one sequence gap, counted in steps of two, into a histogram: total lost packets go in
 * slot 0, gap sizes 1–5 in their own slots, and larger gaps in slot 6.
 */
package com.duowan.mobile.xiaomi.media;

public class CalcuLossDistr {
    
    public static void calcuLossDistr(int recvSeq, int desiredSeq, int[] distrArray) {
        int diff = (recvSeq - desiredSeq) / 2;
        
        if (diff > 0) {
            distrArray[0] += diff;
            if (diff < 6) {
                distrArray[diff]++;
            } else {
                distrArray[6]++;
            }
        }
    }
}
