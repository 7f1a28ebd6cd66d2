/*
 * Base for call-screen tests. Each test starts from a freshly initialised SDK on a blank activity,
 * sends jsmethods by reflection, and collects every reply's result in one shared list. Screens the
 * SDK starts are only recorded as intents, so a test builds each one itself with openScreen. All
 * screens built this way are torn down after the call is hung up.
 */
package com.lanvilio.callscreen;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lanvilio.common.CallManager;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;
import com.velnelia.zyyealink.ZyLanvilio;
import com.velnelia.zyyealink.ZyLanvilioApplication;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ylLogic.FarEnd;

/**
 * Starts the SDK as the APICloud host does (delegate, module, init) and shows the call screens the
 * module starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CallScreenTestBase {
    protected Application app;
    protected Activity page;
    protected ZyLanvilio zy;
    /** Every reply's result, in order. */
    protected final List<Object> results = new ArrayList<>();
    protected ActivityController<CallActivity> screen;
    private final List<ActivityController<CallActivity>> screens = new ArrayList<>();

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // FarEnd is driven through static calls, so without this reset its state would leak from
        // one test into the next.
        FarEnd.reset();
        new ZyLanvilioApplication().onApplicationCreate(app, new AppInfo());
        page = Robolectric.buildActivity(Activity.class).setup().get();
        zy = newModule();
        js("init", "{}");
        // Runs the work init posted to the main looper before the test begins.
        idle();
    }

    @After
    public void endCall() {
        // Ends any call a test left open and lets the ending run before the screens are destroyed.
        CallManager.getInstance().hangUp();
        idle();
        for (ActivityController<CallActivity> c : screens) {
            c.pause().stop().destroy();
        }
    }

    protected ZyLanvilio newModule() {
        return new ZyLanvilio(new UZWebView(page));
    }

    /** Calls jsmethod_NAME with the JSON options, as the host does. */
    protected void js(String method, String json) throws Exception {
        // Every context shares the results list, and opt gives null when a reply has no result, so
        // the list may hold nulls.
        UZModuleContext context = new UZModuleContext(new JSONObject(json), new UZWebView(page),
                (reply, isLast) -> results.add(reply.opt("result")));
        ZyLanvilio.class.getMethod("jsmethod_" + method, UZModuleContext.class).invoke(zy, context);
    }

    protected Object lastResult() {
        // Needs at least one reply.
        return results.get(results.size() - 1);
    }

    /** The results since index from, each run of equal ones once (every added listener answers). */
    protected List<Object> resultsFrom(int from) {
        List<Object> out = new ArrayList<>();
        for (Object r : results.subList(from, results.size())) {
            // Consecutive duplicates collapse, but later repeats are kept: a, a, b, a gives a, b,
            // a.
            if (out.isEmpty() || !out.get(out.size() - 1).equals(r)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Builds the CallActivity the SDK asked for. */
    protected CallActivity openScreen() {
        // Consumes the next recorded intent, so each screen the SDK starts needs its own
        // openScreen call, made in start order.
        Intent intent = shadowOf(app).getNextStartedActivity();
        screen = Robolectric.buildActivity(CallActivity.class, intent).setup();
        // Kept so that endCall can destroy every screen that was built, not only the latest one in
        // screen.
        screens.add(screen);
        idle();
        return screen.get();
    }

    protected View view(int id) {
        return screen.get().findViewById(id);
    }

    protected String text(int id) {
        View v = view(id);
        // A missing or hidden view reads as null, so tests can assert a string or null directly.
        return v == null || !v.isShown() ? null : ((TextView) v).getText().toString();
    }

    protected boolean shown(int id) {
        View v = view(id);
        return v != null && v.isShown();
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void idleFor(long ms) {
        // Unlike idle, this advances the main looper's clock, so posts delayed by up to ms also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
