/*
 * The callback through which the host returns the numbers it picked for invitation.
 */
package com.lanvilio.callscreen.function;

import java.util.ArrayList;

/**
 * Handed to the host's inviteMember; the host answers with the numbers it picked.
 */
public interface OnInviteListener {
    void onInvite(ArrayList<String> numbers);
}
