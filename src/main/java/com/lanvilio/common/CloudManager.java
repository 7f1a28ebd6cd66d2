/*
 * Logs cloud or YMS accounts in and out through the engine and passes the engine's account-state
 * events on to registered listeners. The singleton's constructor installs the single engine
 * listener, so getInstance must run before state changes can be seen. Each login first saves the
 * number and server in SettingsManager and clears ContactManager's own id. updateUserName later
 * fills in the saved user name from the cloud directory.
 */
package com.lanvilio.common;

import com.lanvilio.common.data.CloudProfile;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ylLogic.Account;
import ylLogic.TalkListenerManager;
import ylLogic.TalkLogicEvent;

/**
 * Cloud (and YMS) account log-in and log-out. Registration states reach every listener:
 * 1 registering, 2 registered, 3 failed, 4 unregistering, 5 unregistered.
 */
public class CloudManager {
    private static final String TAG = "CloudManager";
    private static CloudManager sInstance;
    private final List<RegistStateListener> mLsnrs = new CopyOnWriteArrayList<>();

    public interface RegistStateListener {
        void onRegistStateChanged(int state);
    }

    private CloudManager() {
        // Installed once, because the constructor runs only once for the singleton. Each state is
        // logged and then given to every listener in registration order.
        TalkListenerManager.setCloudAccountEventListener(new TalkLogicEvent.CloudAccountEvent() {
            @Override
            public void OnCloudAccountStateChanged(int state) {
                DebugLog.i(TAG, "cloud state " + state);
                for (RegistStateListener l : mLsnrs) {
                    l.onRegistStateChanged(state);
                }
            }
        });
    }

    public static synchronized CloudManager getInstance() {
        if (sInstance == null) {
            sInstance = new CloudManager();
        }
        return sInstance;
    }

    public void registerRegistStateListener(RegistStateListener listener) {
        if (!mLsnrs.contains(listener)) {
            mLsnrs.add(listener);
        }
    }

    public void login(String number, String password, String server) {
        // The profile is saved before the engine login starts, so a state event sees the new
        // number.
        saveAccount(number, server);
        Account.loginCloud(number, password, server);
    }

    public void loginYms(String number, String password, String server, String proxyServer) {
        saveAccount(number, server);
        Account.loginYms(number, password, server, proxyServer);
    }

    public void logout() {
        ContactManager.clearMyId();
        Account.logout();
    }

    private void saveAccount(String number, String server) {
        ContactManager.clearMyId();
        CloudProfile profile = SettingsManager.getInstance().getCloudProfile();
        // Switching to another number drops the saved user name, which belonged to the old
        // account; updateUserName fetches it again. A null number never equals the stored one
        // (which is at least ""), so it also clears the name.
        if (!profile.number.equals(number)) {
            profile.userName = "";
        }
        // Null number or server is stored as "" so later reads and equals calls on the profile
        // never meet null.
        profile.number = number == null ? "" : number;
        profile.server = server == null ? "" : server;
        SettingsManager.getInstance().setCloudProfile(profile);
    }

    public boolean isUsingYmsAccount() {
        return Account.isYms();
    }

    /** The address the account reaches its server from ("" when not logged in). */
    public String getAccountNatInfo() {
        String nat = Account.getNatInfo();
        DebugLog.i(TAG, "nat info " + nat);
        return nat;
    }

    /** Takes the account's name from the cloud directory. */
    public void updateUserName() {
        CloudProfile profile = SettingsManager.getInstance().getCloudProfile();
        String name = ContactManager.getInstance().getCloudNameByNumber(profile.number);
        // The stored name is overwritten only by a non-empty name that differs from it, so a
        // failed lookup never erases a known name.
        if (name != null && !name.isEmpty() && !name.equals(profile.userName)) {
            profile.userName = name;
            SettingsManager.getInstance().setCloudProfile(profile);
        }
    }
}
