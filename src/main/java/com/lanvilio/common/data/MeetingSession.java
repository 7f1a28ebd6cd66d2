/*
 * Plain holder for a conference's state. members starts as an empty list, while me and the strings
 * stay null until filled. Nothing here keeps me inside members.
 */
package com.lanvilio.common.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A conference's state as last read from the engine: its members, me among them, the member
 * whose connection was last reported, and its number and subject.
 */
public class MeetingSession {
    public List<MeetMember> members = new ArrayList<>();
    public MeetMember me;
    public String lastJoinedUser;
    public String confNumber;
    public String subject;
}
