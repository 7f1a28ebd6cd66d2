/*
 * A meeting control delegate that takes the member list screen but keeps nothing and adds no
 * behaviour.
 */
package com.lanvilio.callscreen.member;

/**
 * Used when the host supplies no meeting control delegate.
 */
public class DefaultMeetingControlDelegate implements IMeetingControlDelegate {
    public DefaultMeetingControlDelegate(MeetingMemberListFragment fragment) {
    }
}
