/*
 * Checks native engine start-up through NativeInit. A second startInit after
 * SdkTestSupport.start() issues no new init, and a finished or failed init reported by the engine
 * reaches registered listeners. FarEnd keeps a journal of engine calls, and setUp drains it so
 * each test sees only its own. Both tests remove the counting listener in finally, because
 * registration is static and would otherwise outlast the test.
 */
package com.lanvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.utils.LogicUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import ylLogic.FarEnd;
import ylLogic.JavaInterface;

@RunWith(RobolectricTestRunner.class)
public class NativeInitTest {
    /**
     * Counts onInitFinish calls; error keeps the last handle reported.
     */
    private final AtomicInteger finished = new AtomicInteger();
    private final AtomicInteger error = new AtomicInteger();
    private final NativeInit.NativeInitListener listener = new NativeInit.NativeInitListener() {
        @Override
        public void onInitFinish() {
            finished.incrementAndGet();
        }

        @Override
        public void onNativeError(int handle) {
            error.set(handle);
        }
    };

    @Before
    public void setUp() {
        SdkTestSupport.start();
        FarEnd.takeJournal();
    }

    @Test
    public void startsOnceTellsEachListenerOnceAndAppliesSettingsOnFinish() {
        assertTrue(NativeInit.isInited());
        // Init already ran in setUp, so this call must send no journal line starting with "init".
        NativeInit.startInit(new Handler(Looper.getMainLooper()));
        SdkTestSupport.idle();
        List<String> journal = FarEnd.takeJournal();
        assertTrue(journal.toString(), journal.stream().noneMatch(line -> line.startsWith("init")));

        // Removes itself from inside onInitFinish, so notification has to cope with the list
        // changing while listeners are being told.
        NativeInit.registerListener(new NativeInit.NativeInitListener() {
            @Override
            public void onInitFinish() {
                NativeInit.unregisterListener(this);
            }

            @Override
            public void onNativeError(int handle) {
            }
        });
        NativeInit.registerListener(listener);
        // Registered twice but told only once: finished ends at 1.
        NativeInit.registerListener(listener);
        try {
            // the engine reports a finished init again: listeners hear it once, settings are handed down
            JavaInterface.getInstance().Init(AppWrapper.getApp(), new Handler(Looper.getMainLooper()));
            SdkTestSupport.idle();
        } finally {
            NativeInit.unregisterListener(listener);
        }
        assertEquals(1, finished.get());
        // On finish, the language type, the app version name as SIP user agent and a
        // mobile-network setting are passed to the engine.
        assertEquals(String.valueOf(JavaInterface.getLanguageType()), FarEnd.config("language"));
        assertEquals(LogicUtils.getAppVersionName(AppWrapper.getApp()), FarEnd.config("sip.userAgent"));
        assertNotNull(FarEnd.config("net.mobile"));
    }

    @Test
    public void engineInitErrorReachesListenersAndSetsTheNativeErrorFlag() {
        NativeInit.registerListener(listener);
        try {
            // The next Init reports error 42 to listeners; the finally block resets this to 0 so
            // later tests start cleanly.
            FarEnd.failInit(42);
            JavaInterface.getInstance().Init(AppWrapper.getApp(), new Handler(Looper.getMainLooper()));
            SdkTestSupport.idle();
        } finally {
            NativeInit.unregisterListener(listener);
            FarEnd.failInit(0);
        }
        assertEquals(42, error.get());
        assertEquals(0, finished.get());
        assertTrue(NativeInit.isNativeError());
    }
}
