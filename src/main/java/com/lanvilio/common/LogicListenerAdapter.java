/*
 * Turns call-engine callbacks into changes on the shared CallManager and into notifications for
 * its listeners. A typical handler logs the event and checks its call id against
 * cm.currentCallSession. It then updates fields on cm (mState, session data, the invite map, the
 * screen-share flag) and posts a CallManager.Function that postToMainThread applies to each
 * listener. Handlers copy the session into a final local before posting, because the finish and
 * failure handlers set currentCallSession to null right after posting. Many handlers catch and log
 * every exception, and are timed by PerformanceTrack start/end pairs around the work.
 */
package com.lanvilio.common;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.InviteItem;
import com.lanvilio.common.data.MeetingSession;
import com.lanvilio.utils.LogicUtils;
import com.lanvilio.utils.PerformanceTrack;

import ylLogic.JavaInterface;
import ylLogic.LogicInterface;
import ylLogic.TalkData;
import ylLogic.TalkLogicEvent;
import ylLogic.YMSConferenceAPI;

/**
 * Receives the ylLogic talk events, updates the CallManager state and forwards them to its listeners.
 */
public class LogicListenerAdapter implements TalkLogicEvent.CallEstablishEvent,
        TalkLogicEvent.CallFinishEvent,
        TalkLogicEvent.CallOutEvent,
        TalkLogicEvent.CallInEvent,
        TalkLogicEvent.ScreenShareEvent,
        TalkLogicEvent.VideoSizeEvent,
        TalkLogicEvent.CameraStateEvent,
        TalkLogicEvent.RemoteHoldChangedEvent,
        TalkLogicEvent.FarMuteEvent,
        TalkLogicEvent.CallDataChangedEvent,
        TalkLogicEvent.ConferenceEvent,
        TalkLogicEvent.AudioEvent,
        TalkLogicEvent.StreamPackLostEvent {

    /**
     * The manager whose fields every handler reads and writes directly; the adapter keeps no call
     * state of its own.
     */
    private CallManager cm;

    public LogicListenerAdapter(CallManager cm) {
        this.cm = cm;
    }

    /**
     * Moves the current call to state 3, copies the engine's TalkData into the session, refreshes
     * meeting info, starts statistics, and tells listeners the call is established.
     */
    @Override
    public void OnCallEstablish(final TalkData session) {
        try {
            PerformanceTrack.startTrack("OnCallEstablish");
            DebugLog.i("CallManager", "OnCallEstablish id " + session.m_iCallID + " name " + session.m_strRemoteDisplayName);
            // The IP recorded here is compared with the device IP when the call finishes, to
            // detect an address change during the call.
            cm.ipAddress = JavaInterface.getInstance().getIp();
            // The establish time is taken only for this call's id while the state is not yet 3. A
            // repeated establish event keeps the first timestamp, and another call's id leaves it.
            if (cm.currentCallSession.id == session.m_iCallID && cm.mState != 3) {
                cm.currentCallSession.establishTimeMills = System.currentTimeMillis();
            }
            // An establish event for a different call id stops here and leaves state untouched.
            // The establish-time step above has already run by this point.
            if (cm.currentCallSession != null && cm.currentCallSession.id != session.m_iCallID) {
                DebugLog.i("CallManager", "OnCallEstablish error :" + session.m_iCallID + " != " + cm.currentCallSession.id);
                return;
            }
            cm.mState = 3;
            // The old meeting info is read before convertCall and updateMeetingSession replace it,
            // so notifyMeetingInfoChanger can compare old with new.
            MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
            cm.convertCall(session, cm.currentCallSession,true);
            cm.currentCallSession.updateMeetingSession();
            // Conference-wide data is refreshed only when the established call is a meeting.
            if (cm.isMeeting()) {
                YmsConferenceManager.getInstance().updateConfGlobal();
            }
            cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
            // The cached signal level starts at the maximum for the new call, before the
            // statistics task begins updating it.
            cm.mCachedSignalLevel = CallManager.MAX_SIGNAL_LEVEL;
            cm.startCallStatisticUpdateTask();

            // Re-applies the stored volume to the call that has just been set up.
            cm.setVolumn(cm.volumn);
            // Copied into a final local so the callback delivers this session even if
            // currentCallSession is replaced or cleared before the main thread runs it.
            final CallSession lastSession = cm.currentCallSession;
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onCallEstablished(lastSession);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCallEstablish " + e.getLocalizedMessage());
        }
        // Reached after normal completion or a caught exception; the early return for a mismatched
        // id exits before this line.
        PerformanceTrack.endTrackWithWarning("OnCallEstablish");
    }

    /**
     * Ends the current call: it stops statistics and Bluetooth SCO, sets state 4, clears invites
     * and screen share, and takes the final call data. It notifies listeners, then drops the
     * session and per-call flags.
     */
    @Override
    public void OnCallFinish(final int iCallId, int iResult, final int iExCode, int iProtocal) {
        try {
            PerformanceTrack.startTrack("OnCallFinish");
            DebugLog.i("CallManager", "OnCallFinish callid: " + iCallId + " errorCode: " + iResult + " exCode:" + iExCode);
            // Ids below 1, and ids that do not match the current session, are logged and ignored.
            if (iCallId < 1 || cm.currentCallSession.id != iCallId) {
                DebugLog.e("CallManager", "OnCallFinish error curCallId " + cm.currentCallSession.id + " newCallId " + iCallId);
                return;
            }
            String ipAddress = JavaInterface.getInstance().getIp();
            // If the IP read now differs from the one stored at establish, listeners receive 201
            // instead of the engine's result, and the stored IP is cleared. For example, a call
            // set up on one IP and finished on another reports 201 whatever iResult was.
            if (!cm.ipAddress.equals(ipAddress)){
                iResult = 201;
                cm.ipAddress = "";
            }
            cm.stopCallStatisticUpdateTask();
            // SCO is switched off only when it is on, so a call without Bluetooth audio skips both
            // calls.
            if (cm.audioManager.isBluetoothScoOn()) {
                cm.audioManager.setBluetoothScoOn(false);
                cm.audioManager.stopBluetoothSco();
            }
            cm.mState = 4;
            cm.inviteItemMap.clear();
            cm.screenShare.set(false);
            // The final call data is fetched from the engine by id and copied into the session
            // before listeners see it.
            cm.convertCall(LogicInterface.getCallData(iCallId),cm.currentCallSession,true);
            final CallSession lastSession = cm.currentCallSession;
            // iResult may be reassigned above, so it is not effectively final and an anonymous
            // class cannot capture it; this copy can be captured.
            final int errorCode = iResult;
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onCallFinished(lastSession, errorCode, iExCode);
                }
            });

            // Cleared only after posting; the queued callback still holds lastSession, so
            // listeners see the finished session even though the manager has none.
            cm.currentCallSession = null;
            cm.muteByHim = false;
            cm.cacheCallParams = null;
            cm.setCallActivityForeground(false);


        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCallFinish " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnCallFinish");
    }

    /**
     * Does the same teardown as a finish, without the IP check, and also stores the result and
     * extra code on cm as the last error.
     */
    @Override
    public void OnCallFailed(final int iCallId, final int iResult, final int iExCode, int iProtocal) {
        try {
            PerformanceTrack.startTrack("OnCallFailed");
            DebugLog.i("CallManager", "OnCallFailed " + iResult + " exCode:" + iExCode + " protocal:" + iProtocal + " callid:" + iCallId);
            // A failure for any id other than the current session's is logged and ignored.
            if (cm.currentCallSession.id != iCallId) {
                DebugLog.e("CallManager", "currentCallSession.id != callId, this is bug");
                return;
            }
            cm.stopCallStatisticUpdateTask();
            if (cm.audioManager.isBluetoothScoOn()) {
                cm.audioManager.setBluetoothScoOn(false);
                cm.audioManager.stopBluetoothSco();
            }
            cm.mState = 4;
            // lastErrorCode and lastExtraCode keep the failure codes after the session is set to
            // null below.
            cm.lastErrorCode = iResult;
            cm.lastExtraCode = iExCode;
            cm.screenShare.set(false);
            cm.inviteItemMap.clear();
            cm.convertCall(LogicInterface.getCallData(iCallId),cm.currentCallSession,true);
            final CallSession lastSession = cm.currentCallSession;
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    // iResult is declared final, so the callback can capture it directly.
                    listener.onCallFailed(lastSession, iResult, iExCode);
                }
            });

            cm.currentCallSession = null;
            cm.muteByHim = false;
            cm.cacheCallParams = null;
            cm.setCallActivityForeground(false);

        } catch (Exception e) {

            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCallFailed " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnCallFailed");
    }

    /**
     * Sets state 1 and copies the engine's data into the existing current session, with no call-id
     * check.
     */
    @Override
    public void OnConnecting(TalkData session) {
        try {
            DebugLog.i("CallManager", "OnConnecting " + session.m_strRemoteDisplayName);
            cm.mState = 1;

            // This handler, OnRingBack and OnIncomingCall pass false as the third argument;
            // establish, finish and failure pass true.
            cm.convertCall(session,cm.currentCallSession,false);
            final CallSession lastSession = cm.currentCallSession;
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onConnecting(lastSession);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnConnecting " + e.getLocalizedMessage());

        }
    }

    /**
     * Sets state 2 for ring-back and copies the engine's data into the current session, with no
     * call-id check.
     */
    @Override
    public void OnRingBack(TalkData session) {
        try {
            DebugLog.i("CallManager", "OnRingBack " + session.m_strRemoteDisplayName);
            cm.mState = 2;

            cm.convertCall(session,cm.currentCallSession,false);

            final CallSession lastSession = cm.currentCallSession;
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onRingback(lastSession);
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnRingBack " + e.getLocalizedMessage());


        }
    }

    /**
     * Passes the remote hold flag to the manager's simulateHold, except for calls flagged
     * m_bApolloConf.
     */
    @Override
    public void OnRemoteHoldChanged(TalkData info) {
        try {
            PerformanceTrack.startTrack("OnRemoteHoldChanged");
            DebugLog.i("CallManager", "OnRemoteHoldChanged " + info.m_bHold);
            if (info.m_bApolloConf) {
                //会议，不这么处理
                return;
            }
            cm.simulateHold(info.m_bHold);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCameraStateChanged " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnRemoteHoldChanged");
    }

    /**
     * Only forwards the microphone mode to listeners; no manager state changes.
     */
    @Override
    public void OnAudioEchocancFailed(final int nMicMode) {
        DebugLog.i("CallManager", "OnAudioEchocancFailed " + nMicMode);
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.OnAudioEchocancFailed(nMicMode);
            }
        });
    }

    /**
     * cm.updateSession runs first. If the current session is null afterwards, no listener is told;
     * otherwise meeting info is refreshed, the change is reported, and listeners get the call id.
     */
    @Override
    public void OnCallDataChanged(final int callId) {
        DebugLog.i("CallManager", "OnCallDataChanged callid : " + callId + " threadid : " + Thread.currentThread().getId());
        PerformanceTrack.startTrack("OnCallDataChanged");
        cm.updateSession();
        if(cm.currentCallSession == null) {
            DebugLog.i("CallManager", "OnCallDataChanged currentCallSession is null ! ");
            // The startTrack above has no matching end on this path.
            return;
        }
        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                DebugLog.e("CallManager", listener.getClass().getSimpleName() + " - " + callId);
                listener.onCallDataChanged(callId);
            }
        });
        PerformanceTrack.endTrackWithWarning("OnCallDataChanged");

    }

    /**
     * Refuses a second call while the manager reports busy. Otherwise it starts a fresh incoming
     * session in state 5 and announces it.
     */
    @Override
    public void OnIncomingCall(TalkData session) {
        try {
            PerformanceTrack.startTrack("OnIncomingCall");
            DebugLog.i("CallManager", "OnIncomingCall displayCloudName:" + session.m_strRemoteDisplayName + " userName:" + session.m_strRemoteUserName + " id:" + session.m_iCallID);
            if (cm.isBusy()) {
                DebugLog.e("CallManager", "OnIncomingCall current busy!! from " + session.m_strRemoteDisplayName + " callid " + session.m_iCallID);
                // Only the new call id is refused; the current session and state are left as they
                // are.
                cm.refuseSecondIncomingCall(session.m_iCallID);
            } else {
                cm.mState = 5;
                // A new CallSession replaces the old one, and id and isIncoming are set before
                // convertCall fills the rest from the engine's data.
                cm.currentCallSession = new CallSession();
                cm.currentCallSession.id = session.m_iCallID;
                cm.currentCallSession.isIncoming = true;
                cm.convertCall(session,cm.currentCallSession,false);
                cm.currentCallSession.updateMeetingSession();
                final CallSession lastSession = cm.currentCallSession;
                cm.postToMainThread(new CallManager.Function() {
                    @Override
                    public void doSomething(CallManager.CallListener listener) {
                        listener.onIncomingCall(lastSession);
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnIncomingCall " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnIncomingCall");
    }

    /**
     * Hands the missed-call count to the call-log manager.
     */
    @Override
    public void OnMissCall(int iCount)
    {
        try {
            PerformanceTrack.startTrack("OnMissCall");
            DebugLog.i("CallManager", "OnMissCall " + iCount);
            CalllogManager.getInstance().simulateUnread(iCount);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnMissCall " + e.getLocalizedMessage());

        }
        PerformanceTrack.endTrackWithWarning("OnMissCall");
    }
    /**
     * Auto-answer events are received but cause no action.
     */
    @Override
    public void OnAutoAnswerCall(TalkData info) {

    }

    /**
     * Stores whether the camera is usable and tells camera listeners at once, on the calling
     * thread, not through postToMainThread.
     */
    @Override
    public void OnCameraStateChanged(int cameraState) {
        try {
            PerformanceTrack.startTrack("OnCameraStateChanged");
            DebugLog.i("CallManager", "OnCameraStateChanged " + cameraState);
            // state 0 means the camera is available
            cm.mCameraAvailable = (cameraState == CallManager.CAMERA_STATE_WORK);
            for (CallManager.CameraStateListener l : cm.cameraStateListeners) {
                l.onCameraStateChanged(cm.mCameraAvailable);
            }
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCameraStateChanged " + e.getLocalizedMessage());

        }
        PerformanceTrack.endTrackWithWarning("OnCameraStateChanged");
    }


    /**
     * Refreshes meeting info and forwards the call id. Unlike the other conference handlers, it
     * does not compare the call id and does not report a meeting-info change.
     */
    @Override
    public void OnConfDescriptUpdate(final int callId) {
        DebugLog.i("CallManager", "OnConfDescriptUpdate callid : " + callId + " threadid : " + Thread.currentThread().getId());
        if (cm.currentCallSession == null) {
            DebugLog.e("CallManager", "OnConfDescriptUpdate Session is null");
            return;
        }
        PerformanceTrack.startTrack("OnConfDescriptUpdate");
        cm.currentCallSession.updateMeetingSession();
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.OnConferenceDescriptUpdate(callId);
            }
        });
        PerformanceTrack.endTrackWithWarning("OnConfDescriptUpdate");
    }

    /**
     * When the old id matches the current session, the session takes the new id, so later events
     * compared against currentCallSession.id match newId. Then meeting info is refreshed and the
     * change reported.
     */
    @Override
    public void OnConfCallIDReplaced(final int newId, final int oldId) {
        DebugLog.i("CallManager", "OnConfCallIDReplaced " + oldId + " --> " + newId + " threadid : " + Thread.currentThread().getId());
        if (cm.currentCallSession == null || oldId != cm.currentCallSession.id) {
            DebugLog.e("CallManager", "OnConfCallIDReplaced Session is null");
            return;
        }
        cm.currentCallSession.id = newId;
        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onConferenceCallIDReplaced(newId, oldId);
            }
        });
    }

    /**
     * Listeners get the update before the null check on meeting info, so they are told even when
     * the refreshed meeting info is null. Only the change notification depends on that check.
     */
    @Override
    public void OnConfUserUpdate(final int callID, final int confUserUpdateResult) {
        DebugLog.i("CallManager", "OnConfUserUpdate threadid : " + Thread.currentThread().getId());
        DebugLog.i("CallManager", "OnConfUserUpdate confUserUpdateResult : " + confUserUpdateResult);
        if (cm.currentCallSession == null || callID != cm.currentCallSession.id) {
            DebugLog.e("CallManager", "OnConfUserUpdate Session is null");
            return;
        }
        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onConferenceUserUpdate(callID, confUserUpdateResult);
            }
        });
        if (cm.currentCallSession.getMeetingInfo() == null) {
            DebugLog.e("CallManager", "OnConfUserUpdate currentCallSession.meetingInfo is null");
            return;
        }
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
    }

    /**
     * Updates invite states after a member connects to or fails to join the conference. It holds
     * inviteMapLock across all lookups and posts; the early return inside releases the lock
     * through finally.
     */
    @Override
    public void OnConfUserConnected(final boolean confUserConnected) {
        DebugLog.i("CallManager", "OnConfUserConnected threadid : " + Thread.currentThread().getId());

        if (cm.currentCallSession == null) {
            DebugLog.e("CallManager", "OnConfUserConnected Session is null");
            return;
        }

        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
        cm.inviteMapLock.lock();
        try {
            if (cm.currentCallSession.getMeetingInfo() == null) {
                DebugLog.e("CallManager", "OnConfUserConnected CurrentCallSession.meetingInfo  is null!");
            }
            if (confUserConnected) {
                //有成员加入主会场
                String[] userList = YMSConferenceAPI.getPreviousJoinedMemberList(cm.currentCallSession.getId());
                for (int i = 0; i < userList.length; i++) {
                    final String joinedId = LogicUtils.filterInviteIpIllegalCharacter(userList[i]);
                    InviteItem item = cm.inviteItemMap.get(joinedId);
                    if (item == null) {
                        DebugLog.e("CallManager", "OnConfUserConnected not in inviteMap : " + joinedId);
                    } else {
                        // State 1 is set for each member in the joined list.
                        item.state = 1;
                    }
                    // One callback is posted for every listed member, whether or not the member
                    // was in the invite map.
                    cm.postToMainThread(new CallManager.Function() {
                        @Override
                        public void doSomething(CallManager.CallListener listener) {
                            listener.onConferenceUserConnected(confUserConnected, joinedId);
                        }
                    });
                }
            } else {
                //成员连接失败
                if (cm.currentCallSession.getMeetingInfo() == null || TextUtils.isEmpty(cm.currentCallSession.getMeetingInfo().lastJoinedUser)) {
                    DebugLog.e("CallManager", "OnConfUserConnected lastJoinedUser is null!");
                    return;
                }
                InviteItem item = cm.inviteItemMap.get(cm.currentCallSession.getMeetingInfo().lastJoinedUser);
                if (item == null) {
                    DebugLog.e("CallManager", "OnConfUserConnected not in inviteMap : " + cm.currentCallSession.getMeetingInfo().lastJoinedUser);
                } else {
                    // A failure never downgrades a member already in state 1. For example, an item
                    // at 1 stays 1, while an item in any other state becomes 2.
                    if (item.state != 1) {
                        item.state = 2;
                    }
                }
                // Read now: the call may finish and clear the session before a posted callback runs.
                final String lastJoinedUser = cm.currentCallSession.getMeetingInfo().lastJoinedUser;
                cm.postToMainThread(new CallManager.Function() {
                    @Override
                    public void doSomething(CallManager.CallListener listener) {
                        listener.onConferenceUserConnected(confUserConnected, lastJoinedUser);
                    }
                });
            }
        } finally {
            cm.inviteMapLock.unlock();
        }
    }

    /**
     * Marks the named member's invite as failed (state 2) under inviteMapLock, then forwards the
     * code and member after the lock is released.
     */
    @Override
    public void OnConfInviteUserFailed(final int confInviteFailedCode, final String confInviteMember) {
        DebugLog.i("CallManager", "OnConfInviteUserFailed threadid : " + Thread.currentThread().getId());

        if (cm.currentCallSession == null) {
            DebugLog.e("CallManager", "OnConfInviteUserFailed Session is null");
            return;
        }
        if (cm.currentCallSession == null) {
            return;
        }
        cm.inviteMapLock.lock();
        try {
            // The member string is used as the key exactly as received, without the filtering
            // applied on the connect path.
            InviteItem item = cm.inviteItemMap.get(confInviteMember);
            if (item == null) {
                DebugLog.e("CallManager", "OnConfInviteUserFailed not in inviteMap : " + confInviteMember);
            } else {
                item.state = 2;
            }
        } finally {
            cm.inviteMapLock.unlock();
        }

        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onConferenceInviteUserFailed(confInviteFailedCode, confInviteMember);
            }
        });

    }

    /**
     * When the call id matches, refreshes meeting info, reports the change, and forwards the mute
     * failure with its user id.
     */
    @Override
    public void OnConfAudioMuteFailed(final int callID, final boolean isMute, final int errorCode, final String userId) {
        DebugLog.i("CallManager", "OnConfAudioMuteFailed threadid : " + Thread.currentThread().getId());

        if (cm.currentCallSession == null || callID != cm.currentCallSession.id) {
            DebugLog.e("CallManager", "OnConfAudioMuteFailed Session is null");
            return;
        }
        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onConferenceAudioMuteFailed(callID, isMute, errorCode, userId);
            }
        });

    }

    /**
     * When the call id matches, refreshes meeting info, reports the change, and forwards both ids.
     */
    @Override
    public void OnConfCancelJoin(final int callID, final int cancelJoinCallId) {
        DebugLog.i("CallManager", "OnConfCancelJoin threadid : " + Thread.currentThread().getId());

        if (cm.currentCallSession == null || callID != cm.currentCallSession.id) {
            DebugLog.e("CallManager", "OnConfCancelJoin Session is null");
            return;
        }
        MeetingSession oldInfo = cm.currentCallSession.getMeetingInfo();
        cm.currentCallSession.updateMeetingSession();
        cm.notifyMeetingInfoChanger(cm.currentCallSession, oldInfo);
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onConferenceCancelJoin(callID, cancelJoinCallId);
            }
        });

    }

    /**
     * Forwards the call id and failure code to listeners without checking the current session.
     */
    @Override
    public void OnConfDeleteFailed(final int callId, final int failedCode, String value) {
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.OnConfDeleteFailed(callId, failedCode);
            }
        });

    }

    /**
     * Passes the far-end mute flag to the manager's simulateMuteByHim.
     */
    @Override
    public void OnFarMuteChanged(final TalkData info) {
        try {
            PerformanceTrack.startTrack("OnFarMuteChanged");
            DebugLog.i("CallManager", "OnFarMuteChanged " + info.m_bFarMute);
            cm.simulateMuteByHim(info.m_bFarMute);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnCameraStateChanged " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnFarMuteChanged");
    }


    /**
     * Sets the shared screen-share flag and posts a callback.
     */
    @Override
    public void OnScreenShareReceived(int nCode) {
        try {
            PerformanceTrack.startTrack("OnScreenShareReceived");
            DebugLog.i("CallManager", "OnScreenShareReceived " + nCode);
            cm.screenShare.set(true);
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    // The flag is read when the callback runs, not when it is posted, so a stop
                    // arriving in between makes listeners receive false.
                    listener.onScreenShare(cm.screenShare.get());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnScreenShareReceived " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnScreenShareReceived");
    }

    /**
     * Clears the screen-share flag; listeners read it when the callback runs.
     */
    @Override
    public void OnScreenShareStop(int nCode) {
        try {
            PerformanceTrack.startTrack("OnScreenShareStop");
            DebugLog.i("CallManager", "OnScreenShareStop " + nCode);
            cm.screenShare.set(false);
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onScreenShare(cm.screenShare.get());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();

            DebugLog.e("CallManager", "exception:OnScreenShareStop " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnScreenShareStop");
    }

    /**
     * Tells listeners of a screen-share reset without changing the screen-share flag.
     */
    @Override
    public void OnScreenShareReset(int nCode) {
        try {
            PerformanceTrack.startTrack("OnScreenShareReset");
            DebugLog.i("CallManager", "OnScreenShareReset " + nCode);
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onScreenShareReset();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnScreenShareReset " + e.getLocalizedMessage());

        }
        PerformanceTrack.endTrackWithWarning("OnScreenShareReset");
    }

    /**
     * Reports the stream loss to listeners, then schedules a hang-up 5000 ms later.
     */
    @Override
    public void OnStreamPackLost() {
        DebugLog.i("CallManager", "OnStreamPackLost");
        cm.postToMainThread(new CallManager.Function() {
            @Override
            public void doSomething(CallManager.CallListener listener) {
                listener.onStreamPackLost();

            }
        });

        // hang up the call a few seconds after the stream loss was reported
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                cm.hangUp();
            }
        }, 5000L);
    }

    /**
     * Reports a share stream to listeners, and updates the cached video ratio for the type when it
     * has really changed.
     */
    @Override
    public void OnVideoSizeChanged(final int callId, final int videoType, final double videoRatio) {
        try {

            PerformanceTrack.startTrack("OnVideoSizeChanged");
            DebugLog.i("CallManager", "OnVideoSizeChanged" + " type:" + videoType + " ratio:" + videoRatio);
            // The share notice is posted before the ratio check, so it is sent even when the ratio
            // is unchanged or zero.
            if (videoType == CallManager.TYPE_SHARE) {
                cm.postToMainThread(new CallManager.Function() {
                    @Override
                    public void doSomething(CallManager.CallListener listener) {
                        listener.onScreenShareEstablish();
                    }
                });
            }
            // Changes under 0.0001 and ratios under 0.0001 are ignored. For example, a cached
            // 1.7778 and a new 1.77785 differ by 0.00005 and are skipped; a ratio of 0 is skipped
            // too.
            if (Math.abs(cm.getVideoRatio(videoType) - videoRatio) < 0.0001 || videoRatio < 0.0001) {
                DebugLog.i("CallManager", "videoSize not changed");
                return;
            }
            // The cache stores floats, so the double ratio is narrowed before it is stored.
            cm.videoRatioCache.put(videoType, (float) videoRatio);
            cm.postToMainThread(new CallManager.Function() {
                @Override
                public void doSomething(CallManager.CallListener listener) {
                    listener.onVideoSizeChanged(videoType, videoRatio);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.e("CallManager", "exception:OnVideoSizeChanged " + e.getLocalizedMessage());
        }
        PerformanceTrack.endTrackWithWarning("OnVideoSizeChanged");

    }

    /**
     * Only tells the call-log manager that its data changed.
     */
    @Override
    public void OnCallLogCloudName()
    {
        CalllogManager.getInstance().notifyCalllogChanged();
    }

}
