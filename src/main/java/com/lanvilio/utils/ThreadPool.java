/*
 * Wraps a Job in an AsyncTask: run and its timing happen on the executor, and finish happens on
 * the main thread with run's result.
 */
package com.lanvilio.utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

public class ThreadPool {

    public static <T> AsyncTask post(Job<T> job) {
        return post(job, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Runs the job on the executor and hands its result to finish on the main thread. */
    public static <T> AsyncTask post(final Job<T> job, Executor executor) {
        AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                // The timing covers run alone, not the time spent waiting in the queue or in
                // finish.
                PerformanceTrack.startTrack(job.getName());
                T result = job.run();
                PerformanceTrack.endTrackWithWarning(job.getName());
                return result;
            }

            @Override
            protected void onPostExecute(T result) {
                job.finish(result);
            }
        };
        // AsyncTask requires executeOnExecutor to be called on the main thread, so post must be
        // called from there too.
        task.executeOnExecutor(executor);
        return task;
    }
}
