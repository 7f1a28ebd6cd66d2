/*
 * Makes threads for a ThreadFactory user, such as an executor, and numbers their names from 0.
 * Each thread sets its own scheduling priority before running the task.
 */
package com.lanvilio.common;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Threads named "<name>-<n>" that run at the given android.os.Process priority. */
public class PriorityThreadFactory implements ThreadFactory {
    private final String mName;
    private final int mPriority;
    /**
     * Starts at 0, so the first thread is "<name>-0", then "<name>-1", and the AtomicInteger keeps
     * the numbers unique across threads.
     */
    private final AtomicInteger mNumber = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Process.setThreadPriority without a thread id applies to the calling thread, so
                // it has to run inside the new thread, before the task.
                Process.setThreadPriority(mPriority);
                r.run();
            }
        }, mName + "-" + mNumber.getAndIncrement());
    }
}
