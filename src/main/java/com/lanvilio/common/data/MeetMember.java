/*
 * Holds one conference member's identity and flags as public fields with no logic; role is meant
 * to hold one of the ROLE_ values.
 */
package com.lanvilio.common.data;

import java.util.List;

/**
 * A conference member as ModelUtil.convertMeetingMember fills it.
 */
public class MeetMember {
    /**
     * The roles run from 1 to 4. The default role of 0 matches none of them.
     */
    public static final int ROLE_ORGANIZER = 1;
    public static final int ROLE_PRESENTER = 2;
    public static final int ROLE_ATTENDEE = 3;
    public static final int ROLE_CASTVIEWER = 4;

    public boolean muteVideoByServer;
    public int audioId;
    public int videoId;
    public boolean shareSend;
    public boolean audioMute;
    public boolean audioMuteByServer;
    public boolean shareVideo;
    public int role;
    public boolean muteSpeakerByServer;
    /** 0 invited, 1 joined, 2 failed. */
    public int staJoin;
    public String uri;
    public String id;
    public boolean requestSpeak;
    public boolean lecturer;
    public String number;
    public String name;
    public boolean dataMe;
    public String staffId;
    public int confMemberType;
    /**
     * Stays null until filled. Each Department carries a name and an i18nKey.
     */
    public List<Department> depart;

    public static class Department {
        public String name;
        public String i18nKey;
    }
}
