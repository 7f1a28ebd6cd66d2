/*
 * Drives whole calls through the call screens. Calls are placed through jsmethods or arrive from
 * FarEnd, and the far end's answers, rejects, hold and media changes are simulated before the
 * tests read the texts and views the screens show. TalkManager is reached through getInstance, so
 * a host interface set by one test is cleared in a finally block to keep it from reaching the
 * others.
 */
package com.lanvilio.callscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;

import com.lanvilio.base.model.ConferenceInfo;
import com.lanvilio.callscreen.function.OnInviteListener;
import com.lanvilio.callscreen.member.DefaultMeetingControlDelegate;
import com.lanvilio.callscreen.member.IMeetingControlDelegate;
import com.lanvilio.callscreen.member.MeetingMemberListFragment;
import com.lanvilio.callscreen.ringbell.DefaultRingBellDelegate;
import com.lanvilio.callscreen.ringbell.IRingBellDelegate;
import com.lanvilio.callscreen.ringbell.IncomeOutgoFragment;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.LogicListenerAdapter;
import com.lanvilio.common.data.CallParams;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import ylLogic.FarEnd;

public class CallScreensTest extends CallScreenTestBase {

    /**
     * Places the call, builds the screen it opened, then lets the far end answer and runs the
     * resulting callbacks.
     */
    private void dialAndAnswer(String number, boolean video) throws Exception {
        js("call", "{\"id\":\"" + number + "\",\"isVideo\":" + video + "}");
        openScreen();
        FarEnd.answer();
        idle();
    }

    @Test
    public void incomingIsAnsweredOrRefusedAndASecondOneRefused() throws Exception {
        // Registered before the first incoming call arrives.
        js("addListener", "{}");
        FarEnd.callIn("8002", "Alice", false);
        idle();
        openScreen();
        // A second incoming call while the first still rings must end in call state 4 without
        // replacing the number on screen.
        int second = FarEnd.callIn("8003", "", false);
        idle();
        assertEquals(4, FarEnd.call(second).m_iCallState);
        assertEquals("8002", text(R.id.io_number));
        click(R.id.io_answer);
        assertEquals("Alice", text(R.id.talk_name));
        FarEnd.hangup();
        idle();
        assertEquals("对方已挂断", text(R.id.hangup));

        FarEnd.callIn("8004", "", false);
        idle();
        openScreen();
        click(R.id.io_refuse);
        assertEquals("您已挂断", text(R.id.hangup));
    }

    @Test
    public void systemCallGoingOffHookHangsUp() throws Exception {
        dialAndAnswer("8001", false);
        int id = FarEnd.currentCallId();
        // Switching the system phone to off-hook during a call ends the SDK call from this side.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertEquals(4, FarEnd.call(id).m_iCallState);
        assertEquals("您已挂断", text(R.id.hangup));
    }

    @Test
    public void emptyNumberAndBusyShowTheFailureScreen() throws Exception {
        // An empty number still opens a screen, but it lands directly on the failure page.
        js("call", "{\"id\":\"\"}");
        openScreen();
        assertEquals("呼叫失败", text(R.id.hangup));
        assertEquals("未知错误", text(R.id.duration));

        dialAndAnswer("8001", false);
        // Starting another call from the talking fragment while one is up fails instead of
        // replacing the current call.
        MainCallFragment main = (MainCallFragment) screen.get().getSupportFragmentManager()
                .findFragmentByTag(MainCallFragment.TAG);
        main.startCall(CallParams.create("8009", 0, 3, false, 0, false, true, null));
        idle();
        assertEquals("呼叫失败", text(R.id.hangup));
    }

