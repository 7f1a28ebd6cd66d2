/*
 * Drives the ZyLanvilio module through its JavaScript entry points with js(name, json) and checks
 * the answers collected in results. It follows calls onto CallActivity's screens using the helpers
 * of CallScreenTestBase. The FarEnd engine double lets tests place, answer or fail calls and
 * inits, and it keeps a journal of the calls made to it. takeJournal returns and empties that
 * journal, so several tests take it first; the later take then holds only what the step under test
 * caused.
 */
package com.velnelia.zyyealink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanvilio.callscreen.CallActivity;
import com.lanvilio.callscreen.CallScreenTestBase;
import com.lanvilio.callscreen.R;
import com.lanvilio.callscreen.TalkConfigure;
import com.lanvilio.callscreen.TalkManager;
import com.lanvilio.common.data.SipProfile;
import com.lanvilio.sdk.LanvilioApi;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import ylLogic.FarEnd;
import ylLogic.JavaInterface;

public class ZyLanvilioTest extends CallScreenTestBase {

    @Test
    public void initAnswersWhenTheEngineIsReadyAndAtOnceAfter() throws Exception {
        // The base setup has already run init, so a second init answers at once with exactly one
        // more result.
        assertEquals("初始化完成", lastResult());
        int before = results.size();
        js("init", "{}");
        assertEquals(before + 1, results.size());
        // the engine's init fails: NativeInit hands its code to the module
        FarEnd.failInit(7);
        try {
            JavaInterface.getInstance().Init(app, new Handler(Looper.getMainLooper()));
            idle();
        } finally {
            FarEnd.failInit(0);
        }
        assertEquals("初始化失败：7", lastResult());
    }

    @Test
    public void cloudStatesReachTheListenerAsText() throws Exception {
        js("addListener", "{}");
        assertEquals("添加全局监听成功", lastResult());
        int from = results.size();
        js("registerCloud", "{\"strNumber\":\"10001\",\"strPassword\":\"pw\",\"strServer\":\"s.test\"}");
        idle();
        // resultsFrom(from) holds only this registration's answers: the in-progress text, then the
        // outcome.
        assertEquals(Arrays.asList("正在注册...", "已注册"), resultsFrom(from));
        js("getCloudProfile", "{}");
        assertEquals(true, lastResult());

        from = results.size();
        js("unregistCloud", "{}");
        idle();
        assertEquals(Arrays.asList("正在注销...", "已注销"), resultsFrom(from));
        js("getCloudProfile", "{}");
        assertEquals(false, lastResult());

        from = results.size();
        // An empty password ends in the failure text after the registering one.
        js("registerCloud", "{\"strNumber\":\"10001\",\"strPassword\":\"\",\"strServer\":\"s.test\"}");
        idle();
        assertEquals(Arrays.asList("正在注册...", "注册失败"), resultsFrom(from));
        js("registerYms", "{\"strNumber\":\"2\",\"strPassword\":\"pw\",\"strServer\":\"y.test\",\"strProxyServer\":\"p.test\"}");
        idle();
        assertEquals("已注册", lastResult());
        assertTrue(FarEnd.takeJournal().contains("loginYms 2 @ y.test proxy p.test ok"));
    }

    @Test
    public void incomingCallOpensTheRingingScreen() throws Exception {
        js("addListener", "{}");
        FarEnd.callIn("8002", "Alice", false);
        idle();
        Intent intent = shadowOf(app).peekNextStartedActivity();
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        // The screen is started from the application rather than an activity, which Android only
        // allows with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        openScreen();
        assertEquals("来电", text(R.id.io_state));
        assertEquals("Alice", text(R.id.io_name));
        assertEquals("8002", text(R.id.io_number));
        assertFalse(shown(R.id.io_minimize));
    }

