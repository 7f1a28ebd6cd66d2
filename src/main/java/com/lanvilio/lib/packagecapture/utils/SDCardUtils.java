/*
 * Locates the external storage root as a path string.
 */
package com.lanvilio.lib.packagecapture.utils;

import android.os.Environment;

import java.io.File;

public class SDCardUtils {
    /**
     * 外部存储的根目录，以分隔符结尾
     */
    public static String getSDCardPath() {
        // Ends with a separator, so callers can append a file name directly.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator;
    }
}