    @Test
    public void talkEventsAndDelegatesGoToTheHost() throws Exception {
        // Posted before any host is set, so it must not fail when there is no host.
        TalkManager.getInstance().postTalkEvent(25, null);
        idle();
        // Without a host, the delegate getters fall back to the default ring bell and meeting
        // control.
        assertTrue(TalkManager.getInstance().getRingBellDelegate(null, false) instanceof DefaultRingBellDelegate);
        assertTrue(TalkManager.getInstance().getMeetingControlDelegate(null) instanceof DefaultMeetingControlDelegate);
        final List<String> events = new ArrayList<>();
        final IRingBellDelegate bell = new IRingBellDelegate() {
            @Override
            public void startRing() {
                events.add("ring");
            }

            @Override
            public void stopRing() {
                events.add("stop");
            }
        };
        TalkManager.getInstance().setExtInterface(new HostStub() {
            @Override
            public void onTalkEvent(int type, Bundle data) {
                // Records each event as its type, or as "type key_1/key_2" when data comes with
                // it.
                events.add(type + (data == null ? "" : " " + data.getInt("key_1") + "/" + data.getInt("key_2")));
            }

            @Override
            public IRingBellDelegate getRingBellDelegate(IncomeOutgoFragment fragment, boolean isVideo) {
                return bell;
            }
        });
        try {
            js("call", "{\"id\":\"8003\"}");
            openScreen();
            // A 486 reject makes the host ring, stop ringing and get event 25 with key_1 1 and
            // key_2 486. The order of the three events is not checked.
            FarEnd.reject(486);
            idle();
            assertEquals(events.toString(), 3, events.size());
            assertTrue(events.containsAll(java.util.Arrays.asList("ring", "stop", "25 1/486")));
            dialAndAnswer("8005", false);
            // Calls the logic listener directly; the 480 passed here reaches the host as key_2,
            // with key_1 0.
            new LogicListenerAdapter(CallManager.getInstance()).OnCallFinish(FarEnd.currentCallId(), 0, 480, 2);
            idle();
            assertEquals("25 0/480", events.get(events.size() - 1));
        } finally {
            // TalkManager outlives the test, so the host is cleared even when an assertion fails.
            TalkManager.getInstance().setExtInterface(null);
        }
    }

    @Test
    public void talkingScreenControls() throws Exception {
        // The configuration is set before dialing so it shapes the talking screen; with the DTMF
        // menu off, its button is not shown.
        TalkConfigure cfg = new TalkConfigure();
        cfg.MENU_DTMF_VISIBLE = false;
        TalkManager.getInstance().initCfg(cfg);
        dialAndAnswer("8001", true);
        assertFalse(shown(R.id.talk_dtmf));
        assertTrue(shown(R.id.talk_remote_surface) && shown(R.id.talk_local_surface));
        FarEnd.takeJournal();

        SeekBar volume = (SeekBar) view(R.id.talk_volume);
        // Calls the seek bar's listener as if the user dragged it to 70.
        shadowOf(volume).getOnSeekBarChangeListener().onProgressChanged(volume, 70, true);
        click(R.id.talk_speaker);
        // Two mute clicks toggle mute on and then off, and both show in the journal with the call
        // id.
        click(R.id.talk_mute);
        click(R.id.talk_mute);
        assertEquals(70, CallManager.getInstance().getVolumn());
        int id = FarEnd.currentCallId();
        List<String> journal = FarEnd.takeJournal();
        assertTrue(journal.toString(), journal.containsAll(java.util.Arrays.asList(
                "config audio.volume = 70", "config audio.mode = 1", "mute " + id, "unMute " + id)));

        FarEnd.hold(true);
        FarEnd.farMute(true);
        FarEnd.shareStart();
        idle();
        // Far-end notices are joined with single spaces in the order hold, mute, share.
        assertEquals("对方已保持通话 对方已静音 对方正在共享屏幕", text(R.id.talk_notice));
        assertTrue(shown(R.id.talk_share_surface));
        FarEnd.shareStop();
        FarEnd.hold(false);
        idle();
        // Clearing hold and share leaves only the mute notice, and the share view goes away.
        assertEquals("对方已静音", text(R.id.talk_notice));
        assertFalse(shown(R.id.talk_share_surface));

        FarEnd.streamLost();
        idle();
        assertTrue(text(R.id.talk_notice).endsWith("网络中断，通话即将结束"));
        // After the stream is lost the screen waits before hanging up; 5000 ms of looper time is
        // enough to reach the hang-up page.
        idleFor(5000);
        assertEquals("您已挂断", text(R.id.hangup));
    }

    /** A host that answers nothing. */
    private static class HostStub implements ExternalInterface {
        @Override
        public void print(int priority, String tag, String msg) {
        }

        @Override
        public void inviteMember(FragmentManager fm, OnInviteListener listener, String[] list) {
        }

        @Override
        public void onTalkEvent(int type, Bundle data) {
        }

        @Override
        public void sendShareMessage(Activity context, String content, ConferenceInfo conference) {
        }

        @Override
        public String getShareContent(Activity context, ConferenceInfo conference) {
            return null;
        }

        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            return false;
        }

        @Override
        public IRingBellDelegate getRingBellDelegate(IncomeOutgoFragment fragment, boolean isVideo) {
            return null;
        }

        @Override
        public IMeetingControlDelegate getMeetingControlDelegate(MeetingMemberListFragment fragment) {
            return null;
        }

        @Override
        public void onClickFloatWin(Context context) {
        }
    }
}
