/*
 * Collects p2p ping samples, each carrying hop ids and per-hop round-trip values, and summarizes
 * them into max, min and average figures. onP2pPing3 overwrites the last hop value with the
 * caller's measured round trip, sums the hops, classifies the sample by hop count into direct,
 * Ms-to-Ms or relay paths, and stores it in the matching map keyed by serial. getP2pRttStat picks
 * the path type with the lowest average total, fills a caller-owned result from that set alone,
 * logs it and then clears all three maps. The public methods are synchronized on the instance, so
 * they share one lock over the maps.
 */
package com.yy.mobile.statistics.outlet;

import android.annotation.SuppressLint;

import com.duowan.mobile.util.Log;
import com.duowan.mobile.xiaomi.media.MediaProto;

import java.util.HashMap;

public class P2pPing3Stat {

    /**
     * Starting value, 65536, for minimum searches: an average or total at or above it never
     * becomes a minimum, so if every non-empty set averages that much, getMinimumDataSet returns
     * null.
     */
    private static final int MIN_RTT_INIT = 64 * 1024;
    private static final String TAG = "yy-stat";
    // <序列号,数据>
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, P2pPing3DataElem> mDirectData = new HashMap<Integer, P2pPing3DataElem>();
    /**
     * Each of the three maps holds samples of only one path type, keyed by ping serial; a repeated
     * serial replaces the earlier sample of that type, so a sample is counted once.
     */
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, P2pPing3DataElem> mMsToMsData = new HashMap<Integer, P2pPing3DataElem>();
    @SuppressLint("UseSparseArrays")
    private HashMap<Integer, P2pPing3DataElem> mMsRelayData = new HashMap<Integer, P2pPing3DataElem>();

    /**
     * Mutates the passed ping by overwriting its last value, and the stored sample keeps
     * references to ping's arrays rather than copies, so later changes to those arrays change the
     * stored sample. An empty values array makes the first statement throw.
     */
    public synchronized void onP2pPing3(MediaProto.P2pPing3 ping, int rttMS) {
        // 最后一个是到b别人的时延
        ping.values[ping.values.length-1] = rttMS;

        // total rtt
        int totalRtt = 0;
        // For values {30, 40, 0} and rttMS 25, the array becomes {30, 40, 25} and totalRtt is 95.
        for (int i = 0; i < ping.values.length; i++)
            totalRtt += ping.values[i];

        // build elem
        P2pPing3DataElem elem = new P2pPing3DataElem();
        elem.totalRtt = totalRtt;
        elem.hopIds = ping.hopIds;
        elem.rtts = ping.values;
        // The type comes from the number of round-trip values, not hopIds, and must be set before
        // the switch because linkType starts as TYPE_UNKNOWN.
        elem.updateLinkType();

        // add to data set by link type
        switch (elem.linkType) {
        case P2pPing3DataElem.TYPE_DIRECT:
            mDirectData.put(ping.serial, elem);
            break;
        case P2pPing3DataElem.TYPE_MS_MS:
            mMsToMsData.put(ping.serial, elem);
            break;
        case P2pPing3DataElem.TYPE_MS_RELAY_MS:
            mMsRelayData.put(ping.serial, elem);
            break;
        case P2pPing3DataElem.TYPE_UNKNOWN:
            // Samples with a value count other than 2, 3 or 4 are logged and dropped, so nothing
            // is stored for them.
            Log.e(TAG, "ignore invalid p2p ping3 type, total rtt:" + totalRtt + ", hop count:" + ping.hopIds.length);
            break;
        default:
            break;
        }
    }

    /**
     * Empties all three sample maps; getP2pRttStat also calls this after each report.
     */
    public synchronized void resetP2pPing3Datas() {
        mDirectData.clear();
        mMsToMsData.clear();
        mMsRelayData.clear();
    }

