/*
 * Walks an app that embeds the call SDK through its main features in one Robolectric test,
 * printing each result so a run reads as a transcript. Requests that answer asynchronously return
 * an AsyncTask whose callback fills an AtomicReference, and await() blocks on the task and then
 * idles the main looper so that callback has run before the value is read. Listener events posted
 * to the main thread reach the listeners only at the idle() calls that follow each step. The
 * sections run in a fixed order: engine init, local contacts, history, cloud log-in, org tree, a
 * call, a conference, dialer search, log-out. Later sections read state that earlier ones left,
 * and FarEnd plays the remote party between the idle() calls.
 */
package com.lanvilio.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.lanvilio.common.CallBack;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.CloudManager;
import com.lanvilio.common.ContactManager;
import com.lanvilio.common.DialerSearchManager;
import com.lanvilio.common.NativeInit;
import com.lanvilio.common.SettingsManager;
import com.lanvilio.common.AppWrapper;
import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.CallStatistic;
import com.lanvilio.common.data.Contact;
import com.lanvilio.common.data.OrgNode;
import com.lanvilio.common.data.SearchExtParams;
import com.lanvilio.common.data.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ylLogic.FarEnd;

/**
 * The call-SDK example: what an app that embeds the SDK does, under Robolectric, with the engine
 * stand-in's far end (ylLogic.FarEnd) playing the other side. The cloud directory and org tree
 * come from the file -Ddirectory names (default examples/callsdk/directory.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CallSdkExample {

    private static void print(String line) {
        System.out.println(line);
    }

    /**
     * Runs every task already queued on Robolectric's main looper, so callbacks the SDK posted
     * through a main-thread Handler reach their listeners before the next print reads their
     * effects.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits at most five seconds for the task's background work, and a slower task throws
     * TimeoutException out of the test. AsyncTask delivers its result on the main thread, so the
     * looper is idled before reading the reference. If the callback never ran, the reference still
     * holds whatever it held before, which is null for a fresh one.
     */
    private static <T> T await(AsyncTask task, AtomicReference<T> result) throws Exception {
        task.get(5, TimeUnit.SECONDS);
        idle();
        return result.get();
    }

    /**
     * Adapts an AtomicReference to the SDK's CallBack. Success stores the value. Failure only
     * prints and leaves the reference untouched, so a reused reference keeps its old value: if the
     * second getOrgRoot call below failed, root would still hold the first tree. The Releasable
     * always answers false.
     */
    private static <S> CallBack<S, Void> into(final AtomicReference<S> result) {
        return new CallBack<S, Void>(new CallBack.Releasable() {
            @Override
            public boolean isRelease() {
                return false;
            }
        }) {
            @Override
            public void onSuccess(S s) {
                result.set(s);
            }

            @Override
            public void onFailure(Void error) {
                print("  request failed");
            }
        };
    }

    /**
     * Formats each contact as name(serial), joined by ", ". An empty list gives an empty string.
     */
    private static String contacts(List<Contact> list) {
        List<String> out = new ArrayList<>();
        for (Contact c : list) {
            out.add(c.getName() + "(" + c.getSerialNumber() + ")");
        }
        return String.join(", ", out);
    }

    /**
     * Names pass through localizeDepartName with the node's i18n key. Type 1 nodes show their
     * count in brackets and other nodes show their number, so a type 1 node with count 3 prints as
     * name[3] type 1, and a type 0 node prints as name 1002 type 0.
     */
    private static String nodes(List<OrgNode> list) {
        List<String> out = new ArrayList<>();
        for (OrgNode n : list) {
            String name = ContactManager.localizeDepartName(n.getData().getName(), n.getI18nKey());
            out.add(name + (n.getType() == 1 ? "[" + n.getData().getCount() + "]" : " " + n.getData().getNumber())
                    + " type " + n.getType());
        }
        return String.join(", ", out);
    }

    /**
     * Same formatting for dialer-search hits, read straight from the result's public fields.
     */
    private static String results(List<SearchResult> list) {
        List<String> out = new ArrayList<>();
        for (SearchResult r : list) {
            out.add(r.name + " " + r.number + " type " + r.type);
        }
        return String.join(", ", out);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Hands the Robolectric application to AppWrapper before any manager is obtained below.
        AppWrapper.setApp(app);
        // The -Ddirectory property overrides the default path. FarEnd reads the cloud directory
        // and org tree from that file.
        FarEnd.useDirectory(System.getProperty("directory", "examples/callsdk/directory.json"));

        print("== start");
        NativeInit.registerListener(new NativeInit.NativeInitListener() {
            @Override
            public void onInitFinish() {
                print("engine init finished");
            }

            @Override
            public void onNativeError(int handle) {
                print("engine init error " + handle);
            }
        });
        // Init is started on a Handler bound to the main looper. The idle() that follows lets
        // onInitFinish or onNativeError print before isInited is read.
        NativeInit.startInit(new Handler(Looper.getMainLooper()));
        idle();
        print("inited " + NativeInit.isInited() + ", engine language " + FarEnd.config("language"));

        print("== local contacts");
        ContactManager cm = ContactManager.getInstance();
        // The names mix Chinese characters, Latin letters and a name that starts with a digit, so
        // the printed pinyin, the isChinese flag and the sorted order show each case.
        String[][] people = {{"张三", "13800000001"}, {"Alice", "13800000002"}, {"李四", "13800000003"},
                {"Bob", "13800000004"}, {"阿杰", "13800000005"}, {"8号机", "13800000006"}};
        Contact bob = null;
        for (String[] p : people) {
            Contact c = new Contact();
            c.setName(p[0]);
            // Each contact gets exactly one number item, with 0 as its second argument.
            c.getNumbers().add(new Contact.NumberItem(p[1], 0));
            cm.add(c);
            print("added " + c.getName() + " id " + c.getId() + " pinyin " + c.getPinyin() + " chinese " + c.isChinese());
            // Keeps Bob's Contact object itself, so the later rename, edit and delete work on the
            // instance the manager was given.
            if (p[0].equals("Bob")) {
                bob = c;
            }
        }
        print("all, sorted: " + contacts(cm.getAllLocaleContact()));
        print("search \"l\": " + contacts(cm.search("l", false, false)));
        print("by number 13800000003: " + cm.searchLocalContactByNumber("13800000003").getName());
        print("by name Alice: " + cm.searchContactByName("Alice").getSerialNumber());
        print("cached name of 13800000004: " + cm.getCachedName("13800000004"));
        // The same object is renamed and then passed to edit(). Reading the cached name for
        // 13800000004 again shows whether the cache followed the edit.
        bob.setName("Bobby");
        print("edit Bob -> Bobby: " + cm.edit(bob) + ", cached name now " + cm.getCachedName("13800000004"));
        // 5550000 matches none of the numbers added above.
        print("local cache name of 5550000 (unknown): " + cm.getLocalCacheName("5550000"));
        print("delete Bobby: " + cm.delete(bob) + ", left: " + contacts(cm.getAllLocaleContact()));

        print("== history contacts");
        Contact h1 = new Contact();
        h1.setType(0);
        h1.setName("张三");
        h1.getNumbers().add(new Contact.NumberItem("13800000001", 0));
        cm.addHistoryContact(h1);
        Contact h2 = new Contact();
        // h2 never gets a name, so the loop below prints whatever getName returns for an unnamed
        // history entry next to the named one of type 0.
        h2.setType(2);
        h2.getNumbers().add(new Contact.NumberItem("1004", 0));
        cm.addHistoryContact(h2);
        for (Contact c : cm.getHistoryContactList()) {
            print("history " + c.getName() + " type " + c.getType() + " id " + c.getId());
        }

        print("== cloud log-in");
        // Both listeners are registered before login(), so the state changes and phone-book
        // changes that log-in causes reach them at the idle() below.
        CloudManager.getInstance().registerRegistStateListener(new CloudManager.RegistStateListener() {
            @Override
            public void onRegistStateChanged(int state) {
                print("cloud state " + state);
            }
        });
        cm.registerListener(new ContactManager.OnCloudPhoneBookChangeListenerAdapter() {
            @Override
            public void onCloudPhoneBookChange() {
                print("cloud phone book changed");
            }
        });
        CloudManager.getInstance().login("1001", "secret", "localhost");
        idle();
        // Reads the profile that log-in left in SettingsManager, together with the directory type
        // and own id the contact manager holds after it.
        print("logged in " + SettingsManager.getInstance().getCloudProfile().isLoged() + " as "
                + SettingsManager.getInstance().getCloudProfile().userName + ", directory type "
                + ContactManager.getCloudDirType() + ", my id " + ContactManager.getMyId());

        print("== org tree");
        AtomicReference<OrgNode> root = new AtomicReference<>();
        // The same root reference is reused for both requests. The second passes true and is
        // labelled without VMR.
        await(ContactManager.getOrgRoot(false, into(root)), root);
        print("root " + root.get().getData().getName() + " [" + root.get().getData().getCount() + "]: "
                + nodes(root.get().getChildren()));
        await(ContactManager.getOrgRoot(true, into(root)), root);
        print("root without VMR [" + root.get().getData().getCount() + "]: " + nodes(root.get().getChildren()));
        AtomicReference<List<OrgNode>> list = new AtomicReference<>();
        // Lists the direct children of the node with id staff.
        await(ContactManager.getOrgChildNodeList("staff", false, into(list)), list);
        print("children of staff: " + nodes(list.get()));
        AtomicReference<List<OrgNode>> leaves = new AtomicReference<>();
        // This request's failure type is String, so into(), whose failure type is Void, cannot be
        // used. Failure is ignored, leaves stays null, and nodes() then throws
        // NullPointerException at the print.
        await(ContactManager.getUserByOrgId("staff", new CallBack<List<OrgNode>, String>(new CallBack.Releasable() {
            @Override
            public boolean isRelease() {
                return false;
            }
        }) {
            @Override
            public void onSuccess(List<OrgNode> result) {
                leaves.set(result);
            }

            @Override
            public void onFailure(String error) {
            }
        }), leaves);
        print("leaves of staff: " + nodes(leaves.get()));
        // The synchronous searches return their lists directly, with no AsyncTask or looper
        // idling.
        print("search \"w\": " + nodes(cm.syncSearchOrgTree("w", new SearchExtParams())));
        print("search \"9\": " + nodes(cm.syncSearchOrgTree("9", new SearchExtParams())));
        // As the labels read them, the two ints are an offset and a page size: (0, 10) is the
        // first ten hits, and (3, 3) is hits four to six, the second page of three.
        print("search \"9\" without local (VMR filtered): " + nodes(cm.syncSearchOrgTreeWithoutLocal("9", 0, 10)));
        print("search \"1\" page 2 of 3: " + nodes(cm.syncSearchOrgTreeWithoutLocal("1", 3, 3)));
        print("nodes by uid: " + nodes(cm.syncGetOrgNodeByUid(new ArrayList<>(Arrays.asList("u1002", "v9001", "rd", "d2001", "t3001")))));

        print("== call");
        final CallManager call = CallManager.getInstance();
        // CallAdapter lets the listener override only the events printed here.
        call.registerCallListener(new CallManager.CallAdapter() {
            @Override
            public void onConnecting(CallSession s) {
                print("connecting " + s.getFitDisplayName() + " " + s.remoteUserName);
            }

            @Override
            public void onRingback(CallSession s) {
                print("ring-back");
            }

            @Override
            public void onCallEstablished(CallSession s) {
                print("established " + s.getFitDisplayName() + " video " + s.isVideoTalking + " meeting " + s.isMeeting());
            }

            @Override
            public void onCallFinished(CallSession s, int errorCode, int extraCode) {
                print("finished, by me " + s.hangupByMe + ", code " + errorCode);
            }

            @Override
            public void onConferenceUserConnected(boolean connected, String number) {
                print("member " + number + (connected ? " joined" : " failed"));
            }
        });
        // The returned id names this call to FarEnd, as in the dtmf(id) lookup below.
        int id = call.call(CallParams.create("1002", 0, 3, false, 0, Boolean.TRUE, true, null));
        print("call id " + id);
        // The first idle() delivers the connecting and ring-back events. FarEnd.answer() then lets
        // the second idle() deliver onCallEstablished.
        idle();
        FarEnd.answer();
        idle();
        call.mute();
        // updateSession() returns the session, whose isMute is printed to show the state after
        // mute().
        print("muted " + call.updateSession().isMute);
        // Sends the keys in order, so FarEnd.dtmf(id) can be compared with the sequence 1, 2, #.
        for (String key : new String[]{"1", "2", "#"}) {
            call.sendDTMF(key, true);
        }
        print("far end got DTMF " + FarEnd.dtmf(id));
        call.setVolumn(130);
        // Printing both the value read back and the engine's audio.volume setting shows whether
        // 130 was kept as given.
        print("volume set 130 -> " + call.getVolumn() + ", engine " + FarEnd.config("audio.volume"));
        // Called before the statistics listener is registered.
        FarEnd.network(2, 80);
        // Capacity 10: offer() drops a sample when the queue is full instead of blocking the
        // callback's thread. poll() waits up to eight seconds, and if no sample arrives, s is null
        // and the print throws NullPointerException.
        final BlockingQueue<CallStatistic> samples = new ArrayBlockingQueue<>(10);
        call.registerCallStatisticListener(new CallManager.CallStatisticUpdateListener() {
            @Override
            public void onNetworkUnstableChange(boolean visible) {
            }

            @Override
            public void onCallStatisticUpdated(CallStatistic s) {
                samples.offer(s);
            }
        });
        CallStatistic s = samples.poll(8, TimeUnit.SECONDS);
        print("statistics: " + s.width + "x" + s.height + " video " + s.videoBitrate + " kbps, audio " + s.audioBitrate
                + " kbps (muted), loss " + s.lossRate + " %, rtt " + s.rtt + " ms, signal level " + s.getSignalLevel()
                + ", cached level " + call.getCachedSignalLevel());
        // The idle() after hangUp() delivers onCallFinished before the conference starts.
        call.hangUp();
        idle();

        print("== conference");
        // Builds the conference through setters instead of the positional create(): call type 3,
        // two members and video.
        CallParams conf = CallParams.create();
        conf.setCallType(3);
        conf.setMemberList(Arrays.asList("1002", "1004"));
        conf.setVideoCall(true);
        int confId = call.call(conf);
        idle();
        // Reads the meeting info and invite state from the cached session right after the first
        // idle, before any member has answered.
        print("conference " + call.getCacheSession().getMeetingInfo().confNumber + " \""
                + call.getCacheSession().getMeetingInfo().subject + "\" id " + confId + ", creator "
                + call.isMeetCreator() + ", invites " + call.getInviteRequstInfo() + " over " + call.isInviteRequestOver());
        // One member joins and one fails, so onConferenceUserConnected prints once with true and
        // once with false. The second invite line shows the state after both answers.
        FarEnd.memberJoin("1002");
        FarEnd.memberFail("1004");
        idle();
        print("invites " + call.getInviteRequstInfo() + " over " + call.isInviteRequestOver() + ", members in meeting "
                + call.getMeetingMemberCount());
        call.hangUp();
        idle();

        print("== dialer search");
        final AtomicReference<List[]> found = new AtomicReference<>();
        // The result is an array of three lists, read below as call log (0), local contacts (1)
        // and org tree (2). The raw List[] type leaves the element types unchecked.
        AsyncTask task = DialerSearchManager.getInstance().search("1", 0, 20, new DialerSearchManager.CallBack<List[]>() {
            @Override
            public void onSuccess(List[] r) {
                found.set(r);
            }
        });
        await(task, found);
        print("call log: " + results(found.get()[0]));
        print("local: " + results(found.get()[1]));
        print("org tree: " + results(found.get()[2]));

        // The idle() delivers the log-out state change before the profile's log-in flag is printed
        // again.
        CloudManager.getInstance().logout();
        idle();
        print("logged in " + SettingsManager.getInstance().getCloudProfile().isLoged());
    }
}
