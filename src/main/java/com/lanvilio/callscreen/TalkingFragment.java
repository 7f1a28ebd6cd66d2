/*
 * Drives the in-call screen from CallManager. A call listener registered in onCreate, with the
 * fragment's handler, updates the far-end name, the notice line and the share surface. initView
 * wires every button and key, reads the session and starts a once-a-second timer. The notice line
 * is rebuilt from the hold and packet-loss flags kept here plus CallManager's mute-by-far-end and
 * screen-share state. Video surfaces are made once per call and parked in UiCache, so a recreated
 * view re-parents the same ones. onDestroyView stops the timer and drops the layout; onDestroy
 * unregisters the listener.
 */
package com.lanvilio.callscreen;

import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvilio.base.model.ConferenceInfo;
import com.lanvilio.callscreen.function.OnInviteListener;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.InviteItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The talking screen: far end, call time and far-end notices, the video views of a video call,
 * and the in-call controls. Invite, upgrade to meeting, share and the DTMF keypad show as the
 * TalkConfigure flags allow.
 */
public class TalkingFragment extends BaseCallFragment implements View.OnClickListener {
    /**
     * A key's index here picks the character at the same index of DTMF_CHARS, so both must keep
     * the same order and length. For example, dtmf_star is index 10, which gives '*'.
     */
    private static final int[] DTMF_KEYS = {R.id.dtmf_0, R.id.dtmf_1, R.id.dtmf_2, R.id.dtmf_3,
            R.id.dtmf_4, R.id.dtmf_5, R.id.dtmf_6, R.id.dtmf_7, R.id.dtmf_8, R.id.dtmf_9,
            R.id.dtmf_star, R.id.dtmf_pound};
    private static final String DTMF_CHARS = "0123456789*#";

    public interface Listener {
        void onTalkingHangup();
    }

    /**
     * Receives the hangup click; the fragment does not end the call itself.
     */
    private Listener mListener;
    /**
     * 0 is audio and 1 is video, as set by setCallType; the default is 0.
     */
    private int mCallType;
    /**
     * mMuted, mHandsfree and mCameraMuted start false and flip only on their button clicks, which
     * also set each button's selected look.
     */
    private boolean mMuted;
    private boolean mHandsfree;
    private boolean mCameraMuted;
    /**
     * Once onStreamPackLost sets it, nothing here clears it, so the lost-stream notice stays for
     * the rest of this fragment.
     */
    private boolean mStreamLost;
    /**
     * The far end's hold state, seeded from the session in initView and then updated by onHold.
     */
    private boolean mHeld;
    /**
     * Null before initView and after onDestroyView. Methods that can run outside view callbacks
     * check it first.
     */
    private View mLayout;
    /**
     * Bound to the looper of the thread that creates the fragment. The timer runs on it, and it is
     * passed to registerCallListener.
     */
    private final Handler mHandler = new Handler();
    private final CallManager mCallManager = CallManager.getInstance();

    private final CallManager.CallAdapter mCallListener = new CallManager.CallAdapter() {
        @Override
        public void onHold(boolean hold) {
            mHeld = hold;
            refreshNotice();
        }

        @Override
        public void onMuteByHim(boolean mute) {
            refreshNotice();
        }

        @Override
        public void onScreenShare(boolean share) {
            refreshNotice();
        }

        @Override
        public void onScreenShareReset() {
            // Points the engine back at the share surface still kept in UiCache. Nothing happens
            // if no video surfaces were ever made.
            SurfaceView[] views = UiCache.getVideoViews();
            if (views != null) {
                mCallManager.setScreenShareView(views[2]);
            }
        }

        @Override
        public void onStreamPackLost() {
            mStreamLost = true;
            refreshNotice();
        }

        @Override
        public void onCallDataChanged(int callId) {
            showFarEnd();
        }
    };

