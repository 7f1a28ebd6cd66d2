/*
 * Shares one system phone-state listener among any number of listeners. The first registration
 * creates it and starts listening for call state. Each change is relayed as onOffHook or onIdle to
 * every registered listener, and removing the last listener stops listening. Registration and
 * removal are synchronized, and the copy-on-write list lets a relay iterate a snapshot while
 * another thread changes it.
 */
package com.lanvilio.callscreen;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.lanvilio.common.AppWrapper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the system's (GSM) call state into onOffHook/onIdle for its listeners. Used on the main
 * thread, whose looper the system listener uses.
 */
public class TelephoneManager {
    private static TelephoneManager sInstance;
    private final List<PhoneStateChangeListener> mListeners = new CopyOnWriteArrayList<>();

    public interface PhoneStateChangeListener {
        void onOffHook();

        void onIdle();
    }

    private TelephonyManager mTelephony;
    private PhoneStateListener mSystemListener;

    private TelephoneManager() {
    }

    public static synchronized TelephoneManager getInstance() {
        if (sInstance == null) {
            sInstance = new TelephoneManager();
        }
        return sInstance;
    }

    /**
     * The system's call state is listened to while at least one listener is registered.
     */
    public synchronized void registerPhoneStateChangerListner(PhoneStateChangeListener l) {
        // A listener already present is not added twice, so it is called once per change.
        if (!mListeners.contains(l)) {
            mListeners.add(l);
        }
        if (mSystemListener == null) {
            mTelephony = (TelephonyManager) AppWrapper.getApp().getSystemService(Context.TELEPHONY_SERVICE);
            mSystemListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    for (PhoneStateChangeListener l : mListeners) {
                        // The ringing state is passed on to no listener.
                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            l.onOffHook();
                        } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                            l.onIdle();
                        }
                    }
                }
            };
            // The system listener is made lazily and reused until the last unregistration clears
            // it.
            mTelephony.listen(mSystemListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    public synchronized void unregisterPhoneStateChangerListner(PhoneStateChangeListener l) {
        mListeners.remove(l);
        // Listening stops only when the list empties. The listener is nulled so the next
        // registration makes a new one.
        if (mListeners.isEmpty() && mSystemListener != null) {
            mTelephony.listen(mSystemListener, PhoneStateListener.LISTEN_NONE);
            mSystemListener = null;
        }
    }
}
