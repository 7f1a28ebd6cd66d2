/*
 * Translates between WebView console message levels and android.util.Log priorities, and writes
 * messages to logcat under fixed tags. toLogPriority and fromLogPriority are close inverses, but a
 * round trip is not always the identity: TIP collapses to DEBUG, and priorities such as VERBOSE
 * come back as LOG. logByPriority and logWarnTagged pass messages to the four thin wrappers around
 * Log.d, Log.i, Log.w and Log.e.
 */
package com.uzmap.pkg.webkit.console;

import android.util.Log;
import android.webkit.ConsoleMessage;

public class WebLogger {
    /**
     * TIP has no Log counterpart, so it shares Log.DEBUG. LOG and any unlisted level fall through
     * to Log.INFO, so LOG yields 4.
     */
    public static int toLogPriority(ConsoleMessage.MessageLevel messageLevel) {
        switch (messageLevel) {
            case DEBUG:
            case TIP:
                return Log.DEBUG;
            case ERROR:
                return Log.ERROR;
            case WARNING:
                return Log.WARN;
            case LOG:
            default:
                return Log.INFO;
        }
    }

    /**
     * Priorities outside DEBUG to ERROR, such as Log.VERBOSE or Log.ASSERT, become LOG, the same
     * result as Log.INFO.
     */
    public static ConsoleMessage.MessageLevel fromLogPriority(int logPriority) {
        switch (logPriority) {
            case Log.DEBUG:
                return ConsoleMessage.MessageLevel.DEBUG;
            case Log.INFO:
                return ConsoleMessage.MessageLevel.LOG;
            case Log.WARN:
                return ConsoleMessage.MessageLevel.WARNING;
            case Log.ERROR:
                return ConsoleMessage.MessageLevel.ERROR;
            default:
                return ConsoleMessage.MessageLevel.LOG;
        }
    }

    /**
     * Every message is written under the tag "app3c". An unknown priority is logged at info level
     * instead of being dropped.
     */
    public static void logByPriority(int priority, final String message) {
        switch ( priority ) {
            case Log.DEBUG:
                debug("app3c", message);
                break;
            case Log.INFO:
                info("app3c", message);
                break;
            case Log.WARN:
                warn("app3c", message);
                break;
            case Log.ERROR:
                error("app3c", message);
                break;
            default:
                info("app3c", message);
                break;
        }
    }

    public static void logWarnTagged(final String message) {
        warn("acw", message);
    }

    public static void info(final String tag, final String message) {
        Log.i(tag, message);
    }

    public static void debug(final String tag, final String message) {
        Log.d(tag, message);
    }

    public static void warn(final String tag, final String message) {
        Log.w(tag, message);
    }

    public static void error(final String tag, final String message) {
        Log.e(tag, message);
    }
}