    /**
     * Not synchronized itself, so it relies on getP2pRttStat holding the lock while the maps are
     * read. It compares the truncated average totalRtt of each non-empty map in the order direct,
     * Ms-Ms, relay, and a later type wins only when strictly lower, so ties go to the earlier
     * type. For example, direct totals {100, 120} average 110 and Ms-Ms {90} averages 90, so the
     * Ms-Ms map is returned. It returns null when all maps are empty.
     */
    private HashMap<Integer, P2pPing3DataElem> getMinimumDataSet() {
        HashMap<Integer, P2pPing3DataElem> minDataSet = null;

        int min_avg_rtt = MIN_RTT_INIT;

        // direct type
        int cnt_direct = mDirectData.size();
        if (cnt_direct > 0) {
            int total_rtt = 0;
            for (P2pPing3DataElem elem : mDirectData.values())
                total_rtt += elem.totalRtt;
            // Integer division truncates, so totals 100 and 101 average to 100.
            total_rtt /= cnt_direct;

            if (min_avg_rtt > total_rtt) {
                min_avg_rtt = total_rtt;
                minDataSet = mDirectData;
            }
        }

        // ms-ms type
        int cnt_ms_ms = mMsToMsData.size();
        if (cnt_ms_ms > 0) {
            int total_rtt = 0;
            for (P2pPing3DataElem elem : mMsToMsData.values())
                total_rtt += elem.totalRtt;
            total_rtt /= cnt_ms_ms;

            if (min_avg_rtt > total_rtt) {
                min_avg_rtt = total_rtt;
                minDataSet = mMsToMsData;
            }
        }

        // ms-r-ms type
        int cnt_ms_relay = mMsRelayData.size();
        if (cnt_ms_relay > 0) {
            int total_rtt = 0;
            for (P2pPing3DataElem elem : mMsRelayData.values())
                total_rtt += elem.totalRtt;
            total_rtt /= cnt_ms_relay;

            // min_avg_rtt is not updated here because no comparison follows this one.
            if (min_avg_rtt > total_rtt)
                minDataSet = mMsRelayData;
        }

        return minDataSet;
    }

