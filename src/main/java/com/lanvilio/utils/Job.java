/*
 * A named piece of work: ThreadPool times run under the job's name, then passes run's result of
 * type T to finish.
 */
package com.lanvilio.utils;

/**
 * Work for ThreadPool.post: run() on a background thread, finish(result) on the main thread.
 */
public abstract class Job<T> {
    private final String mName;

    public Job(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public abstract T run();

    public abstract void finish(T result);
}
