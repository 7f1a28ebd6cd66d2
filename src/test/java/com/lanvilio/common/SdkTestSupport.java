/*
 * Boots the SDK for tests the way an app would. start sets the application, resets the FarEnd
 * engine double and runs NativeInit on a main-looper handler. login writes the test org tree to a
 * temp file for FarEnd and then logs in. into and await together turn an asynchronous SDK callback
 * into a value. The SDK's work is queued on Robolectric's main looper, so each step ends with
 * idle, which runs everything queued there. start must come before login.
 */
package com.lanvilio.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import ylLogic.FarEnd;

/** Starts the SDK over a fresh engine, as an app does, for each test. */
final class SdkTestSupport {
    /** An org tree: staff (2 + 1 leaves), one device, a VMR branch of 2 and a third-party leaf. */
    static final String TREE = "{'dirType':%d,'root':{'id':'root','name':'Org','type':1,'children':["
            + "{'id':'staff','name':'phone.book.staff.root.name','i18nKey':'phone.book.staff.root.name','type':1,'children':["
            + "{'id':'rd','name':'研发部','type':1,'children':[{'id':'u1','name':'张伟','type':2,'number':'1001'},"
            + "{'id':'u2','name':'Lily Li','type':2,'number':'1002'}]},{'id':'u3','name':'王芳','type':2,'number':'1003'}]},"
            + "{'id':'dev','name':'phone.book.device.root.name','i18nKey':'phone.book.device.root.name','type':1,'children':["
            + "{'id':'d1','name':'会议室','type':4,'number':'2001'}]},"
            + "{'id':'vmr','name':'phone.book.vmr.root.name','type':1,'children':[{'id':'v1','name':'周会','type':8,'number':'9001'},"
            + "{'id':'v2','name':'评审','type':8,'number':'9002'}]},"
            + "{'id':'t1','name':'赵强','type':16,'number':'3001'}]}}";

    private SdkTestSupport() {
    }

    static void start() {
        AppWrapper.setApp(RuntimeEnvironment.getApplication());
        FarEnd.reset();
        NativeInit.startInit(new Handler(Looper.getMainLooper()));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Logs in to the cloud with the test org tree as its directory (dirType 1 list, 2 org tree). */
    static void login(int dirType, boolean yms) throws Exception {
        File file = File.createTempFile("directory", ".json");
        file.deleteOnExit();
        // TREE uses single quotes so it stays readable. %d takes dirType and the replace turns the
        // text into JSON, so login(2, false) writes {"dirType":2,...} with double quotes
        // throughout.
        Files.write(file.toPath(), String.format(TREE, dirType).replace('\'', '"').getBytes(StandardCharsets.UTF_8));
        FarEnd.useDirectory(file.getPath());
        if (yms) {
            CloudManager.getInstance().loginYms("1001", "pw", "localhost", "");
        } else {
            CloudManager.getInstance().login("1001", "pw", "localhost");
        }
        idle();
    }

    static <S, F> CallBack<S, F> into(final AtomicReference<S> result) {
        // The releasable never reports released, so the callback stays live. onFailure keeps
        // nothing, which leaves the reference null when the call fails.
        return new CallBack<S, F>(new CallBack.Releasable() {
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
            public void onFailure(F error) {
            }
        };
    }

    static <T> T await(AsyncTask task, AtomicReference<T> result) throws Exception {
        // get throws TimeoutException after five seconds. The idle afterwards runs a success
        // callback posted to the main looper before the reference is read.
        task.get(5, TimeUnit.SECONDS);
        idle();
        return result.get();
    }
}
