/*
 * Contract for audio playback statistics: player count, per-player items, last codec, and a voice
 * receive and playback snapshot copied into a caller-owned VoiceStat. VoiceStat is a mutable
 * holder whose reset clears every counter and both seven-slot distributions in place, so one
 * instance can be reused between reads.
 */
package com.yy.mobile.statistics.outlet;

import com.duowan.mobile.xiaomi.media.AudioPlayerStatsItem;

import java.util.List;

public interface IPlayStat {
    public int getPlayerSize();
    public List<AudioPlayerStatsItem> getAudioPlayerStat();
    public int getLastPlayerCodec();
    public void getVoiceStat(VoiceStat voiceStat);


    public static class VoiceStat {
        public int linkVoiceRecvTotal;
        public int linkVoiceRecvDup;
        public int linkVoiceRecvNormal;
        public int voicePlay;
        public int voiceLoss;
        public int voiceDiscard;
        public int voiceSilenceDiscard;
        /**
         * Both distributions have exactly seven slots, and reset and toString loop over a fixed
         * count of 7, so changing the array size means changing those loops too.
         */
        public int[] voicePlayLossDist = new int[7];
        public int[] voiceLinkLossDist = new int[7];
        public int jitterLen;

        /**
         * Zeroes the arrays in place rather than allocating new ones, so references already held
         * to them stay valid and see the cleared values.
         */
        public void reset(){
            linkVoiceRecvTotal = 0;
            linkVoiceRecvDup = 0;
            linkVoiceRecvNormal = 0;
            voicePlay = 0;
            voiceLoss = 0;
            voiceDiscard = 0;
            voiceSilenceDiscard = 0;
            jitterLen = 0;

            for (int i = 0; i < 7; i++) {
                voicePlayLossDist[i] = 0;
                voiceLinkLossDist[i] = 0;
            }
        }

        @Override
        public String toString() {
            StringBuilder buffer = new StringBuilder("---- voiceStat ----\n");
            buffer.append("link voice total:").append(linkVoiceRecvTotal).append("\n");
            buffer.append("link voice dup:").append(linkVoiceRecvDup).append("\n");
            buffer.append("link voice normal:").append(linkVoiceRecvNormal).append("\n");
            buffer.append("voice play:").append(voicePlay).append("\n");
            buffer.append("voice loss:").append(voiceLoss).append("\n");
            buffer.append("voice discard:").append(voiceDiscard).append("\n");
            buffer.append("voice silence discard:").append(voiceSilenceDiscard).append("\n");
            buffer.append("voice play loss dist:");
            for (int i = 0; i < 7; i++) {
                buffer.append(voicePlayLossDist[i]).append(", ");
            }
            buffer.append("\n");
            buffer.append("voice link loss dist:");
            for (int i = 0; i < 7; i++) {
                buffer.append(voiceLinkLossDist[i]).append(", ");
            }
            buffer.append("\n");
            buffer.append("jitter len:").append(jitterLen).append("\n");
            return buffer.toString();
        }
    }
}
