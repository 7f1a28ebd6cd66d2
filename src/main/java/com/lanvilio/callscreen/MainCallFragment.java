/*
 * Hosts a call screen that swaps one of three child fragments into the overlay container: the
 * incoming-or-outgoing screen, the in-call screen and the after-call screen. Call events arrive
 * through a CallManager listener and a telephony listener, both registered in onCreate and removed
 * in onDestroy. Each event picks which child to show and with what data, and some also report an
 * event code to TalkManager. onCreateView rebuilds the right screen from the call manager's
 * current state, so the screen can be recreated mid-call. The tracked call id survives recreation
 * in saved state, and transient audio focus is taken when the incoming-or-outgoing screen appears
 * and given up when a new after-call screen is created or focus is lost.
 */
package com.lanvilio.callscreen;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanvilio.base.util.InputUtil;
import com.lanvilio.callscreen.ringbell.IncomeOutgoFragment;
import com.lanvilio.common.AppWrapper;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.ContactManager;
import com.lanvilio.common.DebugLog;
import com.lanvilio.common.NativeInit;
import com.lanvilio.common.SettingsManager;
import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.CallSession;

/**
 * Acts as listener for the after-call screen, whose timeout finishes the activity, and for the
 * in-call screen, whose hang-up request goes to CallManager.
 */
public class MainCallFragment extends Fragment implements HangupFragment.Listener, TalkingFragment.Listener {

    public static final String TAG = MainCallFragment.class.getSimpleName();
    /**
     * Bundle key under which onSaveInstanceState stores mCallId and restoreInstanceState reads it
     * back.
     */
    private static final String KEY_CALL_ID = "KEY_CALL_ID";
    private IncomeOutgoFragment mIncomeOutgoFragment;
    private HangupFragment mHangupFragment;
    private TalkingFragment mTalkingFragment;
    private FragmentActivity mActivity;
    /**
     * Id of the call this screen tracks; set when a call is placed or comes in, replaced by
     * onCallDataChanged and conference id replacement, and saved across recreation.
     */
    private int mCallId;
    private CallManager mCallManager;
    /**
     * Parameters of the last startCall. A non-null number left here makes onCreateView place the
     * call, which is how a startCall made before the fragment was added gets replayed.
     */
    private CallParams mCallParams;

