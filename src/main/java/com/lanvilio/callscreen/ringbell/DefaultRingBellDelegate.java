/*
 * Plays the default ring or ring-back tone for the ringing screen. startRing first stops anything
 * already playing, so repeated starts never overlap, then chooses the tone by the fragment's
 * incoming flag.
 */
package com.lanvilio.callscreen.ringbell;

import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;

/**
 * Used when the host supplies no ring-bell delegate: the system ringtone for an incoming call, the
 * ring-back tone for an outgoing one.
 */
public class DefaultRingBellDelegate implements IRingBellDelegate {
    private final IncomeOutgoFragment mFragment;
    private Ringtone mRingtone;
    private ToneGenerator mToneGenerator;

    public DefaultRingBellDelegate(IncomeOutgoFragment fragment, boolean isVideo) {
        // isVideo is not kept, so video and audio calls ring alike.
        mFragment = fragment;
    }

    @Override
    public void startRing() {
        stopRing();
        if (mFragment.isIncoming()) {
            mRingtone = RingtoneManager.getRingtone(mFragment.getActivity(),
                    RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            // getRingtone can return null, and then no ring plays.
            if (mRingtone != null) {
                mRingtone.play();
            }
        } else {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, ToneGenerator.MAX_VOLUME);
            mToneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
        }
    }

    @Override
    public void stopRing() {
        if (mRingtone != null) {
            mRingtone.stop();
            mRingtone = null;
        }
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            // The generator is released and dropped, so each outgoing start makes a new one.
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }
}
