/*
 * Wraps the engine's conference calls: creating or joining a conference, and building member
 * snapshots for CallSession.updateMeetingSession. updateConfGlobal reads the current session's
 * conference number and subject and keeps them with that call id. getMeetingSession copies them
 * into a snapshot only for that same call id, so updateConfGlobal must run first for a snapshot to
 * carry them. Both methods are synchronized on the instance so the three stored fields are read
 * together.
 */
package com.lanvilio.common;

import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.MeetMember;
import com.lanvilio.common.data.MeetingSession;
import com.lanvilio.vcm.logic.response.GetMemberInfoListResponse;
import com.lanvilio.vcm.logic.util.LogicManager;

import ylLogic.YMSConferenceAPI;

/**
 * Creates and joins conferences and reads their state for CallSession.updateMeetingSession.
 */
public class YmsConferenceManager {
    private static final String TAG = "YmsConferenceManager";
    private static YmsConferenceManager sInstance;
    /**
     * 0 until updateConfGlobal first finds a session.
     */
    private int mGlobalCallId;
    private String mConfNumber;
    private String mSubject;

    public static synchronized YmsConferenceManager getInstance() {
        if (sInstance == null) {
            sInstance = new YmsConferenceManager();
        }
        return sInstance;
    }

    /** The conference's call id, or 0 or less on failure. */
    public int createConference(String[] numbers, boolean isVideo) {
        DebugLog.i(TAG, "createConference members " + numbers.length + " video " + isVideo);
        return YMSConferenceAPI.createConference(numbers, isVideo);
    }

    public int joinConfByConfID(String confId, String password, String nickName, String server, boolean openCamera,
                                boolean openMic, String serverType) {
        DebugLog.i(TAG, "joinConfByConfID " + confId);
        return YMSConferenceAPI.joinConfByConfID(confId, password, nickName, server, openCamera, openMic, serverType);
    }

    /** Reads the current conference's number and subject into its meeting info. */
    public synchronized void updateConfGlobal() {
        CallSession session = CallManager.getInstance().getCacheSession();
        if (session == null) {
            return;
        }
        mGlobalCallId = session.getId();
        mConfNumber = YMSConferenceAPI.getConfNumber(mGlobalCallId);
        mSubject = YMSConferenceAPI.getConfSubject(mGlobalCallId);
        // Non-conference sessions have no meeting info; the values are still stored here for later
        // snapshots.
        if (session.getMeetingInfo() != null) {
            session.getMeetingInfo().confNumber = mConfNumber;
            session.getMeetingInfo().subject = mSubject;
        }
    }

    /** A new snapshot of the conference on this call, or null when the call is not a conference. */
    public synchronized MeetingSession getMeetingSession(int callId) {
        GetMemberInfoListResponse rsp = LogicManager.getMemberInfoList(callId);
        // A failed member query means the call is not a conference, so the caller's meeting info
        // becomes null.
        if (!ModelUtil.isSuccess(rsp)) {
            return null;
        }
        MeetingSession meeting = new MeetingSession();
        for (GetMemberInfoListResponse.Body.MemberInfoList item : rsp.getBody().getMemberInfoList()) {
            MeetMember member = ModelUtil.convertMeetingMember(item);
            // Entries the converter cannot map are skipped and not counted.
            if (member == null) {
                continue;
            }
            meeting.members.add(member);
            if (member.dataMe) {
                // If more than one entry is marked as me, the last one wins.
                meeting.me = member;
            }
        }
        meeting.lastJoinedUser = YMSConferenceAPI.getLastJoinedUser(callId);
        // Only the call last read by updateConfGlobal gets number and subject; any other call's
        // snapshot leaves them unset.
        if (callId == mGlobalCallId) {
            meeting.confNumber = mConfNumber;
            meeting.subject = mSubject;
        }
        return meeting;
    }
}