    private final Runnable mTimer = new Runnable() {
        @Override
        public void run() {
            CallSession session = mCallManager.getCacheSession();
            // Shows nothing until the session has an establish time, but keeps rescheduling.
            if (mLayout != null && session != null && session.establishTimeMills > 0) {
                // With 3725 s elapsed this prints 01:02:05: 3725/3600 = 1, 3725/60 % 60 = 62 % 60
                // = 2, and 3725 % 60 = 5. Hours are not wrapped.
                int s = (int) ((System.currentTimeMillis() - session.establishTimeMills) / 1000);
                ((TextView) mLayout.findViewById(R.id.talk_timer)).setText(
                        String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
            }
            // Reposts itself every second until onDestroyView removes it; the direct run() in
            // initView starts the chain.
            mHandler.postDelayed(this, 1000);
        }
    };

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * 0 audio, 1 video.
     */
    public void setCallType(int type) {
        // Before the view exists only the type is stored, and initView applies it later.
        mCallType = type;
        if (mLayout != null) {
            showMedia();
        }
    }

    /**
     * The local video starts muted; the camera button turns it on again.
     */
    public void setVideoDefaultMute() {
        // Also kept for a later initView, which disables local video while this flag is set.
        mCameraMuted = true;
        if (mLayout != null) {
            mCallManager.setLocalVideoEnabled(false);
            mLayout.findViewById(R.id.talk_camera_mute).setSelected(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life, not just the view's, so events still update
        // fields while no view exists. Their view work then returns early on a null layout.
        mCallManager.registerCallListener(mCallListener, mHandler);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.tk_talking_fragment;
    }

    @Override
    protected void initView(View v) {
        mLayout = v;
        // The config flags decide which optional buttons show. The upgrade button also hides once
        // the call is already a meeting.
        TalkConfigure cfg = TalkManager.getCfg();
        int[] buttons = {R.id.talk_mute, R.id.talk_speaker, R.id.talk_camera_mute, R.id.talk_camera_switch,
                R.id.talk_dtmf, R.id.talk_invite, R.id.talk_upgrade, R.id.talk_share, R.id.talk_hangup};
        for (int id : buttons) {
            v.findViewById(id).setOnClickListener(this);
        }
        for (int id : DTMF_KEYS) {
            v.findViewById(id).setOnClickListener(this);
        }
        v.findViewById(R.id.talk_dtmf).setVisibility(cfg.MENU_DTMF_VISIBLE ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.talk_invite).setVisibility(cfg.MENU_INVITE_VISIBLE ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.talk_upgrade).setVisibility(
                cfg.MENU_UPGRADE_MEETING_VISIBLE && !mCallManager.isMeeting() ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.talk_share).setVisibility(cfg.IS_ENABLE_SHARE_CONFERENCE ? View.VISIBLE : View.GONE);
        // Reapplies a camera mute requested before the view existed or kept from an earlier view.
        v.findViewById(R.id.talk_camera_mute).setSelected(mCameraMuted);
        if (mCameraMuted) {
            mCallManager.setLocalVideoEnabled(false);
        }
        SeekBar volume = (SeekBar) v.findViewById(R.id.talk_volume);
        // The seek bar starts at the engine's volume. Only user drags write back, so this
        // setProgress does not echo to the engine.
        volume.setProgress(mCallManager.getVolumn());
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    mCallManager.setVolumn(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // The session returned here seeds the hold flag, and a null session counts as not held.
        CallSession session = mCallManager.updateSession();
        mHeld = session != null && session.isHold;
        showFarEnd();
        showMedia();
        refreshNotice();
        // Runs the first tick now, so the time shows at once, and schedules the next.
        mTimer.run();
    }

    private void showFarEnd() {
        CallSession session = mCallManager.getCacheSession();
        if (mLayout == null || session == null) {
            return;
        }
        ((TextView) mLayout.findViewById(R.id.talk_name)).setText(session.getFitDisplayName());
        ((TextView) mLayout.findViewById(R.id.talk_number)).setText(session.remoteUserName);
    }

    /**
     * A video call gets the remote, local and share surfaces (kept in UiCache while the call
     * lasts) and the camera buttons; an audio call hides them.
     */
    private void showMedia() {
        boolean video = mCallType == 1;
        int cameraVisibility = video ? View.VISIBLE : View.GONE;
        // The switch button shows only for video with more than one camera.
        mLayout.findViewById(R.id.talk_camera_mute).setVisibility(cameraVisibility);
        mLayout.findViewById(R.id.talk_camera_switch).setVisibility(
                video && mCallManager.getCameraCount() > 1 ? View.VISIBLE : View.GONE);
        int[] containers = {R.id.talk_remote_video, R.id.talk_local_video, R.id.talk_share_video};
        int[] surfaces = {R.id.talk_remote_surface, R.id.talk_local_surface, R.id.talk_share_surface};
        // Every container is emptied first, so switching from video to audio removes the surfaces.
        for (int id : containers) {
            ((ViewGroup) mLayout.findViewById(id)).removeAllViews();
        }
        if (!video) {
            return;
        }
        SurfaceView[] views = UiCache.getVideoViews();
        // On the call's first video display, three surfaces are made, given the surface ids,
        // cached, and handed to the engine as remote, local and share by index. Later displays
        // reuse them without handing them to the engine again.
        if (views == null) {
            views = new SurfaceView[containers.length];
            for (int i = 0; i < views.length; i++) {
                // The application context keeps these surfaces, which outlive this view in
                // UiCache, from holding the activity.
                views[i] = new SurfaceView(mActivity.getApplicationContext());
                views[i].setId(surfaces[i]);
            }
            UiCache.setVideoViews(views);
            mCallManager.setRemoteVideoView(views[0]);
            mCallManager.setLocalVideoView(views[1]);
            mCallManager.setScreenShareView(views[2]);
        }
        for (int i = 0; i < views.length; i++) {
            // A surface still in an old layout must be detached first, since a view can have only
            // one parent and addView would throw otherwise.
            if (views[i].getParent() != null) {
                ((ViewGroup) views[i].getParent()).removeView(views[i]);
            }
            ((ViewGroup) mLayout.findViewById(containers[i])).addView(views[i]);
        }
    }

    private void refreshNotice() {
        if (mLayout == null) {
            return;
        }
        // Each present notice is followed by a space, and the final trim drops the trailing one.
        // So held plus muted gives the two texts joined by one space.
        StringBuilder notice = new StringBuilder();
        if (mHeld) {
            notice.append(getString(R.string.tk_hold_by_him)).append(' ');
        }
        if (mCallManager.isMuteByHim()) {
            notice.append(getString(R.string.tk_mute_by_him)).append(' ');
        }
        if (mCallManager.hasScreenShare()) {
            notice.append(getString(R.string.tk_screen_share)).append(' ');
        }
        if (mStreamLost) {
            notice.append(getString(R.string.tk_stream_lost));
        }
        ((TextView) mLayout.findViewById(R.id.talk_notice)).setText(notice.toString().trim());
        // The share surface shows only in a video call with an active screen share.
        mLayout.findViewById(R.id.talk_share_video).setVisibility(
                mCallManager.hasScreenShare() && mCallType == 1 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        println("onClick " + getResources().getResourceEntryName(id));
        // DTMF keys are checked first; an index from 0 to 11 picks the character.
        int key = indexOf(DTMF_KEYS, id);
        if (key >= 0) {
            String value = String.valueOf(DTMF_CHARS.charAt(key));
            // Sends the tone and echoes the digit into the input line.
            mCallManager.sendDTMF(value, true);
            ((TextView) mLayout.findViewById(R.id.talk_dtmf_input)).append(value);
        } else if (id == R.id.talk_hangup) {
            if (mListener != null) {
                // Without a listener, hangup does nothing.
                mListener.onTalkingHangup();
            }
        } else if (id == R.id.talk_mute) {
            mMuted = !mMuted;
            if (mMuted) {
                mCallManager.mute();
            } else {
                mCallManager.unMute();
            }
            v.setSelected(mMuted);
        } else if (id == R.id.talk_speaker) {
            mHandsfree = !mHandsfree;
            // The first click goes to handsfree, because the flag starts false.
            mCallManager.setAudioMode(mHandsfree ? CallManager.AUDIO_MODE_HANDSFREE : CallManager.AUDIO_MODE_HANDSET);
            v.setSelected(mHandsfree);
        } else if (id == R.id.talk_camera_mute) {
            mCameraMuted = !mCameraMuted;
            // Selected means the camera is off.
            mCallManager.setLocalVideoEnabled(!mCameraMuted);
            v.setSelected(mCameraMuted);
        } else if (id == R.id.talk_camera_switch) {
            mCallManager.switchCamera();
        } else if (id == R.id.talk_dtmf) {
            View pad = mLayout.findViewById(R.id.talk_dtmf_pad);
            // Toggles the keypad; the button shows as selected while the pad is visible.
            pad.setVisibility(pad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            v.setSelected(pad.getVisibility() == View.VISIBLE);
        } else if (id == R.id.talk_invite) {
            TalkManager.getInstance().inviteMember(getChildFragmentManager(), mInviteListener);
        } else if (id == R.id.talk_upgrade) {
            // Upgrades with no extra numbers and keeps the current audio or video kind.
            mCallManager.upgradeTalkToConference(new ArrayList<String>(), mCallManager.isVideo());
        } else if (id == R.id.talk_share) {
            // Share sends the far end's user name as the number and its display name as the
            // subject. With no cached session, nothing is shared.
            CallSession session = mCallManager.getCacheSession();
            if (session != null) {
                ConferenceInfo info = new ConferenceInfo(session.remoteUserName, session.getFitDisplayName());
                String content = TalkManager.getInstance().getShareContent(mActivity, info);
                TalkManager.getInstance().sendShareMessage(mActivity, content, info);
            }
        }
    }

    /**
     * Numbers picked by the host join the meeting, or turn a two-party call into one.
     */
    private final OnInviteListener mInviteListener = new OnInviteListener() {
        @Override
        public void onInvite(ArrayList<String> numbers) {
            // In a meeting, each number becomes an InviteItem with only its number set. Otherwise
            // the call is upgraded to a conference with these numbers.
            if (mCallManager.isMeeting()) {
                List<InviteItem> items = new ArrayList<>();
                for (String number : numbers) {
                    InviteItem item = new InviteItem();
                    item.number = number;
                    items.add(item);
                }
                mCallManager.inviteContact(items);
            } else {
                mCallManager.upgradeTalkToConference(numbers, mCallManager.isVideo());
            }
        }
    };

    /**
     * A linear search that returns the first matching index or -1.
     */
    private static int indexOf(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onDestroyView() {
        // Stops the timer so it no longer reposts. The layout is dropped so later callbacks skip
        // view work.
        mHandler.removeCallbacks(mTimer);
        mLayout = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        mCallManager.unregisterCallListener(mCallListener);
        super.onDestroy();
    }
}
