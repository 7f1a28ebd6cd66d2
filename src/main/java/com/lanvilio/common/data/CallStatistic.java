/*
 * Copies one TalkStatistics sample into plain fields with convertCallStatistic, then reduces its
 * loss rate and round trip to a signal level. Call convertCallStatistic first: every field starts
 * at zero, which reads as the best loss band.
 */
package com.lanvilio.common.data;

import com.lanvilio.common.CallManager;

import ylLogic.TalkStatistics;

/**
 * One sample of a call's media statistics.
 */
public class CallStatistic {
    public int audioBitrate;
    public int videoBitrate;
    public int width;
    public int height;
    public float lossRate;
    public int rtt;

    public void convertCallStatistic(TalkStatistics s) {
        audioBitrate = s.m_iAudioBitrate;
        videoBitrate = s.m_iVideoBitrate;
        width = s.m_iWidth;
        height = s.m_iHeight;
        lossRate = s.m_fLossRate;
        rtt = s.m_iRtt;
    }

    /**
     * 0..MAX_SIGNAL_LEVEL from the packet loss (under 1 %: 4, 3 %: 3, 5 %: 2, 10 %: 1, else 0),
     * one level less when the round trip takes over 300 ms.
     */
    public int getSignalLevel() {
        int level = lossRate < 1 ? 4 : lossRate < 3 ? 3 : lossRate < 5 ? 2 : lossRate < 10 ? 1 : 0;
        // Example: a loss of 2.5 gives 3, and an rtt of 350 lowers that to 2. Level 0 is never
        // lowered below 0.
        if (rtt > 300 && level > 0) {
            level--;
        }
        // The cap matters only if CallManager.MAX_SIGNAL_LEVEL is below 4.
        return Math.min(level, CallManager.MAX_SIGNAL_LEVEL);
    }
}
