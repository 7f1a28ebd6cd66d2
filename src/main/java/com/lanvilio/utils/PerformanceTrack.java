/*
 * Measures named sections by wall-clock time. Start times live in a static concurrent map shared
 * by all threads, so one section may start on one thread and end on another.
 */
package com.lanvilio.utils;

import com.lanvilio.common.DebugLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Times named sections: startTrack marks the start, endTrack logs the time taken and
 * endTrackWithWarning logs it as an error when it took longer than WARNING_MILLIS.
 */
public class PerformanceTrack {
    private static final String TAG = "PerformanceTrack";
    public static final long WARNING_MILLIS = 500;
    /**
     * Holds one entry per name, so starting a name again before it ends replaces the earlier
     * start.
     */
    private static final ConcurrentHashMap<String, Long> sStarts = new ConcurrentHashMap<>();

    public static void startTrack(String name) {
        sStarts.put(name, System.currentTimeMillis());
    }

    /** Milliseconds since startTrack(name), or -1 when it was not started. */
    public static long endTrack(String name) {
        Long start = sStarts.remove(name);
        if (start == null) {
            return -1;
        }
        long spent = System.currentTimeMillis() - start;
        DebugLog.d(TAG, name + " took " + spent + " ms");
        return spent;
    }

    public static long endTrackWithWarning(String name) {
        long spent = endTrack(name);
        // The check is strictly greater: 500 ms logs only at debug level, while 501 ms also logs
        // as an error. The -1 of an unstarted name never warns.
        if (spent > WARNING_MILLIS) {
            DebugLog.e(TAG, name + " is slow: " + spent + " ms");
        }
        return spent;
    }
}
