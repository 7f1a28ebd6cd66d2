/*
 * Logging contract with info, debug and error levels, each taking a tag.
 */
package com.lanvilio.lib.packagecapture.utils;

/**
 * 日志接口，CaptureController.setLogger 可以换成自己的实现
 */
public interface LogIntf {
    void i(String tag, String msg);

    void d(String tag, String msg);

    void e(String tag, String msg);
}