    private View mLayout;
    /**
     * Set in onCreate when the native layer is not initialized; the activity, handler and manager
     * fields then stay null, onCreateView returns the bare layout and onDestroy skips
     * unregistering.
     */
    private boolean isAbort = false;
    private Handler mHandler;
    private TelephoneManager.PhoneStateChangeListener mPhoneStateChangeListener = new TelephoneManager.PhoneStateChangeListener() {

        @Override
        public void onOffHook() {
            DebugLog.i(TAG, "system call has established, so hangup all lanvilio calls!");
            // Hangs up only when CallManager reports a call in progress, so going off hook with no
            // call here does nothing.
            if (mCallManager.isBusy()) {
                mCallManager.hangUp();
            }
        }

        @Override
        public void onIdle() {

        }
    };
    /**
     * Receives call lifecycle events; each one either updates mCallId or chooses which child
     * screen to show.
     */
    private CallManager.CallAdapter mCallListener = new CallManager.CallAdapter() {

        @Override
        public void onCallDataChanged(int callId) {
            mCallId = callId;
        }

        @Override
        public void onIncomingCall(final CallSession session) {
            // Ignores the call while the host activity is closing, since the show methods would
            // bail out anyway and no screen would appear.
            if (mActivity.isFinishing()) {
                DebugLog.e(TAG, "onIncomingCall when activity is shuting down");
                return;
            }
            handleIncoming(session);
        }

        @Override
        public void onCallEstablished(final CallSession session) {
            DebugLog.i(TAG, "onCallEstablished " + session.remoteDisplayName + " isVideo:" + session.isVideoTalking);
            // If the fragment is not resumed when the call connects, the in-call screen is told to
            // start with video muted.
            showTalkingFragment(session.isVideoTalking ? 1 : 0,
                    !isResumed());
            TalkManager.getInstance().postTalkEvent(33, null);
        }

        @Override
        public void onCallFailed(final CallSession session, final int errorCode, int reason) {
            DebugLog.i(TAG, "onCallFailed " + session.remoteDisplayName + " error:" + errorCode);
            UiCache.release();
            // Reports the error code and reason under key_1 and key_2 with event code 25;
            // onCallFinished builds the same bundle.
            Bundle bundle = new Bundle();
            bundle.putInt("key_1", errorCode);
            bundle.putInt("key_2", reason);
            TalkManager.getInstance().postTalkEvent(25, bundle);
            // A failure the local side did not cause shows as ended by the remote party for
            // incoming calls and as a failed call for outgoing ones; a local hang-up shows elapsed
            // talk time with error code 0.
            if (!session.hangupByMe) {
                if (session.isIncoming) {
                    showHangupFragment(HangupFragment.TYPE_BY_HIM, 0, errorCode, reason, session.protocol,
                            session.isMeeting());
                } else {
                    showHangupFragment(HangupFragment.TYPE_FAILED, 0, errorCode, reason, session.protocol,
                            session.isMeeting());
                }
            } else {
                // Whole seconds since the call connected, e.g. connected 65,400 ms ago gives 65.
                // An establish time of 0 means it never connected, so duration is forced to 0
                // instead of the huge value counted from the epoch.
                int duration = (int) ((System.currentTimeMillis() - session.establishTimeMills) / 1000);
                if (session.establishTimeMills == 0) {
                    duration = 0;
                }
                showHangupFragment(HangupFragment.TYPE_BY_ME, duration, 0, session.isMeeting());
            }
        }

        @Override
        public void onCallFinished(final CallSession session, final int errorCode, int reason) {
            DebugLog.i(TAG, "onCallFinished " + session.remoteDisplayName + " error:" + errorCode);
            UiCache.release();
            Bundle bundle = new Bundle();
            bundle.putInt("key_1", errorCode);
            bundle.putInt("key_2", reason);
            TalkManager.getInstance().postTalkEvent(25, bundle);

            // Same talk-time rule as in onCallFailed: whole seconds since connect, or 0 when
            // establishTimeMills was never set.
            int duration = (int) ((System.currentTimeMillis() - session.establishTimeMills) / 1000);
            if (session.establishTimeMills == 0) {
                duration = 0;
            }
            // Only the remote-ended branch forwards reason and protocol; the local branch uses the
            // shorter overload, which passes 0 for both but keeps errorCode.
            if (!session.hangupByMe) {
                showHangupFragment(HangupFragment.TYPE_BY_HIM, duration, errorCode,reason, session.protocol,
                        session.isMeeting());
            } else {
                showHangupFragment(HangupFragment.TYPE_BY_ME, duration, errorCode, session.isMeeting());
            }
        }

        @Override
        public void onConferenceCallIDReplaced(int newcallID, int oldcallID) {
            // The conference got a new id; tracking it keeps later saves and restores pointed at
            // the live call.
            mCallId = newcallID;
        }
    };
    
    /**
     * Shows the incoming screen for session; reached from onIncomingCall, including when
     * onCreateView replays a cached session.
     */
    protected void handleIncoming(CallSession session) {
        DebugLog.i(TAG, "onIncomingCall displayCloudName:" + session.remoteDisplayName + " userName:"
                + session.remoteUserName);
        mCallId = session.getId();
        // Closes the soft keyboard so it does not stay over the call screen.
        InputUtil.hideInputMethod(mActivity, mLayout);
        showIncomeOutgoFragment(
                true,
                true,
                session.getFitDisplayName(),
                session.remoteUserName,
                session.remoteDisplayName);
    }

