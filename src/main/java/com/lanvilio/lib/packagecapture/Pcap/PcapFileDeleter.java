/*
 * Deletes one rotated capture file by path.
 */
package com.lanvilio.lib.packagecapture.Pcap;

import java.io.File;

/**
 * 删除轮转出去的旧pcap文件
 */
public class PcapFileDeleter {
    /**
     * 空路径（还没写过的槽位）不做任何事
     */
    public static boolean deleteFile(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return false;
        }
        File file = new File(filePath);
        // True only when the path names an existing regular file and the delete succeeds.
        // Directories are never removed.
        return file.isFile() && file.delete();
    }
}