    /**
     * Resets result first, so when no set is chosen every field reads 0 and the method returns
     * without logging or clearing the maps.
     */
    public synchronized void getP2pRttStat(P2pRttResult result) {
        result.reset();
        HashMap<Integer, P2pPing3DataElem> minDataSet = getMinimumDataSet();
        if (minDataSet == null) {
            return;
        }

        int max_rtt = 0;
        P2pPing3DataElem max_elem = null;
        // Max starts at 0 and min at 65536, so a sample with totalRtt 0 never becomes max_elem and
        // one at 65536 or more never becomes min_elem; the matching fields then keep 0 from reset.
        int min_rtt = MIN_RTT_INIT;
        P2pPing3DataElem min_elem = null;
        int total_rtt = 0;

        int total_rtt_clientToMs = 0;
        int total_rtt_msToMs = 0;
        int total_rrt_msToRelay = 0;
        int total_rtt_relayToMs = 0;
        int total_rtt_msToClient = 0;
        int total_count = 0;

        // Comparisons are strict, so the first sample seen wins ties, and the per-hop max and min
        // fields come from that single sample rather than from separate maxima per hop.
        for (P2pPing3DataElem elem : minDataSet.values()) {
            total_count++;
            if (elem.totalRtt > max_rtt) {
                max_rtt = elem.totalRtt;
                max_elem = elem;
            }

            if (elem.totalRtt < min_rtt) {
                min_rtt = elem.totalRtt;
                min_elem = elem;
            }

            total_rtt += elem.totalRtt;
            // Hop fields a path type lacks stay 0 in each sample, so for a direct set the Ms-to-Ms
            // and relay averages come out 0.
            total_rtt_clientToMs += elem.rttClientToMs;
            total_rtt_msToMs += elem.rttMsToMs;
            total_rrt_msToRelay += elem.rttMsToRelay;
            total_rtt_relayToMs += elem.rttRelayToMs;
            total_rtt_msToClient += elem.rttMsToClient;
        }

        // The chosen map is non-empty, so total_count is positive; averages truncate, for example
        // totals 95 and 100 average to 97.
        if (total_count > 0) {
            result.avgRtt = total_rtt / total_count;
            result.avgRttClientToMs = total_rtt_clientToMs / total_count;
            result.avgRttMsToMs = total_rtt_msToMs / total_count;
            result.avgRttMsToRelay = total_rrt_msToRelay / total_count;
            result.avgRttRelayToMs = total_rtt_relayToMs / total_count;
            result.avgRttMsToClient = total_rtt_msToClient / total_count;
        }

        if (max_elem != null) {
            result.maxRtt = max_elem.totalRtt;
            result.maxRttClientToMs = max_elem.rttClientToMs;
            result.maxRttMsToMs = max_elem.rttMsToMs;
            result.maxRttMsToRelay = max_elem.rttMsToRelay;
            result.maxRttRelayToMs = max_elem.rttRelayToMs;
            result.maxRttMsToClient = max_elem.rttMsToClient;
        }

        if (min_elem != null) {
            result.minRtt = min_elem.totalRtt;
            result.minRttClientToMs = min_elem.rttClientToMs;
            result.minRttMsToMs = min_elem.rttMsToMs;
            result.minRttMsToRelay = min_elem.rttMsToRelay;
            result.minRttRelayToMs = min_elem.rttRelayToMs;
            result.minRttMsToClient = min_elem.rttMsToClient;
        }

        // Dump p2p ping result
        Log.d(TAG, "---------- dump p2p ping stat ----------");
        Log.d(TAG, "max rtt:" + result.maxRtt);
        Log.d(TAG, "max rtt client to Ms:" + result.maxRttClientToMs);
        Log.d(TAG, "max rtt Ms to MS:" + result.maxRttMsToMs);
        Log.d(TAG, "max rtt Ms to Relay:" + result.maxRttMsToRelay);
        Log.d(TAG, "max rtt Relay to MS:" + result.maxRttRelayToMs);
        Log.d(TAG, "max rtt Ms to Client:" + result.maxRttMsToClient);
        Log.d(TAG, "min rtt:" + result.minRtt);
        Log.d(TAG, "min rtt client to Ms:" + result.minRttClientToMs);
        Log.d(TAG, "min rtt Ms to Ms:" + result.minRttMsToMs);
        Log.d(TAG, "min rtt Ms to Relay:" + result.minRttMsToRelay);
        Log.d(TAG, "min rtt Relay to Ms:" + result.minRttRelayToMs);
        Log.d(TAG, "min rtt Ms to Client:" + result.minRttMsToClient);
        Log.d(TAG, "avg rtt:" + result.avgRtt);
        Log.d(TAG, "avg rtt client to Ms:" + result.avgRttClientToMs);
        Log.d(TAG, "avg rtt Ms to Ms:" + result.avgRttMsToMs);
        Log.d(TAG, "avg rtt Ms to Relay:" + result.avgRttMsToRelay);
        Log.d(TAG, "avg rtt Relay to Ms:" + result.avgRttRelayToMs);
        Log.d(TAG, "avg rtt Ms to client:" + result.avgRttMsToClient);
        Log.d(TAG, "-------- dump p2p ping stat done --------");

        // ClearUp
        resetP2pPing3Datas();
    }

    /**
     * Caller-owned output: each max and min group describes one whole sample, while each average
     * field is computed per hop, so avgRtt need not equal the sum of the per-hop averages after
     * truncation.
     */
    public static class P2pRttResult {
        public int maxRtt = 0;
        public int maxRttClientToMs = 0;
        public int maxRttMsToMs = 0;
        public int maxRttMsToRelay = 0;
        public int maxRttRelayToMs = 0;
        public int maxRttMsToClient = 0;

        public int minRtt = 0;
        public int minRttClientToMs = 0;
        public int minRttMsToMs = 0;
        public int minRttMsToRelay = 0;
        public int minRttRelayToMs = 0;
        public int minRttMsToClient = 0;

