/*
 * Checks that the dialer search merges three sources into one result array and delivers it on the
 * main looper. setUp starts the SDK and logs in so the org tree is available. The search helper
 * waits for the callback and asserts that it ran on the main looper before returning the results.
 * The single test first creates one call-log entry (a rejected outgoing call to 1002) and one
 * local contact, then compares each source's list as name, number and type strings.
 */
package com.lanvilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanvilio.common.data.CallParams;
import com.lanvilio.common.data.Contact;
import com.lanvilio.common.data.SearchResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import ylLogic.FarEnd;

@RunWith(RobolectricTestRunner.class)
public class DialerSearchManagerTest {

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.start();
        SdkTestSupport.login(2, false);
    }

    private static List[] search(String key) throws Exception {
        final AtomicReference<List[]> found = new AtomicReference<>();
        final AtomicReference<Looper> thread = new AtomicReference<>();
        SdkTestSupport.await(DialerSearchManager.getInstance().search(key, 0, 20, new DialerSearchManager.CallBack<List[]>() {
            @Override
            public void onSuccess(List[] r) {
                thread.set(Looper.myLooper());
                found.set(r);
            }
        }), found);
        // Fails if the callback was delivered on any thread other than the main looper.
        assertSame(Looper.getMainLooper(), thread.get());
        return found.get();
    }

    private static List<String> hits(List<?> list) {
        List<String> out = new ArrayList<>();
        for (Object o : list) {
            SearchResult r = (SearchResult) o;
            out.add(r.name + " " + r.number + " " + r.type);
        }
        return out;
    }

    @Test
    public void searchJoinsCallLogLocalContactsAndOrgTreeOnTheMainThread() throws Exception {
        Contact c = new Contact();
        c.setName("李雷");
        c.getNumbers().add(new Contact.NumberItem("10086", 0));
        ContactManager.getInstance().add(c);
        // The rejected call leaves a call-log entry for 1002, which shows up as results[0] under
        // the org-tree name Lily Li.
        CallManager.getInstance().call(CallParams.create("1002", 0, 3, false, 0, Boolean.FALSE, true, null));
        SdkTestSupport.idle();
        FarEnd.reject(486);
        SdkTestSupport.idle();

        // Index 0 holds call-log hits, 1 local contacts and 2 org-tree nodes.
        List[] results = search("1");
        assertEquals(Arrays.asList("Lily Li 1002 1"), hits(results[0]));
        assertEquals(Arrays.asList("李雷 10086 4"), hits(results[1]));
        assertEquals(Arrays.asList("张伟 1001 512", "Lily Li 1002 512", "王芳 1003 512", "会议室 2001 512",
                "周会 9001 520", "赵强 3001 512"),
                hits(results[2]));

        // With an empty key, the local contact is still returned, but the org tree returns
        // nothing.
        results = search("");
        assertEquals(1, results[1].size());
        assertTrue(results[2].isEmpty());
    }
}