    private AudioManager mAudioManager;
    /**
     * Gives up focus only on permanent loss; transient losses leave the request standing.
     */
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                abandonFocus();
            }
        };
    };

    /**
     * Places an outgoing call and shows the outgoing screen, or the failed after-call screen when
     * the number is empty, CallManager is busy, or the returned id is not positive. Params are
     * stored before any check, so a call made before the fragment is added can be retried by
     * onCreateView.
     */
    public void startCall(CallParams params) {
        this.mCallParams = params;
        if(params == null){
            return;
        }
        DebugLog.i(TAG, "startCall " + params.getLog());

        if (!isAdded()) {
            DebugLog.e(TAG, "startCall when fragment is not added!!");
            return;
        }
        // Call type 3 may go out without a number; any other type with an empty number fails at
        // once with error code -1.
        if (TextUtils.isEmpty(params.getNumber()) && params.getCallType() != 3) {
            DebugLog.e(TAG, "startCall failed, number empty!");
            showHangupFragment(HangupFragment.TYPE_FAILED, 0, -1, false);
            return;
        }
        if (mCallManager.isBusy()) {
            DebugLog.e(TAG, "startCall failed, CallManager busy!");
            showHangupFragment(HangupFragment.TYPE_FAILED, 0, -1, false);
            return;
        }
        // CallManager returns the new call id; only ids above 0 count as a started call below.
        mCallId = mCallManager.call(params);
        DebugLog.i(TAG, "makecall " + mCallId);

        InputUtil.hideInputMethod(mActivity, mLayout);
        
        if (mCallId > 0) {
            // Display name order: the subject if set; else, with the contact module on, the cached
            // contact name and then the cloud name for the number; else the host app's contact
            // lookup, falling back to the raw number.
            String remoteDisplayName = null;
            if (!TextUtils.isEmpty(params.getSubject())) {
                remoteDisplayName = params.getSubject();
            } else if (SettingsManager.getInstance().getEnableContactModule()){
                remoteDisplayName = ContactManager.getInstance().getCachedName(params.getNumber());
                if (TextUtils.isEmpty(remoteDisplayName)) {
                    remoteDisplayName = ContactManager.getInstance().getCloudNameByNumber(params.getNumber());
                }
            } else if (TextUtils.isEmpty(params.getNumber())){
                remoteDisplayName = params.getNumber();
            } else {
                remoteDisplayName = AppWrapper.getInstance().getOutInterface().findContactName(params.getNumber());
                if (TextUtils.isEmpty(remoteDisplayName)) {
                    remoteDisplayName = params.getNumber();
                }
            }
            showIncomeOutgoFragment(false, params.isVideoCall(), remoteDisplayName, params.getNumber(), "");
        } else {
            showHangupFragment(HangupFragment.TYPE_FAILED, 0, 1, mCallId, 2, true);
        }
        // Clearing the number stops onCreateView from placing the same call again when the view is
        // recreated.
        mCallParams.setNumber(null);
    }

    /**
     * Debug helper: one second later, logs the fragment's tag, lifecycle flags, activity hash,
     * view visibility and view parent, giving pending transactions time to run.
     */
    public void dumpFragment(final Fragment f) {
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                FragmentActivity activity = f.getActivity();
                String activityStr = "null";
                if (null != activity) {
                    activityStr = Integer.toHexString(activity.hashCode());
                }
                String isViewVisible = "null";
                String parentStr = "null";
                if (f.getView() != null) {
                    isViewVisible = String.valueOf(f.getView().getVisibility());
                    if (f.getView().getParent() != null)
                        parentStr = f.getView().getParent().toString();
                }
                DebugLog.i(TAG, String.format(
                        "%s isAdd %b,isResumed %b,isVisible %b,isInLayout %b,activity %s,viewVisible %s,parent %s",
                        f.getTag(), f.isAdded(), f.isResumed(), f.isVisible(), f.isInLayout(), activityStr, isViewVisible,
                        parentStr));
            }
        }, 1000);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!NativeInit.isInited()) {
            isAbort = true;
            return;
        }
        mActivity = getActivity();
        mHandler = new Handler();
        mCallManager = CallManager.getInstance();
        // The handler is created on the thread running onCreate and handed to CallManager together
        // with the listener.
        mCallManager.registerCallListener(mCallListener, mHandler);
        TelephoneManager.getInstance().registerPhoneStateChangerListner(mPhoneStateChangeListener);

        mAudioManager = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DebugLog.i(TAG, "onCreateView " + this);
        // Inflated without a parent; the layout is returned as the view even on the abort path.
        mLayout = inflater.inflate(R.layout.tk_main_fragment, null);

        if (isAbort) {
            return mLayout;
        }
        // Child fragment fields are re-bound before the branches below, because the show methods
        // reuse whatever fragment is already tagged.
        restoreInstanceState(savedInstanceState);

        // Branches are checked in a fixed order, so the first matching state wins; state code 5,
        // logged here as ringing, replays the cached session through the incoming handler.
        if (mCallManager.getState() == 5) {
            CallSession session = mCallManager.getCacheSession();
            if (session != null) {
                mCallListener.onIncomingCall(session);
            } else {
                DebugLog.e(TAG, "state is ringing, but sesssion is null!");
            }
        } else if (mCallManager.isTalking()) {
            CallSession session = mCallManager.updateSession();
            DebugLog.i(TAG, "restart CallActivity " + session.remoteDisplayName + " isVideo:" + session.isVideoTalking);
            showTalkingFragment(session.isVideoTalking ? 1 : 0,
                    !isResumed());
        } else if (mCallManager.isIncoming() || mCallManager.isOutgoing()) {
            CallSession session = mCallManager.getCacheSession();
            showIncomeOutgoFragment(false, session.isVideoTalking,
                    session.remoteDisplayName, session.remoteUserName, session.remoteDisplayName);
        } else if (mCallParams != null && mCallParams.getNumber() != null) {
            startCall(this.mCallParams);
        } else if (mCallManager.getState() == 4) {
            DebugLog.e(TAG, "onCreateView CallSession STATE_FINISHED");
            showHangupFragment(HangupFragment.TYPE_BY_HIM, 0, mCallManager.getLastErrorCode(), false);
        } else {
            DebugLog.e(TAG, "nothing to do!!");
        }
        return mLayout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CALL_ID, mCallId);
    }

    /**
     * Acts only on recreation; the in-call tag is a literal that must match the one used in
     * showTalkingFragment.
     */
    private void restoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            mIncomeOutgoFragment = (IncomeOutgoFragment) getChildFragmentManager().findFragmentByTag(
                    IncomeOutgoFragment.TAG);
            mTalkingFragment = (TalkingFragment) getChildFragmentManager().findFragmentByTag(
                    "TalkingFragment");
            mHangupFragment = (HangupFragment) getChildFragmentManager().findFragmentByTag(HangupFragment.TAG);
            mCallId = savedInstanceState.getInt(KEY_CALL_ID);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.i(TAG, "onResume " + this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isAbort) {
            return;
        }
        DebugLog.i(TAG, "onDestroy " + this);
        mCallManager.unregisterCallListener(mCallListener);
        TelephoneManager.getInstance().unregisterPhoneStateChangerListner(mPhoneStateChangeListener);
    }

    /**
     * Creates or reuses the tagged incoming-or-outgoing screen, fills it in and replaces the
     * overlay with it; synchronized, and skipped when the activity is gone or finishing.
     */
    protected synchronized void showIncomeOutgoFragment(boolean isIncoming, boolean isVideo,
            String remoteDisplayName, String remotePhone, String userName) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag(IncomeOutgoFragment.TAG);
        if (null == fragment) {
            DebugLog.i(TAG, "create new IncomeOutgoFragment");
            mIncomeOutgoFragment = new IncomeOutgoFragment();
        } else {
            DebugLog.i(TAG, "use existing IncomeOutgoFragment");
            mIncomeOutgoFragment = (IncomeOutgoFragment) fragment;
        }
        // Detaches the after-call screen so its timeout can no longer finish the activity once a
        // call screen is up again.
        if(mHangupFragment!=null){
            mHangupFragment.setListener(null);
        }

        mIncomeOutgoFragment.setCallType(isIncoming);
        mIncomeOutgoFragment.setIsVideo(isVideo);
        mIncomeOutgoFragment.setInfo(
                remoteDisplayName,
                remotePhone,
                userName);

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.overlay, mIncomeOutgoFragment, IncomeOutgoFragment.TAG);
        // commitAllowingStateLoss lets the swap run even after state was saved, at the cost of the
        // change being lost if the activity is later restored.
        transaction.commitAllowingStateLoss();

        // Result ignored: the screen shows whether or not focus is granted.
        requestAudioFocus();
    }

    private boolean requestAudioFocus() {
        // Transient focus on the music stream; returns true only when the request is granted.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(mFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
    }

    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(mFocusChangeListener);
    }

    private void showHangupFragment(final int hangupType, int duration, int errorCode, boolean isMeeting) {
        showHangupFragment(hangupType, duration, errorCode, 0, 0, isMeeting);
    }

    /**
     * When an after-call screen is already tagged it is reused as is and the new type, codes and
     * duration are dropped, so the first end event decides what it shows.
     */
    private synchronized void showHangupFragment(final int hangupType, int duration, int errorCode, int reason, int protocol,
            boolean isMeeting) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        // Dropping the in-call reference makes the next showTalkingFragment build a fresh instance
        // instead of reusing this one.
        mTalkingFragment = null;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(HangupFragment.TAG);
        if (null == fragment) {
            DebugLog.i(TAG, "create new HangupFragment");
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            mHangupFragment = new HangupFragment();
            transaction.replace(R.id.overlay, mHangupFragment, HangupFragment.TAG);
            transaction.commitAllowingStateLoss();
            // Set after commit, which only schedules the transaction, so these values are on the
            // object before it is attached.
            mHangupFragment.setListener(this);
            mHangupFragment.setHangupType(hangupType);
            mHangupFragment.setErrorCode(errorCode);
            mHangupFragment.setExtraCode(protocol, reason);
            mHangupFragment.setDuration(duration);
            mHangupFragment.setIsMeeting(isMeeting);
            // Focus is released only when the after-call screen is newly created.
            abandonFocus();
        } else {
            DebugLog.i(TAG, "use existing HangupFragment");
            mHangupFragment = (HangupFragment) fragment;
        }
    }

    /**
     * type is 1 for video and 0 for audio as callers pass it; isPause asks for video to start
     * muted.
     */
    private void showTalkingFragment(int type, boolean isPause) {
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }
        Fragment fragment = getChildFragmentManager().findFragmentByTag("TalkingFragment");
        // With no tagged fragment but a non-null field, the earlier transaction is taken as still
        // pending and the field is reused rather than adding a second instance.
        if (null == fragment) {
            if (mTalkingFragment == null) {
                DebugLog.i(TAG, "create new TalkingFragment");
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                mTalkingFragment = new TalkingFragment();
                // 如果通话界面已经隐藏，在接起通话前也要进行默认视频静音
                if (!CallActivity.isShowing() && !mCallManager.isTalking()) {
                    // Saves the current camera mute state before the camera is forced off below.
                    mCallManager.isCameraLastMute.set(mCallManager.getCameraMuteState());
                    mTalkingFragment.setVideoDefaultMute();
                    // 手动停用摄像头
                    mCallManager.setLocalVideoEnabled(false);
                }
                transaction.replace(R.id.overlay, mTalkingFragment, "TalkingFragment");
                transaction.commitAllowingStateLoss();
            }
        } else {
            DebugLog.i(TAG, "use existing TalkingFragment");
            mTalkingFragment = (TalkingFragment) fragment;
        }
        // Listener and type are applied on every path, including reuse of an existing fragment.
        mTalkingFragment.setListener(this);
        mTalkingFragment.setCallType(type);
        if (isPause) {
            DebugLog.e(TAG, "call is establised but fragment is paused, so mute video!!");
            mTalkingFragment.setVideoDefaultMute();
        }
    }

    @Override
    public void onHangupFragmentTimeout() {
        DebugLog.i(TAG, "onHangupFragmentTimeout");
        // The after-call screen has timed out, so the whole host activity closes.
        mActivity.finish();
    }

    @Override
    public void onTalkingHangup() {
        DebugLog.i(TAG, "onTalkingHangup");
        mCallManager.hangUp();
    }

}
