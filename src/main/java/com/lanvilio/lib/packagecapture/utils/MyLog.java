/*
 * Forwards each level to the matching android.util.Log call, passing tag and message through
 * unchanged.
 */
package com.lanvilio.lib.packagecapture.utils;

import android.util.Log;

/**
 * 默认的日志实现，交给android.util.Log
 */
public class MyLog implements LogIntf {
    @Override
    public void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    @Override
    public void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    @Override
    public void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
