/*
 * Drives the call manager singleton through whole calls under Robolectric, with FarEnd playing the
 * remote side and SdkTestSupport.idle() letting queued work run between steps. setUp starts the
 * SDK and registers one adapter that turns each callback into a short string in events, so each
 * test checks both the order of callbacks and the manager's getters. tearDown hangs up any call
 * still open before dropping the adapter, so a failing test does not leave the shared singleton
 * busy for the next one. The talk helper places an outgoing call, has the far end answer and idles
 * after each step, leaving the call established.
 */
package com.lanvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.CallStatistic;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import ylLogic.FarEnd;

@RunWith(RobolectricTestRunner.class)
public class CallManagerTest {
    private CallManager cm;
    /**
     * Copy-on-write, so the test thread can read or clear the list while callbacks append to it,
     * with no extra locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CallManager.CallAdapter listener = new CallManager.CallAdapter() {
        @Override
        public void onConnecting(CallSession s) {
            events.add("connecting");
        }

        @Override
        public void onRingback(CallSession s) {
            events.add("ringback");
        }

        @Override
        public void onCallEstablished(CallSession s) {
            events.add("established");
        }

        @Override
        public void onCallFinished(CallSession s, int errorCode, int extraCode) {
            // Records hangupByMe so tests can tell a local hang-up from one ended by the far side.
            events.add("finished byMe=" + s.hangupByMe);
        }

        @Override
        public void onCallFailed(CallSession s, int errorCode, int extraCode) {
            events.add("failed " + errorCode + " " + extraCode);
        }

        @Override
        public void onHold(boolean hold) {
            events.add("hold " + hold);
        }

        @Override
        public void onMuteByHim(boolean mute) {
            events.add("farMute " + mute);
        }

        @Override
        public void onScreenShare(boolean share) {
            events.add("share " + share);
        }

        @Override
        public void onScreenShareEstablish() {
            events.add("shareEstablished");
        }

        @Override
        public void onVideoSizeChanged(int videoType, double ratio) {
            events.add("size " + videoType + " " + ratio);
        }

        @Override
        public void onStreamPackLost() {
            events.add("lost");
        }
    };

    @Before
    public void setUp() {
        SdkTestSupport.start();
        cm = CallManager.getInstance();
        cm.registerCallListener(listener);
    }

    @After
    public void tearDown() {
        // Idling after the hang-up lets the finish callback arrive before the listener is removed.
        if (cm.isBusy()) {
            cm.hangUp();
            SdkTestSupport.idle();
        }
        cm.unregisterCallListener(listener);
    }

    private int talk(String number) {
        // Same argument list as in farEndRejectionFailsTheCallWithItsCode except the Boolean,
        // which is TRUE here.
        int id = cm.call(CallParams.create(number, 0, 3, false, 0, Boolean.TRUE, true, null));
        // Idle before answering so the call has reached the far end; the second idle delivers the
        // established callback.
        SdkTestSupport.idle();
        FarEnd.answer();
        SdkTestSupport.idle();
        return id;
    }

    @Test
    public void inCallControlsReachTheEngine() {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Index 0 is the back camera and index 1 the front one, so getCameraCount() sees two and
        // switching has somewhere to go.
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);

        int id = talk("2001");
        assertEquals(Arrays.asList("connecting", "ringback", "established"), events);
        assertTrue(cm.isTalking());
        cm.mute();
        assertTrue(cm.updateSession().isMute);
        cm.unMute();
        assertFalse(cm.updateSession().isMute);
        cm.sendDTMF("5", false);
        cm.sendDTMF("#", true);
        // Digits collect at the far end in send order whatever the boolean flag: "5" then "#"
        // gives "5#".
        assertEquals("5#", FarEnd.dtmf(id));
        cm.setAudioMode(CallManager.AUDIO_MODE_HANDSET);
        assertEquals("2", FarEnd.config("audio.mode"));

        assertEquals(2, cm.getCameraCount());
        // Switching to the front camera and then toggling once more leaves the engine on
        // "camera0", the back camera registered above.
        cm.switchCamera(CallManager.CAMERA_FACING_FRONT);
        cm.switchCamera();
        assertEquals("camera0", FarEnd.config("camera"));
        // The camera mute state is the inverse of the enabled flag passed here.
        cm.setLocalVideoEnabled2(false);
        assertTrue(cm.getCameraMuteState());
        cm.setLocalVideoEnabled2(true);
        assertFalse(cm.getCameraMuteState());

        cm.hangUp();
        SdkTestSupport.idle();
        assertEquals("finished byMe=true", events.get(events.size() - 1));
        assertFalse(cm.isBusy());
    }

    @Test
    public void farEndEventsReachListenersAndStreamLossHangsUpAfterFiveSeconds() {
        talk("2002");
        // Cleared so that only the far-end events below are compared.
        events.clear();
        FarEnd.hold(true);
        FarEnd.farMute(true);
        FarEnd.shareStart();
        FarEnd.videoSize(2, 1.5);
        // One idle delivers all four far-end events, in the order they were sent.
        SdkTestSupport.idle();
        assertTrue(cm.isHoldByHim() && cm.isMuteByHim() && cm.hasScreenShare());
        assertEquals(1.5f, cm.getVideoRatio(2), 1e-4);
        // Video type 1 never got a size, so its ratio stays at DEFAULT_VIDEO_RATIO.
        assertEquals(CallManager.DEFAULT_VIDEO_RATIO, cm.getVideoRatio(1), 1e-6);
        FarEnd.hold(false);
        FarEnd.shareStop();
        SdkTestSupport.idle();
        assertFalse(cm.hasScreenShare());
        // shareStart produces two callbacks, "share true" then "shareEstablished", while shareStop
        // produces only "share false".
        assertEquals(Arrays.asList("hold true", "farMute true", "share true", "shareEstablished", "size 2 1.5", "hold false", "share false"), events);

        FarEnd.streamLost();
        SdkTestSupport.idle();
        // Stream loss starts a timed hang-up on the main looper: at 4900 ms the call is still up,
        // and after another 200 ms (5100 ms in all) it has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertTrue(cm.isBusy());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        SdkTestSupport.idle();
        assertFalse(cm.isBusy());
        // The hang-up caused by stream loss is reported as ended by this side.
        assertEquals(Arrays.asList("lost", "finished byMe=true"), events.subList(events.size() - 2, events.size()));
    }

    @Test
    public void volumeIsClampedPersistedAndHandedToTheEngine() {
        // Volume is clamped to 0..100 (-5 becomes 0, 130 becomes 100), and the clamped value goes
        // both to the engine and to the default shared preferences.
        cm.setVolumn(-5);
        assertEquals(0, cm.getVolumn());
        assertEquals("0", FarEnd.config("audio.volume"));
        cm.setVolumn(130);
        assertEquals(100, cm.getVolumn());
        assertEquals("100", FarEnd.config("audio.volume"));
        // The -1 default proves that the value was really written.
        assertEquals(100, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getInt(CallManager.KEY_VOLUMN, -1));
    }

    @Test
    public void staleOrInvalidFinishDoesNotEndTheCurrentCall() {
        int id = talk("2003");
        events.clear();
        // A fresh adapter bound to cm feeds engine callbacks straight in, bypassing FarEnd.
        LogicListenerAdapter adapter = new LogicListenerAdapter(cm);
        // Finish and failure events for any id other than the current call's, including 0, are
        // ignored: no callback fires and the session is kept.
        adapter.OnCallFinish(id + 100, 0, 0, 2);
        adapter.OnCallFinish(0, 0, 0, 2);
        adapter.OnCallFailed(id + 100, 1, 486, 2);
        assertTrue(cm.isTalking());
        assertEquals(id, cm.getCacheSession().getId());
        assertTrue(events.isEmpty());
    }

    @Test
    public void secondIncomingCallWhileBusyIsRefusedByItsId() {
        int id = talk("2004");
        events.clear();
        // The second incoming call is ended locally by its own id (state 4, shutdown by local),
        // while the first call stays in state 3 and no listener hears anything.
        int second = FarEnd.callIn("2005", "", false);
        SdkTestSupport.idle();
        assertEquals(4, FarEnd.call(second).m_iCallState);
        assertTrue(FarEnd.call(second).m_bShutdownByLocal);
        assertEquals(3, FarEnd.call(id).m_iCallState);
        assertEquals(id, cm.getCacheSession().getId());
        assertTrue(events.isEmpty());
    }

    @Test
    public void farEndRejectionFailsTheCallWithItsCode() {
        // Unlike talk, the far end never answers; the call is rejected instead.
        cm.call(CallParams.create("2007", 0, 3, false, 0, Boolean.FALSE, true, null));
        SdkTestSupport.idle();
        FarEnd.reject(486);
        SdkTestSupport.idle();
        // The failure reaches listeners with errorCode 1 and the rejection code as extraCode, and
        // getLastExtraCode() still returns 486 after the call has ended.
        assertEquals("failed 1 486", events.get(events.size() - 1));
        assertEquals(486, cm.getLastExtraCode());
        assertFalse(cm.isBusy());
    }

    @Test
    public void statisticsArePolledWhileTalkingAndTheFirstSampleIsDropped() throws Exception {
        // offer() drops samples beyond ten instead of blocking the callback.
        final BlockingQueue<CallStatistic> samples = new ArrayBlockingQueue<>(10);
        CallManager.CallStatisticUpdateListener l = new CallManager.CallStatisticUpdateListener() {
            @Override
            public void onNetworkUnstableChange(boolean visible) {
            }

            @Override
            public void onCallStatisticUpdated(CallStatistic s) {
                samples.offer(s);
            }
        };
        cm.registerCallStatisticListener(l);
        try {
            // Network figures are set before the call; loss rate 4 comes back as lossRate 4 and
            // signal level 1.
            FarEnd.network(4, 400);
            long start = System.currentTimeMillis();
            talk("2006");
            // Right after the call is established, before any sample, the cached level is the
            // maximum.
            assertEquals(CallManager.MAX_SIGNAL_LEVEL, cm.getCachedSignalLevel());
            // As the test name says, the first polled sample is dropped, so the first one
            // delivered comes at least 2400 ms after the call was placed.
            CallStatistic s = samples.poll(6, TimeUnit.SECONDS);
            assertTrue(System.currentTimeMillis() - start >= 2400);
            assertEquals(4f, s.lossRate, 0);
            assertEquals(1, s.getSignalLevel());
            assertEquals(1, cm.getCachedSignalLevel());
            assertSame(s, cm.getCachedCallStatistic());

            cm.hangUp();
            SdkTestSupport.idle();
            // After hang-up, three quiet seconds show that polling has stopped.
            samples.clear();
            assertNull(samples.poll(3, TimeUnit.SECONDS));
        } finally {
            // In finally, so a failed assertion does not leave this listener on the singleton.
            cm.unregisterCallStatisticListener(l);
        }
    }
}
