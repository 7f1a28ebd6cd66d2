/*
 * Holds the call video quality choice, standard by default.
 */
package com.lanvilio.common.data;

public class CallSetting {
    /** 0 low (360p), 1 standard (720p), 2 high (1080p). */
    public int videoQualityMode = 1;
}
