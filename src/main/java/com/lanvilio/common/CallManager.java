/*
 * Wraps the native call and conference layers (LogicInterface, YMSConferenceAPI, LogicManager,
 * YmsConferenceManager) behind one lazily created singleton that the app uses to place, answer,
 * refuse and hang up calls and to drive camera, audio and video views. The constructor registers
 * the same LogicListenerAdapter with TalkListenerManager for thirteen event kinds, and listener
 * callbacks raised here go through postToMainThread, which posts to a per-listener Handler when
 * one was given. currentCallSession is the shared state: call() creates it for outgoing calls,
 * isBusy() and most control methods check it, and updateSession() refreshes it in place from
 * native TalkData via convertCall. A background CallStatisticUpdateTask polls call statistics
 * every 2.5 seconds, caching the latest sample and signal level for getters and statistics
 * listeners. Conference invitations are tracked by number in inviteItemMap to report progress.
 */
package com.lanvilio.common;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.SurfaceView;

import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.CallStatistic;
import com.lanvilio.common.data.Contact;
import com.lanvilio.common.data.InviteItem;
import com.lanvilio.common.data.MeetingSession;
import com.lanvilio.common.data.SessionUpdateInfo;
import com.lanvilio.utils.PerformanceTrack;
import com.lanvilio.vcm.logic.response.JoinInConferenceResponse;
import com.lanvilio.vcm.logic.util.LogicManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import ylLogic.AudioFraming;
import ylLogic.AudioFramingListner;
import ylLogic.ConfUserData;
import ylLogic.LogicInterface;
import ylLogic.TalkData;
import ylLogic.TalkListenerManager;
import ylLogic.TalkStatistics;
import ylLogic.YMSConferenceAPI;
import ylLogic.cameraDevice;

/**
 * 封装YMSLogic接口，与逻辑层交互所有接口
 * 通过CallListener接口回调
 */
public class CallManager {
    public static final String TAG = "CallManager";

    /**
     * Fallback width-to-height ratio, about 1.778, returned by getVideoRatio for any type with no
     * cached entry.
     */
    static final float DEFAULT_VIDEO_RATIO = 16 / 9f;

    public static final int AUDIO_MODE_NONE = 0X00;
    public static final int AUDIO_MODE_HANDSFREE = 0X01;
    public static final int AUDIO_MODE_HANDSET = 0X02;
    public static final int AUDIO_MODE_HEADSET = 0X03;
    public static final int AUDIO_MODE_BLUETOOTH_HEADSET = 0X04;

    /**
     * Camera ids used by switchCamera; they also equal the m_iType values it looks for in the
     * native camera list, 0 for back and 1 for front.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;

    /**
     * Native camera state codes; getCameraMuteState compares LogicInterface.getCameraState() only
     * against CAMERA_STATE_MUTE.
     */
    public static final int CAMERA_STATE_WORK = 0;
    public static final int CAMERA_STATE_CLOSE = 1;
    public static final int CAMERA_STATE_MUTE = 2;
    public static final int CAMERA_STATE_NOT_EXIST = 3;
    public static final int CAMERA_STATE_OPEN_FAILED = 4;

    /**
     * Highest signal level; also the starting value of mCachedSignalLevel before any statistics
     * sample is cached.
     */
    public static final int MAX_SIGNAL_LEVEL = 4;

    /**
     * Layout types passed to LogicInterface.setLayout by the three view setters; TYPE_NONE is
     * passed by none of them. The values 1, 2 and 4 are distinct bits.
     */
    public static final int TYPE_NONE = 0;
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_REMOTE = 2;
    public static final int TYPE_SHARE = 4;

    /**
     * Created on the first getInstance() call and never cleared by this class.
     */
    private static CallManager sInstance;

    /**
     * Call listeners in registration order; the copy-on-write list lets postToMainThread and
     * simulateHold iterate while listeners register or unregister from inside callbacks.
     */
    List<CallListener> lsnrs = new CopyOnWriteArrayList<CallManager.CallListener>();
    /**
     * Optional Handler per listener; when present, postToMainThread posts the callback to it
     * instead of invoking it on the calling thread. Written only by the two-argument
     * registerCallListener and cleared by unregisterCallListener.
     */
    Map<CallListener, Handler> handlerMap = new HashMap<>();

    /**
     * Read by hasScreenShare and compared-and-set by simulateScreenShare, which notifies only when
     * the value actually changes.
     */
    AtomicBoolean screenShare = new AtomicBoolean(false);

    /**
     * Last camera successfully selected by switchCamera(int) on a multi-camera device; the
     * no-argument switchCamera toggles from it.
     */
    int currentCameraId = CAMERA_FACING_FRONT;

    /**
     * Remote hold and far-end mute flags; the simulate methods change them and notify listeners
     * only on an actual change.
     */
    boolean holdByHim;
    boolean muteByHim;

    /**
     * Raw call state code; isOutgoing, isTalking and isIncoming compare it against fixed values.
     */
    int mState;

    /**
     * The single active call; non-null means busy, so call() refuses to start another while it is
     * set. Only updateSession and hangUp touch it under the manager's lock.
     */
    CallSession currentCallSession;
    /**
     * Last parameters passed to call(), stored even when the call is then rejected because a
     * session already exists.
     */
    CallParams cacheCallParams;

    /**
     * Per-type video aspect ratio; getVideoRatio falls back to DEFAULT_VIDEO_RATIO for types with
     * no entry.
     */
    SparseArray<Float> videoRatioCache = new SparseArray<Float>();

    /**
     * Notified through onCompleteLocalVideoEnable after each setLocalVideoEnabled run finishes.
     */
    List<CameraStateListener> cameraStateListeners = new CopyOnWriteArrayList<CallManager.CameraStateListener>();
    /**
     * Reported by isCameraAvailable; starts false.
     */
    boolean mCameraAvailable = false;

    /**
     * Statistics listeners, each called on the polling thread for every cached sample.
     */
    List<CallStatisticUpdateListener> callStatisticLsnrs = new CopyOnWriteArrayList<CallManager.CallStatisticUpdateListener>();
    /**
     * Non-null while a polling thread is running; start and stop are synchronized, so at most one
     * task exists at a time.
     */
    CallStatisticUpdateTask mCallStatisticUpdateTask;
    /**
     * Latest kept statistics sample, written only by the polling thread; keeps its last value
     * after polling stops.
     */
    private CallStatistic mCacheCallStatistic;
    /**
     * Signal level of the last kept sample; starts at MAX_SIGNAL_LEVEL until the first sample is
     * kept.
     */
    int mCachedSignalLevel = MAX_SIGNAL_LEVEL;

    /**
     * Stream whose system volume setVolumn pins at its maximum.
     */
    private int mStreamType = AudioManager.STREAM_VOICE_CALL;
    AudioManager audioManager;
    public AtomicBoolean isCameraLastMute = new AtomicBoolean(false);

    private LogicListenerAdapter mLogicListnerAdapter;

    public String ipAddress = "";
    /**
     * Guards the writes to inviteItemMap in inviteContact and clearInviteRequestInfo.
     */
    ReentrantLock inviteMapLock = new ReentrantLock();
    /**
     * One invitation per invited number; InviteItem.state 0 is treated as pending and 1 as done by
     * the progress methods.
     */
    HashMap<String, InviteItem> inviteItemMap = new HashMap<String, InviteItem>();

    /**
     * Each screen reports its own visibility; the app counts as foreground while any of the three
     * flags is true.
     */
    private boolean mCallActivityForeground;
    private boolean mMainActivityForeground;
    private boolean mTalkStatisticsActivityForeground;

