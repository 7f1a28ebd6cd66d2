/*
 * Keeps the call state that CallManager maintains. The public fields are set directly by the
 * caller. Conference state lives in a MeetingSession that updateMeetingSession replaces on each
 * refresh. The role queries all read the "me" member of that snapshot and return false when the
 * call is not a conference or when no member was marked as me.
 */
package com.lanvilio.common.data;

import android.text.TextUtils;

import com.lanvilio.common.YmsConferenceManager;

/**
 * The current call as CallManager keeps it. State: 1 connecting, 2 ring-back, 3 talking,
 * 4 finished, 5 incoming.
 */
public class CallSession {
    public int id;
    public boolean isIncoming;
    public boolean isVideoTalking;
    public boolean isAudioTalking;
    /**
     * Set by the caller; nothing in this class reads it.
     */
    public long establishTimeMills;
    public boolean hangupByMe;
    public String remoteDisplayName;
    public String remoteUserName;
    public int protocol;
    public boolean isDND;
    public boolean isEncrypt;
    public boolean isHold;
    public boolean isMute;
    public boolean isTalking;
    public int accountId;
    public int state;
    public boolean supportVideo;
    public boolean audioConfMute;
    /**
     * Replaced only by updateMeetingSession, and null both before the first refresh and after a
     * refresh that finds no conference.
     */
    private MeetingSession meetingInfo;

    public int getId() {
        return id;
    }

    /** Null for a call that is not a conference. */
    public MeetingSession getMeetingInfo() {
        return meetingInfo;
    }

    /** Reads the conference state anew (a new MeetingSession object, so an old one stays a snapshot). */
    public void updateMeetingSession() {
        // A failed member query sets this to null, so a call that stops being a conference also
        // stops being reported by isMeeting.
        meetingInfo = YmsConferenceManager.getInstance().getMeetingSession(id);
    }

    public boolean isMeeting() {
        return meetingInfo != null;
    }

    private MeetMember me() {
        // Null in two cases: the call is not a conference, or the snapshot has no member marked as
        // me. Every role check then returns false.
        return meetingInfo == null ? null : meetingInfo.me;
    }

    public boolean isLecture() {
        return me() != null && me().lecturer;
    }

    /** I am sending content (screen share) to the conference. */
    public boolean isDemonstrator() {
        return me() != null && me().shareSend;
    }

    public boolean isPresenter() {
        return me() != null && me().role == MeetMember.ROLE_PRESENTER;
    }

    public boolean isAttendee() {
        return me() != null && me().role == MeetMember.ROLE_ATTENDEE;
    }

    public boolean isCastviewer() {
        return me() != null && me().role == MeetMember.ROLE_CASTVIEWER;
    }

    public boolean isMeetingCreator() {
        return me() != null && me().role == MeetMember.ROLE_ORGANIZER;
    }

    /** The display name, or the number when there is none. */
    public String getFitDisplayName() {
        // An empty display name, "" as well as null, falls back to the user name, which may itself
        // be null.
        return TextUtils.isEmpty(remoteDisplayName) ? remoteUserName : remoteDisplayName;
    }
}
