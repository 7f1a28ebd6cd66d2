/*
 * Checks HangupFragment's two text lines for each end type, error code, protocol code table and
 * duration. It also checks that the fragment calls its listener once, on a click or after a
 * timeout. Each show builds a fresh activity and fragment.
 */
package com.lanvilio.callscreen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HangupFragmentTest {
    /**
     * Counts timeouts across every fragment shown in one test, so later asserts are cumulative.
     */
    private final AtomicInteger mTimeouts = new AtomicInteger();
    private HangupFragment mFragment;

    /** Shows a hangup screen and answers its two lines, "hangup|duration". */
    private String show(int type, int error, int protocol, int extra, int duration, boolean meeting) {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        mFragment = new HangupFragment();
        mFragment.setHangupType(type);
        mFragment.setErrorCode(error);
        mFragment.setExtraCode(protocol, extra);
        mFragment.setDuration(duration);
        mFragment.setIsMeeting(meeting);
        mFragment.setListener(new HangupFragment.Listener() {
            @Override
            public void onHangupFragmentTimeout() {
                mTimeouts.incrementAndGet();
            }
        });
        // executePendingTransactions creates the view at once, so the texts can be read before
        // show returns.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return text(R.id.hangup) + "|" + text(R.id.duration);
    }

    private String text(int id) {
        return ((TextView) mFragment.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void textsByTypeAndDuration() {
        // The duration is in seconds, shown as hh:mm:ss: 65 gives 00:01:05, and 3725 = 3600 + 120
        // + 5 gives 01:02:05.
        assertEquals("您已挂断|通话时长：00:01:05", show(HangupFragment.TYPE_BY_ME, 0, 0, 0, 65, false));
        assertEquals("对方已挂断|通话时长：01:02:05", show(HangupFragment.TYPE_BY_HIM, 0, 2, 0, 3725, false));
        assertEquals("网络异常，通话已中断|通话时长：00:00:10", show(HangupFragment.TYPE_BY_HIM, 201, 2, 0, 10, false));
        assertEquals("呼叫失败|呼叫超时，对方无应答", show(HangupFragment.TYPE_FAILED, 4, 2, 0, 0, false));
        // With error 5 the extra code 486 is not used, although the same code alone gives the busy
        // text below.
        assertEquals("呼叫失败|未知错误", show(HangupFragment.TYPE_FAILED, 5, 2, 486, 0, false));
    }

    @Test
    public void codeTablesByProtocol() {
        assertEquals("呼叫失败|对方忙", show(HangupFragment.TYPE_FAILED, 0, 2, 486, 0, false));
        assertEquals("呼叫失败|未授权", show(HangupFragment.TYPE_FAILED, 1, 2, 401, 0, false));
        // A code with no text in the protocol 2 table shows a generic message with the number.
        assertEquals("呼叫失败|呼叫失败（错误码 699）", show(HangupFragment.TYPE_FAILED, 1, 2, 699, 0, false));
        assertEquals("呼叫失败|被叫方未注册", show(HangupFragment.TYPE_FAILED, 0, 1, 14, 0, false));
        // Under protocol 1, 699 has no text and gives the unknown error, while 402008 gets a
        // meeting message with its number.
        assertEquals("呼叫失败|未知错误", show(HangupFragment.TYPE_FAILED, 0, 1, 699, 0, false));
        assertEquals("呼叫失败|会议呼叫失败（错误码 402008）", show(HangupFragment.TYPE_FAILED, 0, 1, 402008, 0, false));
        // Code 200 under protocol 2 leaves the detail line empty.
        assertEquals("呼叫失败|", show(HangupFragment.TYPE_FAILED, 0, 2, 200, 0, false));
        // a meeting ended by the far end shows the reason in place of the hang-up text
        assertEquals("对方拒绝|通话时长：00:00:03", show(HangupFragment.TYPE_BY_HIM, 0, 2, 603, 3, true));
    }

    @Test
    public void endsOnceOnClickOrTimeout() {
        show(HangupFragment.TYPE_BY_ME, 0, 0, 0, 1, false);
        // A click ends the screen, and two seconds later the count is still 1, so the timeout does
        // not fire again after the click.
        mFragment.getView().performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals(1, mTimeouts.get());
        show(HangupFragment.TYPE_BY_ME, 0, 0, 0, 1, false);
        // The timeout fires at exactly one second: 999 ms is not enough, and 1000 ms is.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(999));
        assertEquals(1, mTimeouts.get());
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1));
        assertEquals(2, mTimeouts.get());
    }
}
