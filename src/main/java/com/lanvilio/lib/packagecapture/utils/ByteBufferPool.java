/*
 * An unbounded pool of reusable direct buffers, each 65535 bytes.
 */
package com.lanvilio.lib.packagecapture.utils;

import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 缓冲区池，每个缓冲区能放下一个完整的IP包（MTU 65500）
 */
public class ByteBufferPool {
    private static final int BUFFER_SIZE = 65535;
    private static ConcurrentLinkedQueue<ByteBuffer> mPool = new ConcurrentLinkedQueue<>();

    /**
     * Reuses a pooled buffer when one is free; otherwise allocates a new one.
     */
    public static ByteBuffer acquire() {
        ByteBuffer buffer = mPool.poll();
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(BUFFER_SIZE);
        }
        return buffer;
    }

    public static void release(ByteBuffer buffer) {
        // Cleared before pooling, so the next acquire gets position 0 and limit equal to capacity.
        buffer.clear();
        mPool.offer(buffer);
    }

    public static void clear() {
        // Drops only the idle buffers; buffers out on loan can still be released back later.
        mPool.clear();
    }
}
