/*
 * The interface a ringing screen uses to start and stop its tone.
 */
package com.lanvilio.callscreen.ringbell;

/**
 * Plays the ring (incoming) or ring-back (outgoing) tone while the ringing screen shows.
 */
public interface IRingBellDelegate {
    void startRing();

    void stopRing();
}