    /**
     * SharedPreferences key that keeps the 0–100 volume across restarts.
     */
    static final String KEY_VOLUMN = "KEY_VOLUMN";
    /**
     * Current volume on a 0–100 scale, loaded from preferences with a default of 50 and clamped by
     * setVolumn.
     */
    int volumn;

    /**
     * Exposed through getLastErrorCode and getLastExtraCode.
     */
    int lastErrorCode;
    int lastExtraCode;

    /**
     * Private so getInstance() is the only way to obtain the manager. The saved volume is loaded
     * here, before any setAudioMode call re-applies it.
     */
    private CallManager() {
        audioManager = (AudioManager) AppWrapper.getApp().getSystemService(Context.AUDIO_SERVICE);
        volumn = getVolumnPreference();
        mLogicListnerAdapter = new LogicListenerAdapter(this);
        TalkListenerManager.setCallEstablish(mLogicListnerAdapter);
        TalkListenerManager.setCallFinish(mLogicListnerAdapter);
        TalkListenerManager.setCallOutEventListener(mLogicListnerAdapter);
        TalkListenerManager.setIncomingCallListener(mLogicListnerAdapter);
        TalkListenerManager.setScreenShareEventListener(mLogicListnerAdapter);
        TalkListenerManager.setVideoSizeEventListener(mLogicListnerAdapter);
        TalkListenerManager.setCameraStateListener(mLogicListnerAdapter);
        TalkListenerManager.setRemoteHoldChangeListener(mLogicListnerAdapter);
        TalkListenerManager.setFarMuteListener(mLogicListnerAdapter);
        TalkListenerManager.setCallDataChangedListener(mLogicListnerAdapter);
        TalkListenerManager.setConfCallIDReplacedListener(mLogicListnerAdapter);//大会议时替换callid信息
        TalkListenerManager.setAudioListener(mLogicListnerAdapter);
        TalkListenerManager.setStreamPackLostEventListener(mLogicListnerAdapter);
    }

    /**
     * Synchronized lazy creation, so concurrent first calls still build one instance and register
     * the native listeners once.
     */
    public synchronized static CallManager getInstance() {
        if (sInstance == null) {
            sInstance = new CallManager();
        }
        return sInstance;
    }

    /**
     * Hands the listener straight to the AudioFraming singleton; CallManager keeps no reference to
     * it.
     */
    public void registerAudioListener(AudioFramingListner lsnr) {
        AudioFraming.getInstance().setLsnr(lsnr);
    }

    /**
     * The default of 50 applies until setVolumn has saved a value.
     */
    private int getVolumnPreference() {
        return PreferenceManager.getDefaultSharedPreferences(
                AppWrapper.getApp()
        ).getInt(KEY_VOLUMN, 50);
    }

    /**
     * apply() writes in the background, so setVolumn does not wait on storage.
     */
    private void setVolumnPreference(int volume) {
        PreferenceManager.getDefaultSharedPreferences(
                AppWrapper.getApp()).edit().putInt(KEY_VOLUMN, volume).apply();
    }

    public int getState() {
        return mState;
    }

    /**
     * True from the moment currentCallSession is set until it is cleared; a call() attempt that
     * returns a failure id leaves it unset.
     */
    public boolean isBusy() {
        return currentCallSession != null;
    }

    /**
     * Reports invitation progress as done/total, counting entries whose state is 1; for example
     * three invites with states 1, 0, 1 give "2/3". Returns null when nothing has been invited.
     */
    public String getInviteRequstInfo() {
        if (inviteItemMap.size() == 0)
            return null;

        Iterator<Map.Entry<String, InviteItem>> iterator = inviteItemMap.entrySet().iterator();
        int doneCount = 0;
        while (iterator.hasNext()) {
            Map.Entry<String, InviteItem> next = iterator.next();
            if (next.getValue().state == 1) {
                doneCount++;
            }
        }
        return doneCount + "/" + inviteItemMap.size();
    }

    /**
     * True only when at least one invitation exists and none is still at state 0; an empty map
     * gives false, so having no invites is not reported as finished. Any state other than 0 counts
     * as finished here, while getInviteRequstInfo counts only state 1 as done: states 1 and 2 give
     * over = true but "1/2".
     */
    public boolean isInviteRequestOver() {
        Iterator<Map.Entry<String, InviteItem>> iterator = inviteItemMap.entrySet().iterator();
        boolean over = true;
        if (inviteItemMap.size() > 0) {
            while (iterator.hasNext()) {
                Map.Entry<String, InviteItem> next = iterator.next();
                if (next.getValue().state == 0) {
                    over = false;
                    break;
                }
            }
        } else {
            over = false;
        }

        return over;
    }

    /**
     * The lock keeps clearing from interleaving with inviteContact adding items.
     */
    public void clearInviteRequestInfo() {
        inviteMapLock.lock();
        try {
            inviteItemMap.clear();
        } finally {
            inviteMapLock.unlock();
        }
    }

    /**
     * The contains-check inside the synchronized method adds a listener at most once.
     */
    public synchronized void registerCallStatisticListener(CallStatisticUpdateListener lsnr) {
        if (!callStatisticLsnrs.contains(lsnr)) {
            callStatisticLsnrs.add(lsnr);
        }
        DebugLog.i(TAG, "registerCallStatisticListener size " + callStatisticLsnrs.size());
    }

    public synchronized void unregisterCallStatisticListener(CallStatisticUpdateListener lsnr) {
        callStatisticLsnrs.remove(lsnr);
        DebugLog.i(TAG, "unregisterCallStatisticListener");
    }

    /**
     * A second call while a task is running does nothing.
     */
    synchronized void startCallStatisticUpdateTask() {
        if (mCallStatisticUpdateTask == null) {
            mCallStatisticUpdateTask = new CallStatisticUpdateTask();
            mCallStatisticUpdateTask.start();
        }
    }

    /**
     * Signals the thread and drops the reference at once; the thread may still finish its current
     * sample after this returns, and a later start creates a fresh task.
     */
    synchronized void stopCallStatisticUpdateTask() {
        if (mCallStatisticUpdateTask != null) {
            mCallStatisticUpdateTask.stop();
            mCallStatisticUpdateTask = null;
        }
    }

    public int getVolumn() {
        return volumn;
    }

    /**
     * Clamps to 0–100, saves the value, pins the system stream at its maximum and then applies the
     * clamped level through the logic layer; for example 130 becomes 100 and −5 becomes 0.
     */
    public void setVolumn(int volumn) {
        DebugLog.i(TAG, "setVolumn " + volumn);
        PerformanceTrack.startTrack("setVolumn");
        if (volumn < 0) {
            volumn = 0;
        }
        if (volumn > 100) {
            volumn = 100;
        }
        this.volumn = volumn;
        setVolumnPreference(volumn);
        // The stream volume is set to its maximum whatever level was requested, leaving the 0–100
        // level to LogicInterface.setVolumn. Flag 0 shows no system volume UI.
        audioManager.setStreamVolume(mStreamType, audioManager.getStreamMaxVolume(mStreamType), 0);
        LogicInterface.setVolumn(volumn);
        PerformanceTrack.endTrackWithWarning("setVolumn");
    }

    /**
     * Runs on the polling thread. Refreshes the session first so the current call id is used;
     * returns null when there is no session or the native layer has no statistics, which the
     * polling loop logs and skips.
     */
    private CallStatistic getCallStatistic() {
        PerformanceTrack.startTrack("getCallStatistic");
        CallSession session = updateSession();
        if (session == null) {
            PerformanceTrack.endTrackWithWarning("getCallStatistic");
            return null;
        }
        TalkStatistics talkStatistics = LogicInterface.getCallStatistics(session.id);
        if (talkStatistics == null) {
            PerformanceTrack.endTrackWithWarning("getCallStatistic");
            return null;
        }
        CallStatistic statistic = new CallStatistic();
        statistic.convertCallStatistic(talkStatistics);
        PerformanceTrack.endTrackWithWarning("getCallStatistic");
        return statistic;
    }

