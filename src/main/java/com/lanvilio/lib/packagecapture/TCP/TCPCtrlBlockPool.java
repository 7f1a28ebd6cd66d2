/*
 * Static, thread-safe registry that maps connection keys to TCPCtrlBlock objects. TCPNetInput
 * looks up each selected key's String attachment here, and any code holding a key can add or
 * remove blocks.
 */
package com.lanvilio.lib.packagecapture.TCP;

import android.text.TextUtils;

import com.lanvilio.lib.packagecapture.Main.CaptureController;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TCPCtrlBlockPool {
    private static ConcurrentHashMap<String, TCPCtrlBlock> mPool = new ConcurrentHashMap<>();

    public static void putTCPCtrlBlock(String connKey, TCPCtrlBlock tcpCtrlBlock) {
        // Null or empty keys and null blocks are ignored without notice.
        if (TextUtils.isEmpty(connKey) || tcpCtrlBlock == null) {
            return;
        }
        mPool.put(connKey, tcpCtrlBlock);
    }

    public static TCPCtrlBlock getTCPCtrlBlock(String connKey) {
        return mPool.get(connKey);
    }

    /**
     * 根据连接Key关闭对应的TCP连接
     *
     * @param connKey 连接的Key
     */
    public static void closeTCPCtrlBlock(String connKey) {
        // Only removes the entry; the channel stays open until TCPNetInput selects its key, finds
        // no block and closes it.
        mPool.remove(connKey);
    }

    /**
     * 清空活跃池中所有的TCP连接
     */
    public static void closeAll() {
        Iterator<Map.Entry<String, TCPCtrlBlock>> iter = mPool.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, TCPCtrlBlock> entry = iter.next();
            TCPCtrlBlock block = entry.getValue();
            // Each close has its own try, so one failing channel does not stop the others from
            // being closed before the map is cleared.
            try {
                block.selectionKey.channel().close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mPool.clear();

        CaptureController.getCaptureController().getLogger().d("TCPCtrlBlockPool","全部清理完毕");
    }
}
