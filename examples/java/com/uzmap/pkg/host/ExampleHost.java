/*
 * Runs a script of module calls and host lines inside one Robolectric test. Setup creates the
 * delegates, then the Activity window and one UZWebView that every module instance shares, then
 * resumes the delegates. Each script line is filled from earlier answers and then dispatched
 * either to a command or, by reflection, to a module's jsmethod_ method. After each line the main
 * looper is idled and activities the modules started or finished are picked up. Replies come back
 * through the UZModuleContext callback into reply(), which prints them and flattens their keys
 * into answers for later ${key} substitution. Module instances are created on first use and cached
 * by name until a reload line drops one.
 */
package com.uzmap.pkg.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.widget.TextView;

import com.alibaba.idst.nls.realtime.internal.Recognizer;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.uzmap.pkg.webkit.console.WebLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ylLogic.FarEnd;

/**
 * The example host: it plays the APICloud engine's part (no more) for the modules, under
 * Robolectric. It creates the application delegates and an Activity window, loads modules by
 * name and runs the script that -Dscript names, one line at a time:
 * <ul>
 * <li>{@code Module.method {json}} calls {@code jsmethod_method} with those options and prints
 * every reply with the line it answers;</li>
 * <li>a line starting with a word of {@link #COMMANDS} is a host line;</li>
 * <li>{@code ${key}} in a line is the value last answered under that key; {@code #} starts a
 * comment.</li>
 * </ul>
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    /** What a host line does with the rest of the line. */
    interface Command {
        /**
         * Commands get the host itself, so they can reach its activity, modules and microphone,
         * and everything after the first word of the line. Any exception ends the test.
         */
        void run(ExampleHost host, String args) throws Exception;
    }

    /** The modules scripts can call, by name. */
    static final Map<String, String> MODULES = new LinkedHashMap<>();
    /** The modules' application delegates; those not built are left out. */
    static final List<String> DELEGATES = new ArrayList<>();
    /** The host lines, by their first word. */
    static final Map<String, Command> COMMANDS = new LinkedHashMap<>();

    static {
        // The key is the name scripts use before the dot. call() loads the class named here and
        // constructs it with the host's UZWebView.
        MODULES.put("ZyLanvilio", "com.velnelia.zyyealink.ZyLanvilio");
        MODULES.put("AliYunRtVoice", "com.dorrobex.aliyunrealtimevoicemodule.AliYunRtVoice");
        // Instantiated in run() through a public no-argument constructor.
        DELEGATES.add("com.velnelia.zyyealink.ZyLanvilioApplication");
        // wait MS: lets MS milliseconds pass, running what the main thread has due
        COMMANDS.put("wait", (host, args) -> host.waitFor(Long.parseLong(args)));
        // screen: the texts and views the top activity shows
        COMMANDS.put("screen", (host, args) -> host.screen());
        // click ID: clicks the shown view with that id name
        COMMANDS.put("click", (host, args) -> host.click(args));
        // console LEVEL TEXT: the page's console, logged through WebLogger
        COMMANDS.put("console", (host, args) -> host.console(args));
        // mic FILE: the microphone hears this 16 kHz mono 16-bit PCM, then silence
        COMMANDS.put("mic", (host, args) -> host.microphone = Microphone.plug(Files.readAllBytes(Paths.get(args))));
        // transcript FILE: the speech recognizer answers the sentences with its lines
        COMMANDS.put("transcript", (host, args) -> System.setProperty(Recognizer.TRANSCRIPT, args));
        // wav FILE: the header of a WAV file and what the microphone gave
        COMMANDS.put("wav", (host, args) -> host.wav(args));
        // far answer | reject CODE | hangup | callin NUMBER [video] | hold|mute|share on|off |
        // share reset | lost: the far end of the current call, played by the call engine
        COMMANDS.put("far", (host, args) -> far(args.split("\\s+")));
        // gsm offhook|idle: the phone's own (GSM) call state
        COMMANDS.put("gsm", (host, args) -> shadowOf((TelephonyManager) host.activity.getSystemService(
                Context.TELEPHONY_SERVICE)).setCallState(args.equals("offhook")
                ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE));
        // reload NAME: the next call to that module gets a new instance
        COMMANDS.put("reload", (host, args) -> host.modules.remove(args));
        // finish: the app's Activity finishes, as the delegates hear it
        COMMANDS.put("finish", (host, args) -> host.delegates.forEach(d -> d.onActivityFinish(host.activity, host.appInfo)));
        // engine: what the call engine was asked to do since the last such line
        COMMANDS.put("engine", (host, args) -> FarEnd.takeJournal().forEach(l -> System.out.println("  engine: " + l)));
    }

    /**
     * One AppInfo is passed to every delegate callback.
     */
    private final AppInfo appInfo = new AppInfo();
    private final List<ApplicationDelegate> delegates = new ArrayList<>();
    private final Map<String, UZModule> modules = new HashMap<>();
    /**
     * Flat map from reply key to the last value answered under it. Keys of nested objects land in
     * the same map, so a later reply with the same key replaces the earlier value.
     */
    private final Map<String, String> answers = new HashMap<>();
    private Activity activity;
    private UZWebView webView;
    /**
     * Null until a mic line plugs one in. wav then reports 0 bytes given.
     */
    private Microphone microphone;
    /**
     * Controllers of the activities the modules started, in start order. The last one is the top
     * activity.
     */
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only a missing class is tolerated. Any other reflection or onApplicationCreate failure
        // ends the test. A delegate joins the list only after onApplicationCreate returned.
        for (String name : DELEGATES) {
            try {
                ApplicationDelegate delegate = (ApplicationDelegate) Class.forName(name).getConstructor().newInstance();
                delegate.onApplicationCreate(app, appInfo);
                delegates.add(delegate);
            } catch (ClassNotFoundException e) {
                System.out.println("(no delegate " + name + ")");
            }
        }
        // setup() takes the Activity through create, start and resume before the UZWebView is
        // built on it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        webView = new UZWebView(activity);
        for (ApplicationDelegate delegate : delegates) {
            delegate.onActivityResume(activity, appInfo);
        }
        // -Dscript is required: without it, getProperty returns null and Paths.get throws
        // NullPointerException.
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")), StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            // Substitution runs before the blank and comment checks, so a line is judged by its
            // filled text.
            String line = fill(lines.get(i).trim());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The 1-based number printed here is the one replies to this line repeat, so late
            // replies can be matched to the line that caused them.
            System.out.println("> [" + (i + 1) + "] " + line);
            String[] words = line.split("\\s+", 2);
            String args = words.length > 1 ? words[1].trim() : "";
            // A first word that is not a command is taken as Module.method, with the rest of the
            // line as its JSON options.
            Command command = COMMANDS.get(words[0]);
            if (command != null) {
                command.run(this, args);
            } else {
                call(i + 1, words[0], args);
            }
            // Runs what the line posted to the main thread. top() then prints activities started
            // or finished by this line next to it.
            shadowOf(Looper.getMainLooper()).idle();
            top();
        }
        // At the end each delegate hears pause and then finish. The host's own Activity is not
        // taken through those lifecycle steps.
        for (ApplicationDelegate delegate : delegates) {
            delegate.onActivityPause(activity, appInfo);
            delegate.onActivityFinish(activity, appInfo);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The target must contain a dot: without one, indexOf gives -1 and substring throws
     * StringIndexOutOfBoundsException. A name missing from MODULES gives Class.forName(null),
     * which throws NullPointerException. Empty options become an empty JSONObject. The reply label
     * includes the options only when they are at most 40 characters, for example Mod.m {"a":1},
     * and otherwise just Mod.m. isLast is ignored, so every reply prints with this line's number,
     * even one that arrives after later lines have run.
     */
    private void call(int line, String target, String json) throws Exception {
        int dot = target.indexOf('.');
        String name = target.substring(0, dot);
        UZModule module = modules.get(name);
        if (module == null) {
            module = (UZModule) Class.forName(MODULES.get(name)).getConstructor(UZWebView.class).newInstance(webView);
            modules.put(name, module);
        }
        UZModuleContext context = new UZModuleContext(json.isEmpty() ? new JSONObject() : new JSONObject(json),
                webView, (reply, isLast) -> reply(line, json.length() <= 40 ? target + " " + json : target, reply));
        // Looked up by name each time. An exception thrown inside the module reaches the test
        // wrapped in InvocationTargetException.
        module.getClass().getMethod("jsmethod_" + target.substring(dot + 1), UZModuleContext.class)
                .invoke(module, context);
    }

    private void reply(int line, String call, JSONObject reply) {
        // A null reply prints as {} and adds nothing to answers.
        System.out.println("< [" + line + "] " + call.trim() + ": " + (reply == null ? "{}" : reply));
        remember(reply);
    }

    /**
     * Descends into nested objects and stores every other value as its String.valueOf text. For
     * example, {"status":true,"info":{"callId":3}} stores status=true and callId=3; arrays are
     * stored whole as their JSON text.
     */
    private void remember(JSONObject reply) {
        if (reply == null) {
            return;
        }
        for (Iterator<String> keys = reply.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = reply.opt(key);
            if (value instanceof JSONObject) {
                remember((JSONObject) value);
            } else {
                answers.put(key, String.valueOf(value));
            }
        }
    }

    /**
     * Replaces every known key. A placeholder with no answer stays in the line as written. HashMap
     * order decides which replacement runs first when one value itself contains a ${...}
     * placeholder.
     */
    private String fill(String line) {
        for (Map.Entry<String, String> answer : answers.entrySet()) {
            line = line.replace("${" + answer.getKey() + "}", answer.getValue());
        }
        return line;
    }

    /**
     * Each step sleeps 10 ms of real time for background threads and advances the main looper's
     * clock by 10 ms for delayed main-thread tasks. The time rounds up to whole steps: wait 25
     * gives 3 steps, 30 ms in all. Zero or less does nothing.
     */
    private void waitFor(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 10) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** The Activity on top: the last one the modules started, else the host's window. */
    Activity top() throws ClassNotFoundException {
        // Drains every pending start intent and builds each named Activity with setup(), so it
        // reaches resumed before it is recorded.
        for (Intent i; (i = shadowOf(activity.getApplication()).getNextStartedActivity()) != null; ) {
            started.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName())
                    .asSubclass(Activity.class), i).setup());
            System.out.println("  started " + i.getComponent().getShortClassName());
        }
        // Iterates over a copy so removal is allowed. A finishing Activity is taken through pause,
        // stop and destroy before it is dropped.
        for (ActivityController<? extends Activity> c : new ArrayList<>(started)) {
            if (c.get().isFinishing()) {
                started.remove(c.pause().stop().destroy());
                System.out.println("  " + c.get().getClass().getSimpleName() + " finished");
            }
        }
        return started.isEmpty() ? activity : started.get(started.size() - 1).get();
    }

    private static void far(String[] a) {
        // on is true only when the second word is exactly on. reject and share read a[1]
        // unconditionally, so without a second word they throw ArrayIndexOutOfBoundsException.
        // callin asks for video only when the third word is video.
        boolean on = a.length > 1 && a[1].equals("on");
        switch (a[0]) {
            case "answer": FarEnd.answer(); break;
            case "reject": FarEnd.reject(Integer.parseInt(a[1])); break;
            case "hangup": FarEnd.hangup(); break;
            case "callin": FarEnd.callIn(a[1], "", a.length > 2 && a[2].equals("video")); break;
            case "hold": FarEnd.hold(on); break;
            case "mute": FarEnd.farMute(on); break;
            case "share":
                if (a[1].equals("reset")) FarEnd.shareReset(); else if (on) FarEnd.shareStart(); else FarEnd.shareStop();
                break;
            case "lost": FarEnd.streamLost(); break;
            default: System.out.println("  no far-end action " + a[0]);
        }
    }

    private void screen() throws Exception {
        System.out.println("  screen of " + top().getClass().getSimpleName() + ":");
        show(top().getWindow().getDecorView(), "    ");
    }

    /**
     * A hidden view is skipped together with its subtree. Groups print nothing themselves and only
     * recurse into their children. Leaves print their id name and then either their text, for any
     * TextView including buttons, or their class name.
     */
    private void show(View view, String indent) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                show(group.getChildAt(i), indent);
            }
        } else if (view instanceof TextView) {
            System.out.println(indent + idName(view) + "\"" + ((TextView) view).getText() + "\"");
        } else {
            System.out.println(indent + idName(view) + view.getClass().getSimpleName());
        }
    }

    private static String idName(View view) {
        // Views without an id get no prefix. An id that is not a resource makes
        // getResourceEntryName throw Resources.NotFoundException.
        return view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId()) + ": ";
    }

    private void click(String id) throws Exception {
        // Searches only shown views, depth first, and clicks the first view whose id name matches.
        View view = find(top().getWindow().getDecorView(), id);
        if (view == null) {
            System.out.println("  no view " + id + " shown");
        } else {
            view.performClick();
        }
    }

    private static View find(View view, String id) {
        if (!view.isShown()) {
            return null;
        }
        if (view.getId() != View.NO_ID && id.equals(view.getResources().getResourceEntryName(view.getId()))) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void console(String args) {
        String[] words = args.split("\\s+", 2);
        // The level word is upper-cased and must name a ConsoleMessage.MessageLevel constant, so
        // error selects ERROR. Any other word throws IllegalArgumentException.
        int priority = WebLogger.toLogPriority(ConsoleMessage.MessageLevel.valueOf(words[0].toUpperCase()));
        WebLogger.logByPriority(priority, words.length > 1 ? words[1] : "");
        List<ShadowLog.LogItem> logged = ShadowLog.getLogs();
        // Takes the newest ShadowLog entry as the one just written by logByPriority.
        ShadowLog.LogItem item = logged.get(logged.size() - 1);
        // The character is picked by the log priority number. Android's priorities start at
        // VERBOSE = 2, so the first two characters only pad the indices below it.
        System.out.println("  log " + "??VDIWEA".charAt(item.type) + "/" + item.tag + ": " + item.msg);
    }

    private void wav(String path) throws Exception {
        byte[] file = Files.readAllBytes(Paths.get(path));
        // Reads the plain 44-byte WAV layout, little-endian: channels at 22, sample rate at 24,
        // bits per sample at 34 and data size at 40. The offsets hold only when a 16-byte fmt
        // chunk is followed directly by the data chunk. A file shorter than 44 bytes throws
        // IndexOutOfBoundsException.
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        System.out.println("  wav: " + new String(file, 0, 4, StandardCharsets.US_ASCII) + " "
                + header.getInt(24) + " Hz, " + header.getShort(22) + " channel(s), " + header.getShort(34)
                + " bit, data " + header.getInt(40) + " bytes of " + file.length
                + "; the microphone gave " + (microphone == null ? 0 : microphone.given()) + " bytes");
    }
}