    /**
     * For example, a type never stored returns 16/9, about 1.778.
     */
    public float getVideoRatio(int type) {
        return videoRatioCache.get(type, DEFAULT_VIDEO_RATIO);
    }

    public int getCachedSignalLevel() {
        return mCachedSignalLevel;
    }

    /**
     * Null until the polling thread keeps its first sample.
     */
    public CallStatistic getCachedCallStatistic() {
        return mCacheCallStatistic;
    }

    public CallSession getCacheSession() {
        return currentCallSession;
    }

    public CallParams getCacheParams() {
        return cacheCallParams;
    }

    /**
     * Synchronized so the polling thread and UI callers do not convert into the same session at
     * once. Refreshes currentCallSession in place, audio/video flags included; if the native layer
     * returns no data the unchanged session is returned, and null only when there is no session.
     */
    public synchronized CallSession updateSession() {
        if (currentCallSession == null) {
            DebugLog.e(TAG, "currentSession is null!");
            return null;
        }
        PerformanceTrack.startTrack("updateSession");

        TalkData nativeData = LogicInterface.getCallData(currentCallSession.id);
        if (nativeData != null) {
            convertCall(nativeData, currentCallSession, true);
        } else {
            DebugLog.e(TAG, "updateSession nativeData is null!");
        }
        PerformanceTrack.endTrackWithWarning("updateSession");
        return currentCallSession;
    }

    /**
     * Looks up any call id, not only the current one, but still returns null when there is no
     * current session. When the native data is missing the result is an empty SessionUpdateInfo
     * with null name and number.
     */
    public SessionUpdateInfo getUpdateInfo(int callId) {
        if (currentCallSession == null) {
            return null;
        }
        SessionUpdateInfo info = new SessionUpdateInfo();

        PerformanceTrack.startTrack("getUpdateInfo");
        TalkData talkData = LogicInterface.getCallData(callId);
        PerformanceTrack.endTrack("getUpdateInfo");

        if (talkData != null) {
            info.name = talkData.m_strRemoteDisplayName;
            info.number = talkData.m_strRemoteUserName;
        }

        return info;
    }

    public int getLastErrorCode() {
        return lastErrorCode;
    }

    public int getLastExtraCode() {
        return lastExtraCode;
    }

    /**
     * Starts an outgoing call and returns its native id, creating currentCallSession only on
     * success. Returns 0 for null params or when already busy. Call types 3, 4 and 5 go to
     * conference creation, meeting join and join-by-conference-id; every other type is a direct
     * call or a redial. Meeting join reports failure as -1.
     */
    public int call(CallParams params) {
        if (params == null) {
            return 0;
        }
        DebugLog.e(TAG, "makecall :" + params.getLog());
        // Cached before the busy check, so getCacheParams reflects the latest attempt even when it
        // is rejected.
        cacheCallParams = params;

        if (isBusy()) {
            DebugLog.e(TAG, "call while busy");
            return 0;
        }

        // Conference creation: member serial numbers become both the dial list and the invitation
        // entries, so progress tracking starts with one InviteItem per member.
        if (params.getCallType() == 3) {

            List<InviteItem> inviteItems = new ArrayList<InviteItem>();
            String[] nums = null;
            // A null member list still creates a conference, with an empty number array and no
            // invitations.
            if (params.getMemberList() == null) {
                nums = new String[0];
            } else {
                nums = new String[params.getMemberList().size()];
                for (int i = 0; i < params.getMemberList().size(); i++) {
                    Contact ct = params.getMemberList().get(i);
                    nums[i] = ct.getSerialNumber();
                    InviteItem inviteItem = new InviteItem();
                    inviteItem.number = ct.getSerialNumber();
                    inviteItems.add(inviteItem);
                }
            }

            int confId = YmsConferenceManager.getInstance().createConference(nums, params.isVideoCall());
            if (confId > 0) {
                currentCallSession = new CallSession();
                currentCallSession.isIncoming = false;
                currentCallSession.id = confId;
                currentCallSession.isVideoTalking = params.isVideoCall();
                currentCallSession.isAudioTalking = !params.isVideoCall();
                // Invitations are recorded only for a positive conference id; a failed creation
                // leaves inviteItemMap untouched.
                inviteContact(inviteItems);
            }
            return confId;
        } else if (params.getCallType() == 4) {
            JoinInConferenceResponse response = LogicManager.joinInMeeting(
                    params.getNumber(), params.getMeetingId(), params.getUri(), params.getSubject(),
                    params.isVideoCall(), new ArrayList<String>());
            if (response == null || response.getResult() == null || !"resultType::SUCCESS".equals(response.getResult().getType())) {
                return -1;
            }
            // Unlike the other branches, any id from a successful response creates the session,
            // even a non-positive one.
            int id = response.getBody().getICallId();
            currentCallSession = new CallSession();
            currentCallSession.isIncoming = false;
            currentCallSession.id = id;
            currentCallSession.isVideoTalking = params.isVideoCall();
            currentCallSession.isAudioTalking = !params.isVideoCall();
            return id;
        } else if (params.getCallType() == 5) {
            int conferenceCallID = YmsConferenceManager.getInstance().joinConfByConfID(params.getNumber(),
                    params.getPassword(), params.getNickName(), params.getServer(), params.isOpenCamera(),
                    params.isOpenMic(), params.getServerType());
            if (conferenceCallID > 0) {
                currentCallSession = new CallSession();
                currentCallSession.isIncoming = false;
                currentCallSession.id = conferenceCallID;
            }
            return conferenceCallID;
        }

        PerformanceTrack.startTrack("makeCall");
        int id = 0;
        // Fresh calls use the call type and number; recalls choose between generic redial, H.323
        // redial and SIP redial.
        if (!params.isRecall()) {
            id = LogicInterface.makeCall(params.getCallType(), params.isVideoCall(), params.getNumber());
        } else {
            // Calls originally placed by this device use the generic redial; others are redialled
            // by protocol.
            if (params.isMakeByMe()) {
                id = LogicInterface.redial(params.isVideoCall(), params.getNumber());
            } else {
                // Protocol 1 redials over H.323 with the stored server, protocol 2 over SIP with
                // the account id; any other protocol logs an error and returns 0 without creating
                // a session.
                if (params.getProtocol() == 1) {
                    // The missing server is filled in on params itself, so the cached CallParams
                    // also holds "" afterwards.
                    if (params.getServer() == null) {
                        params.setServer("");
                    }
                    id = LogicInterface.h323Redial(params.isVideoCall(), params.getNumber(), params.getServer());
                } else  if (params.getProtocol() == 2) {
                    id = LogicInterface.sipRedial(params.isVideoCall(), params.getAccountId(), params.getNumber());
                }else{
                    DebugLog.e(TAG, "CallParams Error :" + params.getLog());
                    return 0;
                }
            }
        }
        PerformanceTrack.endTrackWithWarning("makeCall");
        // Only a positive id counts as success; for example an id of 0 from the native layer
        // leaves the manager idle and is returned as is.
        if (id > 0) {
            currentCallSession = new CallSession();
            currentCallSession.isIncoming = false;
            currentCallSession.id = id;
            currentCallSession.isVideoTalking = params.isVideoCall();
            currentCallSession.isAudioTalking = !params.isVideoCall();
        }
        return id;
    }

    /**
     * Each view setter registers its SurfaceView with the native layer under a layout type and the
     * view's Android id; a null view throws NullPointerException at the log line.
     */
    public void setLocalVideoView(SurfaceView localVideo) {
        DebugLog.i(TAG, "setLocalVideoView " + localVideo.getId() + " " + localVideo);
        PerformanceTrack.startTrack("setLocalVideoView");
        LogicInterface.setLayout(TYPE_LOCAL, localVideo.getId(), localVideo);
        PerformanceTrack.endTrackWithWarning("setLocalVideoView");
    }