        public int avgRtt = 0;
        public int avgRttClientToMs = 0;
        public int avgRttMsToMs = 0;
        public int avgRttMsToRelay = 0;
        public int avgRttRelayToMs = 0;
        public int avgRttMsToClient = 0;

        /**
         * Zeroes every field; getP2pRttStat calls it first so values from an earlier read never
         * remain.
         */
        public void reset() {
            maxRtt = 0;
            maxRttClientToMs = 0;
            maxRttMsToMs = 0;
            maxRttMsToRelay = 0;
            maxRttRelayToMs = 0;
            maxRttMsToClient = 0;

            minRtt = 0;
            minRttClientToMs = 0;
            minRttMsToMs = 0;
            minRttMsToRelay = 0;
            minRttRelayToMs = 0;
            minRttMsToClient = 0;

            avgRtt = 0;
            avgRttClientToMs = 0;
            avgRttMsToMs = 0;
            avgRttMsToRelay = 0;
            avgRttRelayToMs = 0;
            avgRttMsToClient = 0;
        }
    }

    /**
     * One ping sample: its total, hop ids and per-hop values, plus the path type and named hop
     * values that updateLinkType derives from the values.
     */
    public static class P2pPing3DataElem {
        /**
         * Expected counts of round-trip values for each path type, compared against rtts.length.
         */
        static final int DIRECT_LINK_HOPS = 2;
        static final int MS_MS_LINK_HOPS = 3;
        static final int MS_RELAY_MS_LINK_HOPS = 4;

        static final int TYPE_DIRECT = 10;
        static final int TYPE_MS_MS = 11;
        static final int TYPE_MS_RELAY_MS = 12;
        static final int TYPE_UNKNOWN = 13;

        int totalRtt;
        long[] hopIds;
        int[] rtts;
        int linkType = TYPE_UNKNOWN;

        public int rttClientToMs = 0;
        public int rttMsToMs = 0;
        public int rttMsToRelay = 0;
        public int rttRelayToMs = 0;
        public int rttMsToClient = 0;

        /**
         * Maps values by position. With 2 values they are client-to-Ms and Ms-to-client. With 3,
         * the middle value is Ms-to-Ms. With 4, the middle two are Ms-to-relay and relay-to-Ms.
         * Fields for hops a type lacks keep 0.
         */
        void updateLinkType() {
            int rtt_hops_num = rtts.length;

            switch (rtt_hops_num) {
            case DIRECT_LINK_HOPS:
                linkType = TYPE_DIRECT;
                rttClientToMs = rtts[0];
                rttMsToClient = rtts[1];
                Log.d(TAG, "## p2p ping type=TYPE_DIRECT, A->MS:" + rttClientToMs + ", MS->B:" + rttMsToClient);
                break;
            case MS_MS_LINK_HOPS:
                linkType = TYPE_MS_MS;
                rttClientToMs = rtts[0];
                rttMsToMs = rtts[1];
                rttMsToClient = rtts[2];
                Log.d(TAG, "## p2p ping type=TYPE_MS_MS, A->MS:" + rttClientToMs + ", MS->MS:" + rttMsToMs + ", MS->B:" + rttMsToClient);
                break;
            case MS_RELAY_MS_LINK_HOPS:
                linkType = TYPE_MS_RELAY_MS;
                rttClientToMs = rtts[0];
                rttMsToRelay = rtts[1];
                rttRelayToMs = rtts[2];
                rttMsToClient = rtts[3];
                Log.d(TAG, "## p2p ping type=TYPE_MS_RELAY_MS, A->MS:" + rttClientToMs + ", MS->Relay:" + rttMsToRelay + ", Relay->MS:" + rttRelayToMs
                        + ", MS->B:" + rttMsToClient);
                break;
            // Any other length sets no hop fields and marks the sample unknown, so onP2pPing3 logs
            // it and drops it.
            default:
                linkType = TYPE_UNKNOWN;
                Log.e(TAG, "## p2p ping type=UNKNOWN");
                break;
            }
        }
    }
}