    @Test
    public void callGoesFromOutgoingToTalkingToHangup() throws Exception {
        js("call", "{\"id\":\"8001\",\"isVideo\":false}");
        openScreen();
        assertEquals("正在呼叫…", text(R.id.io_state));
        assertEquals("8001", text(R.id.io_number));
        assertTrue(shown(R.id.io_hangup) && !shown(R.id.io_answer));
        // The engine's call id is taken while the call is up, so mute and the DTMF digit can be
        // read from the engine afterwards.
        int id = FarEnd.currentCallId();
        FarEnd.answer();
        idle();
        assertEquals("8001", text(R.id.talk_number));
        click(R.id.talk_mute);
        click(R.id.talk_dtmf);
        click(R.id.dtmf_5);
        assertTrue(FarEnd.call(id).m_bMute);
        assertEquals("5", FarEnd.dtmf(id));
        click(R.id.talk_hangup);
        assertEquals("您已挂断", text(R.id.hangup));
        // A call this short shows 00:00 followed by the seconds.
        assertTrue(text(R.id.duration).matches("通话时长：00:00:\\d\\d"));
        assertFalse(screen.get().isFinishing());
        // The hangup screen stays open until a second has passed on the main looper.
        idleFor(1000);
        assertTrue(screen.get().isFinishing());
    }

    @Test
    public void meetNowCreatesAConference() throws Exception {
        FarEnd.takeJournal();
        js("meetNow", "{}");
        openScreen();
        assertTrue(FarEnd.takeJournal().contains("createConference video true members []"));
    }

    @Test
    public void joinMeetingByIdHandsItsParametersOn() throws Exception {
        FarEnd.takeJournal();
        js("joinMeetingById", "{\"meetId\":\"900\",\"meetPwd\":\"42\",\"meetName\":\"张三\",\"bOpenCamera\":false,\"bOpenMic\":true}");
        openScreen();
        // The unset server and serverType show as empty fields, hence the double space after
        // server.
        assertTrue(FarEnd.takeJournal().contains("joinConfByConfID 900 password 42 name 张三 server  camera false mic true serverType "));
    }

    @Test
    public void settingsPersistAndReachTheEngine() throws Exception {
        js("setQualityLevel", "{\"mode\":2}");
        js("setNoiceBlockEnable", "{\"enable\":true}");
        js("setDirectIpCallEnable", "{\"enable\":true}");
        // A fresh module must read back the stored settings, so the values come from persistence
        // rather than the old instance's fields.
        zy = newModule();
        js("getQualityLevel", "{}");
        assertEquals(2, lastResult());
        js("isNoiceBlockEnable", "{}");
        assertEquals(true, lastResult());
        List<String> journal = FarEnd.takeJournal();
        assertTrue(journal.contains("config video.quality = 2"));
        assertTrue(journal.contains("config audio.noiseBlock = true"));
        assertTrue(journal.contains("config sip.directIp = true"));
    }

    @Test
    public void activityFinishClearsTheSipAccountAndLogsOut() throws Exception {
        SipProfile sip = LanvilioApi.instance().getSipProfile();
        sip.registerName = "reg";
        sip.userName = "user";
        sip.server = "sip.test";
        LanvilioApi.instance().registerSip(sip);
        js("registerCloud", "{\"strNumber\":\"10001\",\"strPassword\":\"pw\",\"strServer\":\"s.test\"}");
        idle();
        FarEnd.takeJournal();
        new ZyLanvilioApplication().onActivityFinish(page, new AppInfo());
        idle();
        assertEquals("", LanvilioApi.instance().getSipProfile().userName);
        // The exact journal shows the SIP account emptied before the cloud logout, and nothing
        // else.
        assertEquals(Arrays.asList("config sip.0 = ", "logout"), FarEnd.takeJournal());
        js("getCloudProfile", "{}");
        assertEquals(false, lastResult());
    }

    @Test
    public void configHidesInviteUpgradeShareAndMinimize() throws Exception {
        // Config hides minimize, invite, upgrade and share, while a plain TalkConfigure shows
        // them. Each pass sets its configuration, takes an incoming call to the talk screen and
        // hangs up.
        for (TalkConfigure cfg : new TalkConfigure[]{new Config(), new TalkConfigure()}) {
            TalkManager.getInstance().initCfg(cfg);
            boolean plain = !(cfg instanceof Config);
            FarEnd.callIn("8002", "", false);
            idle();
            CallActivity activity = openIncoming();
            assertEquals(plain, shown(R.id.io_minimize));
            click(R.id.io_answer);
            assertEquals(plain, shown(R.id.talk_invite));
            assertEquals(plain, shown(R.id.talk_upgrade));
            assertEquals(plain, shown(R.id.talk_share));
            click(R.id.talk_hangup);
            // Letting the screen finish keeps the second pass from finding the first pass's
            // activity.
            idleFor(1000);
            assertTrue(activity.isFinishing());
        }
    }

    private CallActivity openIncoming() {
        LanvilioApi.instance().incoming(app);
        return openScreen();
    }
}
