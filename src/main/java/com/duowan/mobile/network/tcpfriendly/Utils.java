/*
 * Holds an ascending table of factors indexed by an integer loss level p, with lookupFp mapping p
 * to a factor and lookupP mapping a factor back to p. Levels 1 to 99 map one-to-one onto the first
 * 99 entries. From 100 up, each step of 100 maps to one entry from index 99 on.
 */
package com.duowan.mobile.network.tcpfriendly;

import com.duowan.mobile.util.Log;

public class Utils {
    
    public static final int INT_P_FIRT_LEVEL = 10000;
    public static final int INT_P_SECOND_LEVEL = 100;
    
public static final int FP_NUM = 199;
    
    public static final double[] fp = new double[] {0.0082, 0.0116, 0.0142, 0.0164, 0.0183, 0.0201, 0.0217, 0.0233, 0.0247, 0.0261, 0.0273, 0.0286, 0.0298, 0.0309, 0.0320, 0.0331, 0.0342, 0.0352, 0.0362, 0.0372, 0.0381, 0.0391, 0.0400, 0.0409, 0.0417, 0.0426, 0.0435, 0.0443, 0.0451, 0.0459, 0.0467, 0.0475, 0.0483, 0.0491, 0.0498, 0.0506, 0.0513, 0.0521, 0.0528, 0.0535, 0.0542, 0.0549,
        0.0556, 0.0563, 0.0570, 0.0577, 0.0583, 0.0590, 0.0597, 0.0603, 0.0610, 0.0616, 0.0623, 0.0629, 0.0636, 0.0642, 0.0648, 0.0654, 0.0661, 0.0667, 0.0673, 0.0679, 0.0685, 0.0691, 0.0697, 0.0703, 0.0709, 0.0715, 0.0720, 0.0726, 0.0732, 0.0738, 0.0744, 0.0749, 0.0755, 0.0761, 0.0766, 0.0772, 0.0777, 0.0783, 0.0789, 0.0794, 0.0800, 0.0805, 0.0810, 0.0816, 0.0821, 0.0827, 0.0832, 0.0838, 0.0843,
        0.0848, 0.0853, 0.0859, 0.0864, 0.0869, 0.0875, 0.0880, 0.0885, 0.0890, 0.1365, 0.1807, 0.2251, 0.2713, 0.3204, 0.3735, 0.4313, 0.4948, 0.5649, 0.6427, 0.7291, 0.8251, 0.9319, 1.0505, 1.1822, 1.3281, 1.4894, 1.6675, 1.8637, 2.0793, 2.3157, 2.5743, 2.8565, 3.1639, 3.498, 3.8603, 4.2523, 4.6758, 5.1322, 5.6234, 6.1509, 6.7166, 7.3221, 7.9693, 8.6599,
        9.3958, 10.1788, 11.0108, 11.8937, 12.8294, 13.82, 14.8673, 15.9735, 17.1404, 18.3702, 19.665, 21.0268, 22.4578, 23.96, 25.5358, 27.1872, 28.9164, 30.7258, 32.6175, 34.5938, 36.657, 38.8095, 41.0536, 43.3915, 45.8258, 48.3587, 50.9928, 53.7304, 56.574, 59.526, 62.5891, 65.7656, 69.0581, 72.4692, 76.0014, 79.6573, 83.4396, 87.3508, 91.3936, 95.5706, 99.8846, 104.3381,
        108.9341, 113.6751, 118.5639, 123.6033, 128.796, 134.145, 139.6529, 145.3226, 151.1570, 157.1589, 163.3313, 169.6769, 176.1989, 182.8999, 189.7831, 196.8514, 204.1078, 211.5552, 219.1967, 227.0353, 235.0740, 243.3160};
    
    public static double lookupFp(int p) {
        // p=5 reads fp[4] and p=250 reads fp[2+98]=fp[100]. p=100 reads fp[99], the entry right
        // after the fp[98] used for p=99.
        return p < INT_P_SECOND_LEVEL ? fp[p-1] : fp[p/INT_P_SECOND_LEVEL+INT_P_SECOND_LEVEL-2];
    }
    
    /**
     * 计算fp(x)到用宽带发送时的丢包率p.由于用查找的方式，误差很大，需要改正确的算法。
     * @param ifp
     */
    public static int lookupP(double ifp) {
        
        // A match within 5% of ifp ends the search at once.
        double acceptDiff = 0.05*ifp;
        double diff = 1000.0;
        int lastBesti = 0;
        // Searches one segment of the table, matching lookupFp's layout. A factor below 0.089
        // scans indices 0 to 98 in p steps of 1; otherwise the scan covers indices 99 to 198 in
        // steps of 100.
        int start = INT_P_SECOND_LEVEL-1;
        int end = FP_NUM;
        int resultx = INT_P_SECOND_LEVEL;
        
        if (ifp < 0.089) { //第一段
            start = 0;
            end = INT_P_SECOND_LEVEL-1;
            resultx = 1;
        } 
        // Because the table rises, the distance to ifp shrinks and then grows, so the scan stops
        // at the first entry no closer than the best so far.
        for (int i = start; i < end; ++i) {
            double newDiff = Math.abs(fp[i] - ifp);
            if (newDiff < acceptDiff) {
                lastBesti = i;
                break;
            } else if (newDiff < diff) {
                diff = newDiff;
                lastBesti = i;
                continue;
            } else {
                break;
            }
        }
        
        // Converts the index back to a level. Index 4 in the first segment gives 5, and index 101
        // in the second gives (101-99+1)*100=300, which lookupFp maps back to fp[101].
        int p = (lastBesti-start+1)*resultx;
        
        Log.e("yy-tcpsend","found best p, lastBesti="+lastBesti+",p="+p+",fp[i]="+fp[lastBesti]+",fp="+ifp);
        
        return p;
    }

}
