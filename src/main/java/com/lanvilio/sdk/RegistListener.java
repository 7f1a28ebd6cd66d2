/*
 * Callback carrying the cloud registration state code.
 */
package com.lanvilio.sdk;

/**
 * Cloud registration states: -1 unknown, 0 disabled, 1 registering, 2 registered, 3 failed,
 * 4 unregistering, 5 unregistered, 6 registering at start.
 */
public interface RegistListener {
    void onCloudRegist(int status);
}
