/*
 * Base for callbacks of asynchronous requests, carrying a success type S, a failure type F and the
 * Releasable that shows whether the requester still exists. This class only stores the Releasable,
 * and whoever delivers the result must check it.
 */
package com.lanvilio.common;

/**
 * Answer of an asynchronous request. It is delivered only while its Releasable is not released
 * (the screen that asked is still there).
 */
public abstract class CallBack<S, F> {
    private final Releasable mReleasable;

    public interface Releasable {
        boolean isRelease();
    }

    /**
     * The Releasable is stored as given and is never checked here.
     */
    public CallBack(Releasable releasable) {
        mReleasable = releasable;
    }

    public Releasable getReleasable() {
        return mReleasable;
    }

    public abstract void onSuccess(S result);

    public abstract void onFailure(F error);
}
