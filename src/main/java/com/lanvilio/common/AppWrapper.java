/*
 * Keeps two process-wide pieces of state for the rest of the SDK: the Application, which
 * SettingsManager and NotifyManager use for preferences and system services, and the host's
 * OutInterface for looking up contact names. Until setApp runs, getApp returns null.
 */
package com.lanvilio.common;

import android.app.Application;

/**
 * Holds the Application the SDK runs in (set by LanvilioApi.init) and the host's out-interface.
 */
public class AppWrapper {
    private static Application sApp;
    private static final AppWrapper sInstance = new AppWrapper();

    /** Finds no names until the host sets its own. */
    private OutInterface mOutInterface = new OutInterface() {
        @Override
        public String findContactName(String number) {
            return null;
        }
    };

    public interface OutInterface {
        /** The host's name for a number, or null / "" when it has none. */
        String findContactName(String number);
    }

    /**
     * Must run before any caller of getApp, such as SettingsManager.prefs or
     * NotifyManager.showMissedCalls, which dereference the result directly.
     */
    public static void setApp(Application app) {
        sApp = app;
    }

    public static Application getApp() {
        return sApp;
    }

    public static AppWrapper getInstance() {
        return sInstance;
    }

    public OutInterface getOutInterface() {
        return mOutInterface;
    }

    public void setOutInterface(OutInterface outInterface) {
        // A null argument is ignored, so getOutInterface never returns null and callers need no
        // null check.
        if (outInterface != null) {
            mOutInterface = outInterface;
        }
    }
}