    public void setRemoteVideoView(SurfaceView remoteVideo) {
        DebugLog.i(TAG, "setRemoteVideoView " + remoteVideo.getId() + " " + remoteVideo);
        PerformanceTrack.startTrack("setRemoteVideoView");
        LogicInterface.setLayout(TYPE_REMOTE, remoteVideo.getId(), remoteVideo);
        PerformanceTrack.endTrackWithWarning("setRemoteVideoView");
    }

    public void setScreenShareView(SurfaceView remoteShare) {
        DebugLog.i(TAG, "setScreenShareView " + remoteShare.getId() + " " + remoteShare);
        PerformanceTrack.startTrack("setScreenShareView");
        LogicInterface.setLayout(TYPE_SHARE, remoteShare.getId(), remoteShare);
        PerformanceTrack.endTrackWithWarning("setScreenShareView");
    }

    /**
     * Runs the native mute or unmute on an AsyncTask background thread, then reports the result to
     * camera listeners. Enabling also re-applies the automatic capture orientation. The result is
     * false only when there is no session.
     */
    public void setLocalVideoEnabled(final boolean enabled) {
        AsyncTask<Object, Object, Boolean> task = new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object[] params) {
                // The session is refreshed from native data so the current call id is the one
                // muted or unmuted.
                CallSession session = updateSession();
                if (session == null) {
                    DebugLog.e(TAG, "setLocalVideoEnabled session null!");
                    return false;
                }
                DebugLog.i(TAG, "setLocalVideoEnabled " + enabled + " id:" + session.getId());
                PerformanceTrack.startTrack("setLocalVideoEnabled");
                if (enabled) {
                    LogicInterface.unMuteVideo(session.getId());
                    LogicInterface.UpdateCapturedOrientationAuto();
                } else {
                    LogicInterface.muteVideo(session.getId());
                }
                PerformanceTrack.endTrackWithWarning("setLocalVideoEnabled");
                return true;
            }

