/*
 * Tracks the startup of the native logic layer and relays its outcome. startInit runs once: it
 * installs a native event listener, then starts JavaInterface's init. The native layer later calls
 * OnInitFinish or OnNativeError, which set static flags under the class lock, apply default
 * settings and notify the registered listeners. Callers such as the dialer search poll isInited or
 * isNativeError.
 */
package com.lanvilio.common;

import android.os.Build;
import android.os.Handler;

import com.lanvilio.common.data.SipProfile;
import com.lanvilio.utils.LogicUtils;
import com.lanvilio.utils.PerformanceTrack;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ylLogic.JavaInterface;
import ylLogic.TalkListenerManager;
import ylLogic.TalkLogicEvent;

public class NativeInit {
    protected static final String TAG = "NativeInit";

    /**
     * Flags are read and written under the NativeInit class lock.
     */
    private static boolean mInited;
    private static TalkLogicEvent.NativeInitEvent mLsnr;
    /**
     * Copy-on-write lets the notify loops iterate while a listener registers or unregisters.
     */
    private static List<NativeInitListener> mOutterLsnrs = new CopyOnWriteArrayList<>();
    private static boolean mIsNativeError;
    /**
     * Never reset, so startInit does its work at most once per process.
     */
    private static boolean mInitStarted;

    public static synchronized void startListen() {
        TalkListenerManager.setNativeInitEventListener(mLsnr);
    }

    public static synchronized boolean isInited() {
        return mInited;
    }

    static {
        // Built in the static initialiser, so startListen always installs a non-null listener.
        mLsnr = new TalkLogicEvent.NativeInitEvent() {
            @Override
            public void OnInitFinish() {
                try {
                    DebugLog.i(TAG, "OnInitFinish");

                    synchronized (NativeInit.class) {
                        // Set before the settings below are applied, so isInited can be true while
                        // setup is still running; if a later step throws, the flag stays true but
                        // listeners and NotifyManager are skipped.
                        mInited = true;
                    }

                    CallManager.getInstance().switchCamera(CallManager.CAMERA_FACING_FRONT);
                    SettingsManager.getInstance().update3GNetworkState();
                    String versionName = LogicUtils.getAppVersionName(AppWrapper.getApp());
                    SettingsManager.getInstance().setUserAgentVersion(versionName);
                    SettingsManager.getInstance().setClientInfoPrefix(versionName);
                    SettingsManager.getInstance().setLanguage(JavaInterface.getLanguageType());

                    // On device models listed as not supporting UDP, SIP profile 0 has its
                    // transport switched to 1.
                    if (SettingsManager.getInstance().isNotSupportUdpDev(Build.MODEL)) {
                        SipProfile sipProfile = SettingsManager.getInstance().getSipProfile(0);
                        sipProfile.transPort = 1;
                        SettingsManager.getInstance().setSipProfile(0, sipProfile);
                    }

                    // Listeners run while the class lock is held. The copy-on-write list lets one
                    // register or unregister from inside onInitFinish; the others are still told.
                    synchronized (NativeInit.class) {
                        for (NativeInitListener lsnr : mOutterLsnrs) {
                            lsnr.onInitFinish();
                        }
                    }

                    NotifyManager.init();
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.e(TAG, "OnInitFinish exception:" + e.getLocalizedMessage());
                }
            }

            @Override
            public void OnNativeError(int handle) {
                try {
                    DebugLog.i(TAG, "OnNativeError");

                    // Listeners learn of the error while the lock is held, so isNativeError
                    // already reads true inside their callbacks.
                    synchronized (NativeInit.class) {
                        mIsNativeError = true;

                        for (NativeInitListener lsnr : mOutterLsnrs) {
                            lsnr.onNativeError(handle);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    DebugLog.e(TAG, "OnNativeError exception:" + e.getLocalizedMessage());
                }
            }

        };
    }

    public static final String TAG_NATIVE_INIT = "native init time";

    /**
     * The check-and-set runs under the lock so concurrent callers start init only once; the
     * listener is installed before Init so no native event arrives unheard.
     */
    public static void startInit(Handler handler) {
        synchronized (NativeInit.class) {
            if (mInitStarted)
                return;

            mInitStarted = true;
        }

        DebugLog.i(TAG, "start native init");
        PerformanceTrack.startTrack(TAG_NATIVE_INIT);
        startListen();
        // Called only for its side effect of creating the CallManager instance before native init
        // begins.
        CallManager.getInstance();
        JavaInterface.getInstance().Init(AppWrapper.getApp(), handler);
        PerformanceTrack.endTrack(TAG_NATIVE_INIT);
    }

    public static synchronized void registerListener(NativeInitListener listener) {
        // Duplicates are ignored. A listener registered after init has finished is not called
        // back, so it should check isInited first.
        if (!mOutterLsnrs.contains(listener)) {
            mOutterLsnrs.add(listener);
        }
    }

    public static synchronized void unregisterListener(NativeInitListener listener) {
        mOutterLsnrs.remove(listener);
    }

    public interface NativeInitListener {
        void onInitFinish();

        void onNativeError(int handle);
    }

    public static synchronized boolean isNativeError() {
        return mIsNativeError;
    }

}
