/*
 * A daemon timer that calls UDPCtrlBlockPool.checkUDPCtrlBlock for the first time after intervals
 * milliseconds, then again every intervals milliseconds.
 */
package com.lanvilio.lib.packagecapture.UDP;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 每隔intervals毫秒清理一次空闲的UDP流，直到cancel
 */
public class CloseDatagramChannelTimer extends Timer {
    public CloseDatagramChannelTimer(int intervals) {
        // true makes the thread a daemon, so this timer does not keep the process alive.
        super("CloseDatagramChannelTimer", true);
        schedule(new TimerTask() {
            @Override
            public void run() {
                UDPCtrlBlockPool.checkUDPCtrlBlock();
            }
        }, intervals, intervals);
    }
}
