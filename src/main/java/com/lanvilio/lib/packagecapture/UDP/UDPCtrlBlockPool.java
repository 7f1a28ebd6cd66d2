/*
 * Keeps a process-wide map of UDPCtrlBlock entries keyed by the "ip:sourcePort:destinationPort"
 * string that UDPNetOutput builds, and ties its size to UDPNetOutput's channel counter so the
 * close timer starts with the first entry and stops with the last. UDPNetOutput adds and looks up
 * entries, UDPNetInput looks them up by selection-key attachment, and checkUDPCtrlBlock drops idle
 * ones.
 */
package com.lanvilio.lib.packagecapture.UDP;

import android.text.TextUtils;

import com.lanvilio.lib.packagecapture.Main.CaptureController;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UDPCtrlBlockPool {
    public static int udpCtrlBlockCount = 0;
    private static ConcurrentHashMap<String, UDPCtrlBlock> mPool = new ConcurrentHashMap<>();

    /**
     * Empty keys or null blocks are ignored, so they never reach the map or the counter.
     */
    public static void putUDPCtrlBlock(String ipAndPort, UDPCtrlBlock udpCtrlBlock) {
        if (TextUtils.isEmpty(ipAndPort) || udpCtrlBlock == null)
            return;
        mPool.put(ipAndPort, udpCtrlBlock);
        UDPNetOutput.increaseDatagramChannelCount();
    }

    public static UDPCtrlBlock getUDPCtrlBlock(String ipAndPort) {
        return mPool.get(ipAndPort);
    }

    /**
     * Idle detection takes two calls: a block with traffic only has its flag cleared, and it is
     * closed on a later call if no read or write set hasTraffic again in between. Removing entries
     * during the loop is allowed because ConcurrentHashMap iterators are weakly consistent.
     * Returns the number of blocks closed.
     */
    public static synchronized int checkUDPCtrlBlock() {
        int count = 0;
        Iterator<Map.Entry<String, UDPCtrlBlock>> it = mPool.entrySet().iterator();
        UDPCtrlBlock udpCtrlBlock = null;
        while (it.hasNext()) {
            Map.Entry<String, UDPCtrlBlock> entry = it.next();
            udpCtrlBlock = entry.getValue();


            if (!udpCtrlBlock.hasTraffic) {
                try {
                    udpCtrlBlock.datagramChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                closeUDPCtrlBlock(udpCtrlBlock.ipAndPort);
                count++;
            } else {
                udpCtrlBlock.hasTraffic = false;
            }
        }

        return count;
    }

    /**
     * Each call lowers the shared count by one; when the count reaches zero, the close timer is
     * cancelled.
     */
    public static void closeUDPCtrlBlock(String ipAndPort) {
        mPool.remove(ipAndPort);
        UDPNetOutput.decreaseDatagramChannelCount();
    }

    /**
     * Closes every channel first, then empties the map and resets the counter in one step.
     */
    public static void closeAll() {
        Iterator<Map.Entry<String, UDPCtrlBlock>> it = mPool.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, UDPCtrlBlock> entry = it.next();
            UDPCtrlBlock udpCtrlBlock = entry.getValue();
            try {
                udpCtrlBlock.datagramChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mPool.clear();
        UDPNetOutput.clearDatagramChannelCount();
        CaptureController.getCaptureController().getLogger().d("UDPCtrlBlockPool", "全部清理完毕");
    }
}