            // AsyncTask delivers onPostExecute on the main thread, so camera listeners are called
            // there even though the work ran in the background.
            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                for (CameraStateListener lsnr : cameraStateListeners) {
                    lsnr.onCompleteLocalVideoEnable(result);
                }
            }
        };
        task.execute();
    }

    /**
     * Synchronous variant: acts at once on the calling thread with a fixed id of 0 rather than the
     * session id, and notifies no camera listeners.
     */
    public void setLocalVideoEnabled2(boolean enabled) {
        DebugLog.i(TAG, "setLocalVideoEnabled2 " + enabled);
        PerformanceTrack.startTrack("setLocalVideoEnabled2");
        if (enabled) {
            LogicInterface.unMuteVideo(0);
            LogicInterface.UpdateCapturedOrientationAuto();
        } else {
            LogicInterface.muteVideo(0);
        }
        PerformanceTrack.endTrackWithWarning("setLocalVideoEnabled2");
    }

    /**
     * Each screen setter records its own flag and then passes the OR of all three; for example
     * main false, call true, statistics false still reports foreground, and only when all three
     * are false does the native layer hear background.
     */
    public void setMainActivityForeground(boolean foreground) {
        DebugLog.e(TAG, "MainActivityForeground:" + foreground);
        mMainActivityForeground = foreground;

        setApplicationForeground(mMainActivityForeground || mCallActivityForeground
                || mTalkStatisticsActivityForeground);
    }

    public void setCallActivityForeground(boolean foreground) {
        DebugLog.e(TAG, "CallActivityForeground:" + foreground);

        mCallActivityForeground = foreground;

        setApplicationForeground(mMainActivityForeground || mCallActivityForeground
                || mTalkStatisticsActivityForeground);
    }

    public void setTalkStatisticsActivityForeground(boolean foreground) {
        DebugLog.e(TAG, "TalkStatisticsActivityForeground:" + foreground);

        mTalkStatisticsActivityForeground = foreground;

        setApplicationForeground(mMainActivityForeground || mCallActivityForeground
                || mTalkStatisticsActivityForeground);
    }

    /**
     * Does nothing before native initialisation, so early lifecycle calls are dropped rather than
     * queued.
     */
    public void setApplicationForeground(boolean foreground) {
        if(!NativeInit.isInited())return;
        DebugLog.i(TAG, "setApplicationForeground " + foreground);
        LogicInterface.setApplicationForeground(foreground);
    }

    /**
     * Like the two orientation methods below, skips the native call and logs an error when native
     * is not initialised.
     */
    public void enableVideoEngine(boolean enabled) {
        PerformanceTrack.startTrack("enableVideoEngine");
        if (NativeInit.isInited()){
            LogicInterface.videoEngineStatus(enabled);
        }else{
            DebugLog.e(TAG, "enableVideoEngine when native is not inited!");
        }
        PerformanceTrack.endTrackWithWarning("enableVideoEngine");
    }

    public void updateCameraOrientation() {
        PerformanceTrack.startTrack("updateCameraOrientation");
        if (NativeInit.isInited()){
            LogicInterface.UpdateCapturedOrientationAuto();
        }else {
            DebugLog.e(TAG, "updateCameraOrientation when native is not inited!");
        }
        PerformanceTrack.endTrackWithWarning("updateCameraOrientation");
    }

    public void updateCameraOrientation(int rotation) {
        PerformanceTrack.startTrack("updateCameraOrientation2");
        if (NativeInit.isInited()) {
            DebugLog.i(TAG, "updateCameraOrientation2 " + rotation);
            LogicInterface.UpdateCapturedOrientation(rotation);
        }else{
            DebugLog.e(TAG, "updateCameraOrientation2 when native is not inited!");
        }
        PerformanceTrack.endTrackWithWarning("updateCameraOrientation2");
    }

    /**
     * Uses the cached session without refreshing it; returns false when there is no session,
     * otherwise whether the native upgrade request succeeded.
     */
    public boolean upgradeTalkToConference(ArrayList<String> list, boolean isVideoConf) {
        CallSession session = getCacheSession();
        if (session == null) {
            DebugLog.e(TAG, "upgradeToConf CallSession is null");
            return false;
        }
        DebugLog.e(TAG, "upgradeToConf");
        return ModelUtil.isSuccess(LogicManager.upgradeToConf(session.getId(),isVideoConf,list));
    }

    /**
     * True only for CAMERA_STATE_MUTE; closed, missing or failed cameras all give false, as does
     * an uninitialised native layer.
     */
    public boolean getCameraMuteState() {
        if (NativeInit.isInited()) {
            int ret = LogicInterface.getCameraState();
            DebugLog.i(TAG, "getCameraMuteState " + ret);
            return ret == CAMERA_STATE_MUTE;
        }
        DebugLog.e(TAG, "getCameraMuteState when native is not inited!");
        return false;
    }

    /**
     * The reset itself is called without an init check; the orientation is then re-applied through
     * updateCameraOrientation, which does check.
     */
    public void resetCamera() {
        DebugLog.i(TAG, "resetCamera");
        PerformanceTrack.startTrack("resetCamera");
        LogicInterface.resetCamera();
        updateCameraOrientation();
        PerformanceTrack.endTrackWithWarning("resetCamera");
    }

    public void notifyNetworkChanged() {
        if (!NativeInit.isInited()) return;
        DebugLog.i(TAG, "notifyNetworkChanged");
        PerformanceTrack.startTrack("notifyNetworkChanged");
        LogicInterface.notifyNetworkChanged();
        PerformanceTrack.endTrackWithWarning("notifyNetworkChanged");
    }


    /**
     * Toggles based on the last selected id: back goes to front, and any value other than front,
     * including an unknown one, goes to back only if it equals front; here front goes to back and
     * everything else to front.
     */
    public void switchCamera() {
        int id = currentCameraId == CAMERA_FACING_FRONT ? CAMERA_FACING_BACK : CAMERA_FACING_FRONT;
        switchCamera(id);
    }

    /**
     * 使用ID:0 后置 1 前置 切换
     *
     * @param id
     */
    public void switchCamera(int id) {
        // With no cameras the native camera is reset instead; with exactly one it is selected
        // whatever id was asked for and currentCameraId is left unchanged. Otherwise the id is
        // mapped to a camera type and the first camera of that type is chosen.
        PerformanceTrack.startTrack("switchCamera");
        cameraDevice[] cameras = LogicInterface.getCameraList();
        if (cameras == null || cameras.length == 0) {
            DebugLog.e(TAG, "cameras == null || cameras.length == 0");
            PerformanceTrack.endTrackWithWarning("switchCamera");
            LogicInterface.resetCamera();
            return;
        }
        if (cameras.length == 1) {
            LogicInterface.switchCamera(cameras[0].m_strName);
            LogicInterface.UpdateCapturedOrientationAuto();
            PerformanceTrack.endTrackWithWarning("switchCamera");
            return;
        }
        DebugLog.i(TAG, "switchCamera " + id);

        // Unknown ids are logged and fall back to type 1, so switchCamera(7) selects a front-type
        // camera and then stores 7 as currentCameraId.
        int type = 1;
        switch (id) {
            case CAMERA_FACING_BACK:
                type = 0;
                break;
            case CAMERA_FACING_FRONT:
                type = 1;
                break;
            default:
                DebugLog.e(TAG, "switchCamera error id " + id);
                break;
        }

        // Stops at the first camera of the wanted type, so when two cameras share a type the
        // earlier one in the native list is chosen.
        for (cameraDevice camera : cameras) {
            if (camera.m_iType == type) {
                DebugLog.i(TAG, "native switch camera to " + camera.m_strName);
                LogicInterface.switchCamera(camera.m_strName);
                LogicInterface.UpdateCapturedOrientationAuto();
                // Updated only when a camera of the wanted type exists; if none matches, nothing
                // is switched and the previous id stays.
                currentCameraId = id;
                break;
            }
        }

        PerformanceTrack.endTrackWithWarning("switchCamera");
    }

    /**
     * Returns 0 for a null or empty native list.
     */
    public int getCameraCount() {
        PerformanceTrack.startTrack("getCameraCount");
        cameraDevice[] cameras = LogicInterface.getCameraList();
        int result = 0;
        if (cameras == null || cameras.length == 0) {
            DebugLog.e(TAG, "cameras == null || cameras.length == 0");
        } else {
            result = cameras.length;
        }
        PerformanceTrack.endTrackWithWarning("getCameraCount");
        return result;
    }

    public boolean isHoldByHim() {
        return holdByHim;
    }

    /**
     * Notifies listeners on the calling thread and bypasses any registered Handler, unlike
     * simulateMuteByHim and simulateScreenShare; a call with the current value is ignored.
     */
    public void simulateHold(boolean hold) {
        if (holdByHim == hold) {
            return;
        }
        holdByHim = hold;

        for (CallListener lsnr : lsnrs) {
            lsnr.onHold(holdByHim);
        }
    }

    public boolean isMuteByHim() {
        return muteByHim;
    }

    /**
     * Posts through postToMainThread only on a real change; the captured mute value is delivered
     * even if the flag changes again before a posted callback runs.
     */
    public void simulateMuteByHim(final boolean mute) {
        if (muteByHim == mute) {
            return;
        }
        muteByHim = mute;

        postToMainThread(new Function() {
            @Override
            public void doSomething(CallListener lsnr) {
                lsnr.onMuteByHim(mute);
            }
        });
    }

    public boolean hasScreenShare() {
        return screenShare.get();
    }

    public void simulateScreenShare(boolean screenShare) {
        if (screenShare == this.screenShare.get()) {
            return;
        }
        this.screenShare.set(screenShare);
        postToMainThread(new Function() {
            @Override
            public void doSomething(CallListener lsnr) {
                // The flag is read when the callback runs, not when it was posted, so a
                // Handler-dispatched listener may see a later value if the flag flips again before
                // delivery.
                lsnr.onScreenShare(CallManager.this.screenShare.get());
            }
        });
    }

    public boolean isIncoming() {
        return mState == 5;
    }

    public boolean isTalking() {
        return mState == 3;
    }

    /**
     * False when there is no session; otherwise the video flag, which updateSession refreshes from
     * native data.
     */
    public boolean isVideo() {
        if (currentCallSession != null) {
            return currentCallSession.isVideoTalking;
        }
        return false;
    }

    /**
     * convertCall only ever raises supportVideo, so once true it stays true for the session.
     */
    public boolean isVideoIncoming() {
        if (currentCallSession != null) {
            DebugLog.e(CallManager.TAG, "isVideoIncoming " + currentCallSession.supportVideo);
            return currentCallSession.supportVideo;
        }
        return false;
    }

    public boolean isMeeting() {
        return currentCallSession != null && currentCallSession.isMeeting();
    }

    public boolean isLecture() {
        return currentCallSession != null && currentCallSession.isLecture();
    }

    /**
     * Queries the conference API on each call; 0 when there is no session or no member list.
     */
    public int getMeetingMemberCount() {
        if (currentCallSession == null) return 0;
        String[] members = YMSConferenceAPI.getMemberList(currentCallSession.getId());
        if (members == null) {
            return 0;
        }
        return members.length;
    }

    /**
     * 0 whenever the session, its meeting info or the own member entry is missing.
     */
    public int getMeetingRole() {
        if (currentCallSession == null || currentCallSession.getMeetingInfo() == null || currentCallSession.getMeetingInfo().me == null) {
            return 0;
        }
        return currentCallSession.getMeetingInfo().me.role;
    }

    public boolean isDemonstrator() {
        return currentCallSession != null && currentCallSession.isDemonstrator();
    }

    public boolean isAchotMeeting() {
        return currentCallSession != null && currentCallSession.isDemonstrator();
    }

    public boolean isPresenter() {
        return currentCallSession != null && currentCallSession.isPresenter();
    }

    public boolean isAttendee() {
        return currentCallSession != null && currentCallSession.isAttendee();
    }

    public boolean isCastviewer() {
        return currentCallSession != null && currentCallSession.isCastviewer();
    }

    public boolean isMeetCreator() {
        return currentCallSession != null && currentCallSession.isMeetingCreator();
    }

    public boolean isOutgoing() {
        return mState == 1 || mState == 2;
    }

    /**
     * Returns true whenever a session exists, without checking the native answer result.
     */
    public boolean answer() {
        CallSession session = currentCallSession;
        if (session != null) {
            int id = session.getId();
            DebugLog.i(TAG, "answer " + id);
            PerformanceTrack.startTrack("answer");
            LogicInterface.answer(id);
            PerformanceTrack.endTrackWithWarning("answer");
            return true;
        }
        return false;
    }

    /**
     * Refuses the given call id, which can differ from the current session's, and only while a
     * session exists; returns false on both paths.
     */
    public boolean refuseSecondIncomingCall(int callId) {
        CallSession session = currentCallSession;
        if (session != null) {
            DebugLog.i(TAG, "refuseSecondIncomingCall " + callId);
            PerformanceTrack.startTrack("refuseSecondIncomingCall");
            LogicManager.refuseIncomingCall(callId);
            PerformanceTrack.endTrackWithWarning("refuseSecondIncomingCall");
        }
        return false;
    }

    /**
     * Refuses the current session's call; returns false on both paths, so the result does not show
     * whether anything was refused.
     */
    public boolean refuse() {
        CallSession session = currentCallSession;
        if (session != null) {
            int id = session.getId();
            DebugLog.i(TAG, "refuse " + id);
            PerformanceTrack.startTrack("refuse");
            LogicInterface.refuseCall(id);
            PerformanceTrack.endTrackWithWarning("refuse");
        }
        return false;
    }

    /**
     * 频道摘机时调用.
     */
    public boolean audioPickup() {
        // Answers the current call as a channel call with the flag set to false; false when there
        // is no session, otherwise ModelUtil's verdict on the response.
        CallSession session = this.getCacheSession();
        if (session == null) {
            DebugLog.e(TAG, "answerChannelCall CallSession is null");
            return false;
        }
        return ModelUtil.isSuccess(LogicManager.answerChannelCall(session.getId(),false));

    }

    /**
     * The id is captured before anything else, so the hangup still targets that call even if the
     * session is cleared meanwhile.
     */
    public void hangUp() {
        CallSession session = currentCallSession;
        if (session != null) {
            int id = session.getId();
            DebugLog.i(TAG, "hangUp " + id);
            PerformanceTrack.startTrack("hangUp");
            // Marked as hung up locally under the manager's lock before the native hangup is
            // issued; the null re-check covers the session being cleared between the first read
            // and the lock.
            synchronized (this) {
                if (currentCallSession != null) {
                    currentCallSession.hangupByMe = true;
                }
            }
            LogicInterface.hangup(id);
            PerformanceTrack.endTrackWithWarning("hangUp");
        }
    }

    /**
     * Refreshes the session from native data first so the current id is used; only logs when there
     * is no session. unMute works the same way.
     */
    public void mute() {
        CallSession session = updateSession();
        if (session == null) {
            DebugLog.e(TAG, "mute failed:session == null");
            return;
        }
        PerformanceTrack.startTrack("mute");
        DebugLog.i(TAG, "mute " + session.getId());
        LogicInterface.mute(session.getId());
        PerformanceTrack.endTrackWithWarning("mute");
    }

    public void unMute() {
        CallSession session = updateSession();
        if (session == null) {
            DebugLog.e(TAG, "unMute failed:session == null");
            return;
        }
        PerformanceTrack.startTrack("unMute");
        DebugLog.i(TAG, "unMute " + session.getId());
        LogicInterface.unMute(session.getId());
        PerformanceTrack.endTrackWithWarning("unMute");
    }

    /**
     * Skipped while a call is outgoing, ringing in or in progress, and when native is not
     * initialised.
     */
    public void wakeup() {
        if (NativeInit.isInited()) {
            if (isTalking() || isIncoming() || isOutgoing()) {
                return;
            }
            PerformanceTrack.startTrack("wakeup");
            LogicInterface.wakeUpThread();
            PerformanceTrack.endTrackWithWarning("wakeup");
        }else{
            DebugLog.e(TAG, "wakeup Native is not Init");
        }
    }

    /**
     * The stored volume is re-applied after the mode switch, so the level set through setVolumn
     * carries over to the new mode.
     */
    public void setAudioMode(int audioMode) {
        PerformanceTrack.startTrack("setAudioMode");
        DebugLog.i(TAG, "setAudioMode " + audioMode);
        LogicInterface.setAudioMode(audioMode);
        LogicInterface.setVolumn(volumn);
        PerformanceTrack.endTrackWithWarning("setAudioMode");
    }

    /**
     * Only the first character of value is sent and, when playTone is true, played locally; an
     * empty string makes charAt(0) throw StringIndexOutOfBoundsException and a null value throws
     * NullPointerException.
     */
    public void sendDTMF(String value, boolean playTone) {
        CallSession session = updateSession();
        if (session == null) {
            DebugLog.e(TAG, "sendDTMF failed:session == null");
            return;
        }
        DebugLog.i(TAG, "sendDTMF " + session.getId() + " key:" + value);
        PerformanceTrack.startTrack("sendDTMF");
        LogicInterface.sendDTMF(session.getId(), value.charAt(0));
        if (playTone) {
            LogicInterface.playDTMF(value.charAt(0));
        }
        PerformanceTrack.endTrackWithWarning("sendDTMF");
    }

    /**
     * Conference hand-raising for the current session; both this and cancelRequestSpeak return
     * silently when there is no session.
     */
    public void requestSpeak() {
        if (currentCallSession == null) return;
        DebugLog.i(TAG, "requestSpeak");
        PerformanceTrack.startTrack("requestSpeak");
        YMSConferenceAPI.requestSpeak(currentCallSession.getId());
        PerformanceTrack.endTrackWithWarning("requestSpeak");
    }

    public void cancelRequestSpeak() {
        if (currentCallSession == null) return;
        DebugLog.i(TAG, "cancelRequestSpeak");
        PerformanceTrack.startTrack("cancelRequestSpeak");
        YMSConferenceAPI.cancelRequestSpeak(currentCallSession.getId());
        PerformanceTrack.endTrackWithWarning("cancelRequestSpeak");
    }

    /**
     * Returns false unless the user is an attendee or cast viewer; both checks already require a
     * non-null session, so currentCallSession is non-null below.
     */
    public boolean isHandsUp() {
        if (!isAttendee() && !isCastviewer()) {
            return false;
        }
        if (currentCallSession.getMeetingInfo().me == null) {
            return false;
        }
        return currentCallSession.getMeetingInfo().me.requestSpeak;
    }

    /**
     * Returns the server-side audio mute flag of the own member entry; false when there is no
     * session, the user is neither attendee nor cast viewer, or the own entry is missing.
     */
    public boolean isMuteByServer() {
        if (currentCallSession == null || (!isAttendee() && !isCastviewer())) {
            return false;
        }
        if (currentCallSession.getMeetingInfo().me == null) {
            return false;
        }
        DebugLog.i(TAG, "isHandsUp : " + currentCallSession.getMeetingInfo().me.requestSpeak);
        return currentCallSession.getMeetingInfo().me.audioMuteByServer;
    }

    /**
     * Own audio mute flag from meeting info; false whenever the session, meeting info or own entry
     * is missing.
     */
    public boolean isMuteInMeeting() {
        if (currentCallSession == null || currentCallSession.getMeetingInfo() == null
                || currentCallSession.getMeetingInfo().me == null) {
            return false;
        }
        DebugLog.i(TAG, "isMuteInMeeting : " + currentCallSession.getMeetingInfo().me.audioMute);
        return currentCallSession.getMeetingInfo().me.audioMute;
    }

    public void enableNoiseBlock(boolean enabled) {
        PerformanceTrack.startTrack("enableNoiseBlock");
        LogicInterface.setNoiseBlock(enabled);
        PerformanceTrack.endTrackWithWarning("enableNoiseBlock");
    }

    /**
     * Builds a conference user from the own member entry's audio id, id and URI and asks the
     * conference API to apply isMute to it; both early returns close the performance track before
     * leaving.
     */
    public void disableMemberSpeak(boolean isMute) {
        PerformanceTrack.startTrack("disableMemberSpeak");
        if (currentCallSession == null) {
            DebugLog.e(TAG, "disableMemberSpeak call session is null");
            PerformanceTrack.endTrackWithWarning("disableMemberSpeak");
            return;
        }

        if (currentCallSession.getMeetingInfo() == null || currentCallSession.getMeetingInfo().me == null) {
            DebugLog.e(TAG, "disableMemberSpeak meetingInfo is null");
            PerformanceTrack.endTrackWithWarning("disableMemberSpeak");
            return;
        }

        ConfUserData user = new ConfUserData();
        user.m_nAudioId = currentCallSession.getMeetingInfo().me.audioId;
        user.m_strId = currentCallSession.getMeetingInfo().me.id;
        user.m_strUri = currentCallSession.getMeetingInfo().me.uri;
        YMSConferenceAPI.disableMemberSpeak(currentCallSession.getId(), user, isMute);
        PerformanceTrack.endTrackWithWarning("disableMemberSpeak");
    }

    public void inviteContact(List<InviteItem> items) {
        inviteMapLock.lock();
        try {
            for (InviteItem item : items) {
                // Keyed by number, so inviting the same number twice replaces the earlier item
                // together with its tracked state.
                inviteItemMap.put(item.number, item);
            }
        } finally {
            inviteMapLock.unlock();
        }
    }

    /**
     * Registers without a Handler, so callbacks arrive on whatever thread raises them; a repeated
     * registration is ignored.
     */
    public synchronized void registerCallListener(CallListener lsnr) {
        if (!lsnrs.contains(lsnr)) {
            lsnrs.add(lsnr);
        }
    }

    /**
     * The Handler is stored only when the listener is new: re-registering an already registered
     * listener with a Handler attaches none. A null handler means callbacks run directly on the
     * posting thread.
     */
    public synchronized void registerCallListener(CallListener lsnr, Handler handler) {
        if (!lsnrs.contains(lsnr)) {
            lsnrs.add(lsnr);
            if (handler != null){
                handlerMap.put(lsnr, handler);

            }
        }
        DebugLog.i(TAG, "registerCallListener size " + lsnrs.size());
    }

    /**
     * Removes both the listener and its Handler, so a later registration starts without one.
     */
    public synchronized void unregisterCallListener(CallListener lsnr) {
        lsnrs.remove(lsnr);
        handlerMap.remove(lsnr);
    }

    /**
     * Compares the old meeting snapshot with the session's current own entry and posts lecturer
     * and role changes separately, each only when it differs. Does nothing when either argument is
     * null; when the new own entry is missing only an error is logged.
     */
    void notifyMeetingInfoChanger(CallSession newCallSession, MeetingSession oldMeetingSession) {
        if (newCallSession == null || oldMeetingSession == null) {
            return;
        }

        if (newCallSession.getMeetingInfo().me != null) {
            if (oldMeetingSession.me.lecturer != newCallSession.getMeetingInfo().me.lecturer) {
                DebugLog.i(TAG, "Lecturer change : " + newCallSession.getMeetingInfo().me.lecturer);
                // Values are copied into finals before posting, so every listener gets the value
                // seen at comparison time.
                final boolean isLecture = newCallSession.getMeetingInfo().me.lecturer;
                postToMainThread(new Function() {
                    @Override
                    public void doSomething(CallListener lsnr) {
                        lsnr.onConferenceLecturerChange(isLecture);
                    }
                });
            }
        } else {
            DebugLog.e(TAG, "notifyMeetingInfoChanger CurrentCallSession.meetingInfo.me is null");
        }

        if (newCallSession.getMeetingInfo().me != null) {
            if (oldMeetingSession.me.role != newCallSession.getMeetingInfo().me.role) {
                DebugLog.i(TAG, "Role change : " + newCallSession.getMeetingInfo().me.role);
                final int role = newCallSession.getMeetingInfo().me.role;
                postToMainThread(new Function() {
                    @Override
                    public void doSomething(CallListener lsnr) {
                        lsnr.onConferenceRoleChange(role);
                    }
                });
            }
        }
    }

    /**
     * Repeated registration is ignored; the copy-on-write list lets listeners unregister while
     * onPostExecute iterates.
     */
    public synchronized void registerCameraStateListener(CameraStateListener lsnr) {
        if (!cameraStateListeners.contains(lsnr)) {
            cameraStateListeners.add(lsnr);
        }
    }

    public synchronized void unregisterCameraStateListener(CameraStateListener lsnr) {
        cameraStateListeners.remove(lsnr);
    }

    public boolean isCameraAvailable() {
        return mCameraAvailable;
    }

    /**
     * Fans the conference-upgrade event out to all listeners, through their Handlers where
     * registered.
     */
    public void notifyCallUpdateToConference() {
        DebugLog.i(TAG, "notifyCallUpdateToConference");
        postToMainThread(new Function() {
            @Override
            public void doSomething(CallListener lsnr) {
                if (null != lsnr) {
                    lsnr.onCallUpdateToConference();
                }
            }
        });
    }


    /**
     * Copies native TalkData fields into the session in place; a null argument on either side only
     * logs an error. With convertMedia false the audio/video flags keep their current values.
     */
    void convertCall(TalkData nativeData, CallSession session, boolean convertMedia) {
        if (nativeData == null) {
            DebugLog.e(TAG, "convertCall TalkData is null!!");
            return;
        }
        if (session == null) {
            DebugLog.e(TAG, "convertCall CallSession is null!!");
            return;
        }
        {
            session.isDND = nativeData.m_bDND;

            session.isEncrypt = nativeData.m_isCallEncrypt;
            session.isHold = nativeData.m_bHold;
            session.protocol = nativeData.m_iProtocol;
            session.isMute = nativeData.m_bMute;
            session.isTalking = nativeData.m_isTalking;
            session.accountId = nativeData.m_iAccountID;
            if (convertMedia) {
                session.isAudioTalking = nativeData.m_isAudioTalking;
                session.isVideoTalking = nativeData.m_isVideoTalking;
            }
            {
                session.remoteDisplayName = nativeData.m_strRemoteDisplayName;
                session.remoteUserName = nativeData.m_strRemoteUserName;
            }

            session.state = nativeData.m_iCallState;
            // Overwrites any hangupByMe set by hangUp with the native flag.
            session.hangupByMe = nativeData.m_bShutdownByLocal;
            // supportVideo and audioConfMute are only ever raised here: a later TalkData with
            // false leaves an earlier true in place.
            if (nativeData.m_bSupportVideo) {
                session.supportVideo = nativeData.m_bSupportVideo;
            }
            if (nativeData.m_bAudioConfMute) {
                session.audioConfMute = nativeData.m_bAudioConfMute;
            }
        }
    }

    /**
     * Camera events; onCompleteLocalVideoEnable is delivered from setLocalVideoEnabled's
     * onPostExecute.
     */
    public interface CameraStateListener {

        void onCameraStateChanged(boolean isAvailable);

        void onCompleteLocalVideoEnable(boolean isEnable);
    }

    /**
     * One callback step that postToMainThread applies to each listener.
     */
    public interface Function {
        void doSomething(CallListener lsnr);
    }

    /**
     * Despite the name, the callback leaves the calling thread only for listeners with a Handler;
     * the rest are called inline, in registration order.
     */
    void postToMainThread(final Function function) {
        for (int i = 0; i < lsnrs.size(); i++) {
            final CallListener lsnr = lsnrs.get(i);
            if (lsnr != null) {
                {
                    final Handler handler = handlerMap.get(lsnr);
                    if (handler != null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Exceptions from Handler-posted callbacks are caught and logged,
                                // so one failing listener cannot break the Handler's thread.
                                try {
                                    function.doSomething(lsnr);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    DebugLog.e(TAG, "postToMainThread err : "
                                            + String.valueOf(lsnr) + " - " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }else {
                            // Direct calls have no catch: an exception here propagates to the
                            // caller and the remaining listeners are not notified.
                            function.doSomething(lsnr);
                    }

                }
            }
        }
    }

    /**
     * Upper bound of the volume scale, matching the clamp in setVolumn.
     */
    public int getMaxVolumn() {
        return 100;
    }

    /**
     * Polling loop on its own thread: every 2.5 seconds it fetches statistics, drops the first
     * non-null sample of a run, then caches each later sample and its signal level and hands it to
     * the statistics listeners on this thread.
     */
    private class CallStatisticUpdateTask implements Runnable {
        private boolean mExit;
        private Thread mThread;
        private boolean mFirst = true;

        /**
         * Starts the thread at most once per task object; stopCallStatisticUpdateTask discards the
         * task, so a restart always uses a new object and thread.
         */
        public void start() {
            if (mThread == null) {
                mThread = new Thread(this, "CallStatisticUpdateTask");
                mThread.start();
            }
        }

        /**
         * Sets the exit flag and interrupts so a pending 2.5-second sleep ends early and the loop
         * condition is checked again.
         */
        public void stop() {
            Thread thread = mThread;
            if (thread != null) {
                mExit = true;
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            DebugLog.i(TAG, "CallStatisticUpdateTask start");
            while (!mExit) {
                // A null sample, from no session or no native data, is logged and polling
                // continues.
                CallStatistic statistic = getCallStatistic();
                if (statistic == null) {
                    DebugLog.e(TAG, " getCallStatistic is null!");
                } else if (mFirst) {
                    // the first sample is dropped
                    mFirst = false;
                } else {
                    // The cache is written before listeners run, so getCachedCallStatistic already
                    // returns this sample inside a callback.
                    mCacheCallStatistic = statistic;
                    mCachedSignalLevel = statistic.getSignalLevel();
                    for (CallStatisticUpdateListener lsnr : callStatisticLsnrs) {
                        if (lsnr == null) {
                            continue;
                        }
                        lsnr.onCallStatisticUpdated(statistic);
                    }
                }
                try {
                    // An interrupt from stop() ends the sleep early and is swallowed; the loop
                    // then checks mExit.
                    Thread.sleep(2500L);
                } catch (InterruptedException e) {
                }
            }
            // Reset so this object would drop its first sample again if run again.
            mFirst = true;
            DebugLog.i(TAG, "CallStatisticUpdateTask exit");
        }
    }

    /**
     * onCallStatisticUpdated runs on the polling thread, so UI work in it must be moved to the
     * main thread by the listener.
     */
    public interface CallStatisticUpdateListener {
        void onNetworkUnstableChange(boolean visible);

        /**
         * 在统计线程中回调
         */
        void onCallStatisticUpdated(CallStatistic statistic);
    }

    /**
     * Call events fanned out by postToMainThread; each callback runs on the listener's Handler
     * thread when one was registered, otherwise on the thread that raised the event.
     */
    public interface CallListener {

        /**
         * 当前通话 挂断信息
         *
         * @param errorCode
         * @param extraCode
         */
        void onCallFinished(CallSession session, int errorCode, int extraCode);

        /**
         * 当前通话 失败信息
         *
         * @param errorCode
         * @param extraCode
         */
        void onCallFailed(CallSession session, int errorCode, int extraCode);

        /**
         * 当前通话接通
         */
        void onCallEstablished(CallSession session);


        void onRingback(CallSession session);

        void onConnecting(CallSession session);

        void onIncomingCall(CallSession session);

        /**
         * 对方保持 我方 hold
         *
         * @param hold
         */
        void onHold(boolean hold);

        /**
         * 对方静音
         *
         * @param mute
         */
        void onMuteByHim(boolean mute);

        /**
         * @param share
         */
        void onScreenShare(boolean share);

        void onScreenShareEstablish();

        void onScreenShareReset();

        /**
         * @param videoType
         * @param ratio
         */
        void onVideoSizeChanged(int videoType, double ratio);

        /**
         * 当从语音升级到视频时
         */
        void onMediaTypeChange(boolean video);

        /**
         * 当升级到会议时
         */
        void onCallUpdateToConference();

        /**
         * 当来电获取到正确数据时
         */
        void onCallDataChanged(int callId);

        /**
         * 开启声音增强失败
         */
        void OnAudioEchocancFailed(int micMode);

        /**
         * 当成员之间的状态更新
         *
         * @param updateType 见 ConferenceUserUpdate
         */
        void onConferenceUserUpdate(int callId, int updateType);

        /**
         * 当成员之间的主持人变更
         *
         * @param lecturer 是否主持人
         */
        void onConferenceLecturerChange(boolean lecturer);

        /**
         * @param role 当成员之间的角色变更
         */
        void onConferenceRoleChange(int role);

        void onConferenceUserConnected(boolean connected, String callId);

        /**
         * 当会议数据变化
         *
         * @param callId
         */
        void OnConferenceDescriptUpdate(int callId);

        /**
         * 语音会议 静音失败
         *
         * @param confId
         * @param isMute
         * @param errorCode
         * @param aliasName
         */
        void onConferenceAudioMuteFailed(int confId, boolean isMute, int errorCode, String aliasName);

        /**
         * 大会议时替换callid信息
         * @param oldCallID
         * @param newCallID
         */
        void onConferenceCallIDReplaced(int oldCallID, int newCallID);

        void onStreamPackLost();

        /**
         * 大会议时删除会议失败时
         *
         * @param confSessionID session id
         * @param reasonCode 失败原因code
         */
        void OnConfDeleteFailed(int confSessionID, int reasonCode);

        /**
         * 大会议时撤销会议邀请失败时
         *
         * @param confSessionID session id
         * @param reasonCode 失败原因code
         */
        void onConferenceCancelJoin(int confSessionID, int reasonCode);

        /**
         * 大会议时邀请用户失败时
         *
         * @param reasonCode 失败原因code
         * @param number
         */
        void onConferenceInviteUserFailed(int reasonCode, String number);
    }

    /**
     * No-op implementation of every CallListener method, so a listener can extend it and override
     * only the events it needs.
     */
    public static abstract class CallAdapter implements CallListener{

        @Override
        public void onCallFinished(CallSession session, int errorCode, int extraCode) {

        }

        @Override
        public void onCallFailed(CallSession session, int errorCode, int extraCode) {

        }

        @Override
        public void onCallEstablished(CallSession session) {

        }

        @Override
        public void onRingback(CallSession session) {

        }

        @Override
        public void onConnecting(CallSession session) {

        }

        @Override
        public void onIncomingCall(CallSession session) {

        }

        @Override
        public void onHold(boolean hold) {

        }

        @Override
        public void onMuteByHim(boolean mute) {

        }

        @Override
        public void onScreenShare(boolean share) {

        }

        @Override
        public void onVideoSizeChanged(int videoType, double ratio) {

        }

        @Override
        public void onMediaTypeChange(boolean video) {

        }

        @Override
        public void onCallUpdateToConference() {

        }

        @Override
        public void onCallDataChanged(int callId) {

        }

        @Override
        public void OnAudioEchocancFailed(int micMode) {

        }

        @Override
        public void onConferenceUserUpdate(int callId, int updateType) {

        }

        @Override
        public void onConferenceLecturerChange(boolean lecturer) {

        }

        @Override
        public void onConferenceRoleChange(int role) {

        }

        @Override
        public void onConferenceUserConnected(boolean connected, String callId) {

        }

        @Override
        public void OnConferenceDescriptUpdate(int callId) {

        }

        @Override
        public void onConferenceAudioMuteFailed(int confId, boolean isMute, int errorCode, String aliasName) {

        }

        @Override
        public void onConferenceCallIDReplaced(int oldCallID, int newCallID) {

        }

        @Override
        public void onStreamPackLost() {

        }

        @Override
        public void OnConfDeleteFailed(int confSessionID, int reasonCode) {

        }

        @Override
        public void onConferenceCancelJoin(int confSessionID, int reasonCode) {

        }

        @Override
        public void onConferenceInviteUserFailed(int reasonCode, String number) {

        }



        @Override
        public void onScreenShareEstablish() {

        }

        @Override
        public void onScreenShareReset() {

        }

    }
}
