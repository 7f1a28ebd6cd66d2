/*
 * A singleton bridge between an app and the engine managers. init starts native setup and, on its
 * first call only, hooks one cloud registration listener and one call listener; their callbacks
 * fan out to the app's RegistListener and IncomingListener lists. Login, logout and SIP calls pass
 * straight through to CloudManager and SettingsManager. Nothing is forwarded until init has
 * installed the hooks, but listeners added earlier are kept and reached once it has.
 */
package com.lanvilio.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lanvilio.callscreen.CallActivity;
import com.lanvilio.callscreen.TalkConfigure;
import com.lanvilio.callscreen.TalkManager;
import com.lanvilio.common.AppWrapper;
import com.lanvilio.common.CallManager;
import com.lanvilio.common.CloudManager;
import com.lanvilio.common.DebugLog;
import com.lanvilio.common.NativeInit;
import com.lanvilio.common.SettingsManager;
import com.lanvilio.common.data.CallSession;
import com.lanvilio.common.data.SipProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The SDK's entry for an app: starts the engine, logs in and out, and tells the app of
 * registration states and incoming calls.
 */
public class LanvilioApi {
    private static final String TAG = "LanvilioApi";
    private static LanvilioApi sInstance;
    /**
     * Iteration runs over a snapshot, so adding a listener from another thread or inside a
     * callback does not disturb a loop already running. Listeners are never removed, and one added
     * twice is called twice.
     */
    private final List<RegistListener> mRegistListeners = new CopyOnWriteArrayList<>();
    private final List<IncomingListener> mIncomingListeners = new CopyOnWriteArrayList<>();
    /**
     * Read and set only under synchronized(this), so the hooks below are installed once.
     */
    private boolean mListening;

    /**
     * Lazy, and synchronized so two threads cannot create two instances.
     */
    public static synchronized LanvilioApi instance() {
        if (sInstance == null) {
            sInstance = new LanvilioApi();
        }
        return sInstance;
    }

    /**
     * Keeps the Application and starts the engine; NativeInit's listeners hear when it is ready.
     */
    public void init(Application app, String workDir, String appKey) {
        AppWrapper.setApp(app);
        DebugLog.i(TAG, "init workDir " + workDir + " appKey " + appKey);
        // Runs on every init call. Only the hook registration below is guarded to happen once.
        NativeInit.startInit(new Handler(Looper.getMainLooper()));
        // The check and the set sit under one lock, so concurrent init calls cannot both register
        // hooks.
        synchronized (this) {
            if (mListening) {
                return;
            }
            mListening = true;
        }
        CloudManager.getInstance().registerRegistStateListener(new CloudManager.RegistStateListener() {
            @Override
            public void onRegistStateChanged(int state) {
                for (RegistListener l : mRegistListeners) {
                    // The state reaches every RegistListener unchanged.
                    l.onCloudRegist(state);
                }
            }
        });
        CallManager.getInstance().registerCallListener(new CallManager.CallAdapter() {
            @Override
            public void onIncomingCall(CallSession session) {
                // The session is not passed on; listeners learn only that a call arrived.
                for (IncomingListener l : mIncomingListeners) {
                    l.onIncoming();
                }
            }
        }, new Handler(Looper.getMainLooper()));
    }

    public void initTalkConfig(TalkConfigure cfg) {
        TalkManager.getInstance().initCfg(cfg);
    }

    public void addRegistListener(RegistListener listener) {
        mRegistListeners.add(listener);
    }

    public void addIncomingListener(IncomingListener listener) {
        mIncomingListeners.add(listener);
    }

    /**
     * Opens the call screen, which shows the ringing call.
     */
    public void incoming(Context context) {
        Intent intent = new Intent(context, CallActivity.class);
        // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity
        // context, such as the Application.
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void registerCloudByAccount(String number, String password, String server) {
        CloudManager.getInstance().login(number, password, server);
    }

    public void registerYms(String number, String password, String server, String proxyServer) {
        CloudManager.getInstance().loginYms(number, password, server, proxyServer);
    }

    public void unregistCloud() {
        CloudManager.getInstance().logout();
    }

    /**
     * The IP-direct (SIP) account.
     */
    public SipProfile getSipProfile() {
        // Slot 0 is the same slot that registerSip writes.
        return SettingsManager.getInstance().getSipProfile(0);
    }

    public void registerSip(SipProfile profile) {
        SettingsManager.getInstance().setSipProfile(0, profile);
    }
}
