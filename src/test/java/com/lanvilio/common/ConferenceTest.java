/*
 * Exercises conference calls through the call manager: creating a multi-party call from a member
 * list, joining a meeting by number, upgrading a two-party call, and picking up a ringing call.
 * setUp starts the SDK and logs in before registering an adapter that records conference callbacks
 * as strings. tearDown hangs up, unregisters and logs out of CloudManager, idling so each step
 * finishes before the next test reuses the singletons. FarEnd plays members joining, failing and
 * server-side updates, and LogicListenerAdapter is driven directly where a test needs engine
 * callbacks in a set order.
 */
package com.lanvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.MeetMember;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ylLogic.FarEnd;

@RunWith(RobolectricTestRunner.class)
public class ConferenceTest {
    private CallManager cm;
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final CallManager.CallAdapter listener = new CallManager.CallAdapter() {
        @Override
        public void onConferenceUserConnected(boolean connected, String number) {
            events.add((connected ? "joined " : "failed ") + number);
        }

        @Override
        public void onConferenceInviteUserFailed(int reasonCode, String number) {
            events.add("inviteFailed " + reasonCode + " " + number);
        }

        @Override
        public void onConferenceRoleChange(int role) {
            events.add("role " + role);
        }

        @Override
        public void onConferenceLecturerChange(boolean lecturer) {
            events.add("lecturer " + lecturer);
        }

        @Override
        public void onConferenceCallIDReplaced(int oldCallID, int newCallID) {
            events.add("replaced");
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        SdkTestSupport.login(2, false);
        cm = CallManager.getInstance();
        cm.registerCallListener(listener);
    }

    @After
    public void tearDown() {
        if (cm.isBusy()) {
            cm.hangUp();
            SdkTestSupport.idle();
        }
        cm.unregisterCallListener(listener);
        CloudManager.getInstance().logout();
        SdkTestSupport.idle();
    }

    @Test
    public void conferenceInvitesTrackJoinsAndFailures() {
        CallParams p = CallParams.create();
        // Call type 3 with a member list starts a conference that this user creates.
        p.setCallType(3);
        p.setMemberList(Arrays.asList("1002", "1003"));
        p.setVideoCall(true);
        assertTrue(cm.call(p) > 0);
        SdkTestSupport.idle();
        assertTrue(cm.isMeeting() && cm.isMeetCreator());
        // The invite progress reads joined/invited: "0/2" until some member joins.
        assertEquals("0/2", cm.getInviteRequstInfo());
        assertFalse(cm.isInviteRequestOver());

        // A failed member adds nothing to the joined count.
        FarEnd.memberFail("1003");
        SdkTestSupport.idle();
        assertEquals("0/2", cm.getInviteRequstInfo());
        assertFalse(cm.isInviteRequestOver());
        FarEnd.memberJoin("1002");
        SdkTestSupport.idle();
        assertEquals("1/2", cm.getInviteRequstInfo());
        // With 1003 failed and 1002 joined, every invitee has an outcome, and the request counts
        // as over.
        assertTrue(cm.isInviteRequestOver());
        assertEquals(2, cm.getMeetingMemberCount());

        // A later failure of 1002, who had already joined, does not lower the count; an invite
        // failure reaches listeners with its reason code and number.
        FarEnd.memberFail("1002");
        FarEnd.inviteFail(480, "1003");
        SdkTestSupport.idle();
        assertEquals("1/2", cm.getInviteRequstInfo());
        assertEquals(Arrays.asList("failed 1003", "joined 1002", "failed 1002", "inviteFailed 480 1003"), events);
    }

    @Test
    public void conferenceEventsAfterTheCallEnds() {
        final List<String> posted = new ArrayList<>();
        CallManager.CallAdapter onMain = new CallManager.CallAdapter() {
            @Override
            public void onConferenceUserConnected(boolean connected, String number) {
                posted.add(number);
            }
        };
        // Registered with a main-looper Handler, so this listener's callbacks are posted there.
        cm.registerCallListener(onMain, new Handler(Looper.getMainLooper()));
        CallParams p = CallParams.create();
        p.setCallType(3);
        p.setMemberList(Collections.singletonList("1002"));
        int id = cm.call(p);
        SdkTestSupport.idle();
        // A FarEnd failure, a direct connected=false callback, the call's finish and a description
        // update after the finish together put exactly one user-connected notice for 1002 on the
        // main looper.
        FarEnd.memberFail("1002");
        LogicListenerAdapter adapter = new LogicListenerAdapter(cm);
        adapter.OnConfUserConnected(false);
        adapter.OnCallFinish(id, 0, 0, 2);
        adapter.OnConfDescriptUpdate(id);
        SdkTestSupport.idle();
        cm.unregisterCallListener(onMain);
        assertEquals(Collections.singletonList("1002"), posted);
    }

    @Test
    public void serverChangesMyRoleLecturerAndMuteAndHandsUpAreKept() {
        CallParams p = CallParams.create();
        // Call type 5 with number, password and nickname joins an existing meeting, here as an
        // attendee.
        p.setCallType(5);
        p.setNumber("556677");
        p.setPassword("1234");
        p.setNickName("Tester");
        p.setServer("");
        p.setServerType("");
        assertTrue(cm.call(p) > 0);
        SdkTestSupport.idle();
        assertTrue(cm.isAttendee());
        assertEquals(MeetMember.ROLE_ATTENDEE, cm.getMeetingRole());

        // Raising and lowering the hand each take effect only after idling.
        cm.requestSpeak();
        SdkTestSupport.idle();
        assertTrue(cm.isHandsUp());
        cm.cancelRequestSpeak();
        SdkTestSupport.idle();
        assertFalse(cm.isHandsUp());

        // The first update keeps the attendee role but sets lecturer and server mute; the second
        // makes this user presenter. Only the lecturer change and the role change (reported as
        // role 2) reach listeners.
        FarEnd.updateMe(MeetMember.ROLE_ATTENDEE, true, true);
        SdkTestSupport.idle();
        assertTrue(cm.isLecture());
        assertTrue(cm.isMuteByServer());
        FarEnd.updateMe(MeetMember.ROLE_PRESENTER, true, false);
        SdkTestSupport.idle();
        assertTrue(cm.isPresenter());
        assertEquals(Arrays.asList("lecturer true", "role 2"), events);

        // The mute lands on this user's own member record in the meeting info.
        cm.disableMemberSpeak(true);
        SdkTestSupport.idle();
        assertTrue(cm.getCacheSession().getMeetingInfo().me.audioMuteByServer);
    }

    @Test
    public void talkUpgradesToConferenceUnderANewCallId() {
        int id = cm.call(CallParams.create("1003", 0, 3, false, 0, Boolean.TRUE, true, null));
        SdkTestSupport.idle();
        FarEnd.answer();
        SdkTestSupport.idle();
        assertFalse(cm.isMeeting());

        // Upgrading moves the call to a new id and reports one "replaced" event; the call then
        // counts as a meeting with two members.
        assertTrue(cm.upgradeTalkToConference(new ArrayList<>(Collections.singletonList("1002")), true));
        SdkTestSupport.idle();
        assertNotEquals(id, cm.getCacheSession().getId());
        assertTrue(cm.isMeeting());
        assertEquals(Collections.singletonList("replaced"), events);
        assertEquals(2, cm.getMeetingMemberCount());
    }

    @Test
    public void ringingCallIsPickedUpAsAudio() {
        FarEnd.callIn("1005", "", true);
        SdkTestSupport.idle();
        assertTrue(cm.isIncoming());
        // audioPickup() answers the ringing call, which then is talking but not video.
        assertTrue(cm.audioPickup());
        SdkTestSupport.idle();
        assertTrue(cm.isTalking());
        assertFalse(cm.isVideo());
    }
}
