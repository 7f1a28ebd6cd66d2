/*
 * A static holder for the current call's video surfaces, read and written under the class lock.
 * After release clears it, TalkingFragment builds new surfaces on its next video display.
 */
package com.lanvilio.callscreen;

import android.view.SurfaceView;

/**
 * Keeps the video surfaces of the current call, so a recreated talking screen reuses the ones the
 * engine already draws on. Released when the call ends.
 */
public class UiCache {
    private static SurfaceView[] sVideoViews;

    static synchronized SurfaceView[] getVideoViews() {
        return sVideoViews;
    }

    static synchronized void setVideoViews(SurfaceView[] views) {
        sVideoViews = views;
    }

    public static synchronized void release() {
        sVideoViews = null;
    }
}
