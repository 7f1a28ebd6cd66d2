/*
 * Callback that fires, with no arguments, when a call comes in.
 */
package com.lanvilio.sdk;

/**
 * Told of an incoming call; the app then opens the call screen with LanvilioApi.incoming.
 */
public interface IncomingListener {
    void onIncoming();
}
