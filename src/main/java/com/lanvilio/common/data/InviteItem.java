/*
 * Pairs an invited number with its state, which starts at 0, inviting.
 */
package com.lanvilio.common.data;

/** A number invited into a conference. State 0 inviting, 1 joined, 2 failed. */
public class InviteItem {
    public String number;
    public int state;
}
