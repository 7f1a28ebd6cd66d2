/*
 * Checks WebLogger's mapping between WebView console levels and android.util.Log priorities. Also
 * checks that logByPriority writes under the tag app3c, read back through Robolectric's ShadowLog.
 */
package com.uzmap.pkg.webkit.console;

import static org.junit.Assert.assertEquals;

import android.util.Log;
import android.webkit.ConsoleMessage.MessageLevel;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WebLoggerTest {

    @Test
    public void levelsMapToPrioritiesAndBack() {
        assertEquals(Log.ERROR, WebLogger.toLogPriority(MessageLevel.ERROR));
        // TIP has no priority of its own and is logged at DEBUG.
        assertEquals(Log.DEBUG, WebLogger.toLogPriority(MessageLevel.TIP));
        assertEquals(MessageLevel.WARNING, WebLogger.fromLogPriority(WebLogger.toLogPriority(MessageLevel.WARNING)));
        // The mapping back is not one-to-one: VERBOSE comes back as LOG.
        assertEquals(MessageLevel.LOG, WebLogger.fromLogPriority(Log.VERBOSE));
    }

    @Test
    public void logByPriorityLandsUnderItsTag() {
        WebLogger.logByPriority(Log.WARN, "careful");
        WebLogger.logByPriority(Log.ASSERT, "odd");
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("app3c");
        assertEquals(2, items.size());
        assertEquals(Log.WARN, items.get(0).type);
        assertEquals("careful", items.get(0).msg);
        // ASSERT is written at INFO rather than as an assert entry.
        assertEquals(Log.INFO, items.get(1).type);
    }
}
