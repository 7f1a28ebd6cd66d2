package com.lanvilio.common.data;

import com.lanvilio.common.CallManager;

import ylLogic.TalkStatistics;

/**
 * One sample of a call's media statistics.
 */
public class CallStatistic {
    public int duration;
    public String audioCodec;
    public int audioBitrate;
    public String videoCodec;
    public int videoBitrate;
    public int width;
    public int height;
    public int frameRate;
    public float lossRate;
    public int jitter;
    public int rtt;

    public void convertCallStatistic(TalkStatistics s) {
        duration = s.m_iDuration;
        audioCodec = s.m_strAudioCodec;
        audioBitrate = s.m_iAudioBitrate;
        videoCodec = s.m_strVideoCodec;
        videoBitrate = s.m_iVideoBitrate;
        width = s.m_iWidth;
        height = s.m_iHeight;
        frameRate = s.m_iFrameRate;
        lossRate = s.m_fLossRate;
        jitter = s.m_iJitter;
        rtt = s.m_iRtt;
    }

    /**
     * 0..MAX_SIGNAL_LEVEL from the packet loss (under 1 %: 4, 3 %: 3, 5 %: 2, 10 %: 1, else 0),
     * one level less when the round trip takes over 300 ms.
     */
    public int getSignalLevel() {
        int level = lossRate < 1 ? 4 : lossRate < 3 ? 3 : lossRate < 5 ? 2 : lossRate < 10 ? 1 : 0;
        if (rtt > 300 && level > 0) {
            level--;
        }
        return Math.min(level, CallManager.MAX_SIGNAL_LEVEL);
    }
}
