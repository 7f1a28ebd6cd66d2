/*
 * Stores the SDK's settings in private SharedPreferences and passes each one on to the engine,
 * through LogicInterface.setConfig or Account calls. Every getter reads the preferences again and
 * builds a new object, so changing a returned profile changes nothing until its setter saves it.
 * Every setter saves to the preferences first and then tells the engine. The first getInstance
 * call sends the stored video quality, noise block, direct-IP flag and SIP account 0 to the
 * engine.
 */
package com.lanvilio.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanvilio.common.data.CallSetting;
import com.lanvilio.common.data.CloudProfile;
import com.lanvilio.common.data.SipProfile;

import java.util.Arrays;

import ylLogic.Account;
import ylLogic.LogicInterface;

/**
 * The SDK's settings: kept in SharedPreferences (so they outlive an SDK instance) and handed to the
 * engine when set and again when the SDK starts.
 */
public class SettingsManager {
    private static final String TAG = "SettingsManager";
    private static final String PREFS = "lanvilio_settings";
    private static final String KEY_VIDEO_QUALITY = "video_quality";
    private static final String KEY_NOISE_BLOCK = "noise_block";
    private static final String KEY_DIRECT_IP = "direct_ip_call";
    private static final String KEY_CONTACT_MODULE = "contact_module";
    private static final String KEY_NO_UDP_DEVICES = "no_udp_devices";
    private static final String KEY_CLOUD_NUMBER = "cloud_number";
    private static final String KEY_CLOUD_SERVER = "cloud_server";
    private static final String KEY_CLOUD_USER_NAME = "cloud_user_name";
    /**
     * Prefix for per-account SIP keys: account 0's server is stored under "sip_0_server".
     */
    private static final String KEY_SIP = "sip_";

    private static SettingsManager sInstance;

    /**
     * Runs once, at the first getInstance, and sends the stored values to the engine so they apply
     * to this session. Only SIP account 0 is sent here.
     */
    private SettingsManager() {
        LogicInterface.setConfig("video.quality", String.valueOf(getCallSetting().videoQualityMode));
        LogicInterface.setNoiseBlock(isNoiceBlockEnable());
        LogicInterface.setConfig("sip.directIp", String.valueOf(prefs().getBoolean(KEY_DIRECT_IP, false)));
        SipProfile sip = getSipProfile(0);
        Account.setSipAccount(0, sip.registerName, sip.userName, sip.password, sip.server, sip.transPort);
    }

    public static synchronized SettingsManager getInstance() {
        if (sInstance == null) {
            sInstance = new SettingsManager();
        }
        return sInstance;
    }

    private SharedPreferences prefs() {
        // Looked up on every call and needs AppWrapper.setApp to have run.
        return AppWrapper.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Never null: the account last logged in and whether it is logged in now. */
    public CloudProfile getCloudProfile() {
        CloudProfile profile = new CloudProfile();
        profile.number = prefs().getString(KEY_CLOUD_NUMBER, "");
        profile.server = prefs().getString(KEY_CLOUD_SERVER, "");
        profile.userName = prefs().getString(KEY_CLOUD_USER_NAME, "");
        // The logged-in flag comes from the engine's current state, not from the preferences, and
        // is not saved by setCloudProfile.
        profile.loged = Account.getState() == Account.STATE_REGISTERED;
        return profile;
    }

    public void setCloudProfile(CloudProfile profile) {
        // Saved with apply(), which writes to disk in the background; a getter called right after
        // already sees the new values.
        prefs().edit().putString(KEY_CLOUD_NUMBER, profile.number).putString(KEY_CLOUD_SERVER, profile.server)
                .putString(KEY_CLOUD_USER_NAME, profile.userName).apply();
    }

    /** Whether names come from the SDK's contacts (true, the default) or from the host. */
    public boolean getEnableContactModule() {
        return prefs().getBoolean(KEY_CONTACT_MODULE, true);
    }

    /** Tells the engine whether the active network is a mobile one. */
    public void update3GNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) AppWrapper.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager or no active network counts as not mobile.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        boolean mobile = info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        LogicInterface.setConfig("net.mobile", String.valueOf(mobile));
    }

    /**
     * Sent to the engine only, not saved, so it has to be set again after a restart.
     */
    public void setUserAgentVersion(String version) {
        LogicInterface.setConfig("sip.userAgent", version);
    }

    public void setClientInfoPrefix(String prefix) {
        LogicInterface.setConfig("client.prefix", prefix);
    }

    /** 0 Chinese, 1 English. */
    public void setLanguage(int languageType) {
        LogicInterface.setConfig("language", String.valueOf(languageType));
    }

    /** Device models (Build.MODEL) whose UDP does not work, stored comma separated. */
    public boolean isNotSupportUdpDev(String model) {
        // The stored list is split on commas and the model must match one entry exactly: with
        // "a,b" stored, "a" matches and "A" or "a " do not.
        return Arrays.asList(prefs().getString(KEY_NO_UDP_DEVICES, "").split(",")).contains(model);
    }

    public SipProfile getSipProfile(int index) {
        SharedPreferences p = prefs();
        SipProfile profile = new SipProfile();
        profile.registerName = p.getString(KEY_SIP + index + "_register", "");
        profile.userName = p.getString(KEY_SIP + index + "_user", "");
        profile.password = p.getString(KEY_SIP + index + "_password", "");
        profile.server = p.getString(KEY_SIP + index + "_server", "");
        // Transport defaults to 0 when nothing has been stored.
        profile.transPort = p.getInt(KEY_SIP + index + "_transport", 0);
        return profile;
    }

    /** Saves and registers the account; empty names clear it. */
    public void setSipProfile(int index, SipProfile profile) {
        prefs().edit().putString(KEY_SIP + index + "_register", profile.registerName)
                .putString(KEY_SIP + index + "_user", profile.userName)
                .putString(KEY_SIP + index + "_password", profile.password)
                .putString(KEY_SIP + index + "_server", profile.server)
                .putInt(KEY_SIP + index + "_transport", profile.transPort).apply();
        DebugLog.i(TAG, "setSipProfile " + index + " " + profile.userName);
        // The engine is told right after the values are saved, so the stored and registered
        // accounts stay the same.
        Account.setSipAccount(index, profile.registerName, profile.userName, profile.password, profile.server,
                profile.transPort);
    }

    public CallSetting getCallSetting() {
        CallSetting setting = new CallSetting();
        // With nothing stored, the mode keeps the default that a new CallSetting starts with.
        setting.videoQualityMode = prefs().getInt(KEY_VIDEO_QUALITY, setting.videoQualityMode);
        return setting;
    }

    public void setCallSetting(CallSetting setting) {
        prefs().edit().putInt(KEY_VIDEO_QUALITY, setting.videoQualityMode).apply();
        LogicInterface.setConfig("video.quality", String.valueOf(setting.videoQualityMode));
    }

    public boolean isNoiceBlockEnable() {
        return prefs().getBoolean(KEY_NOISE_BLOCK, false);
    }

    public void setNoiceBlockEnable(boolean enable) {
        prefs().edit().putBoolean(KEY_NOISE_BLOCK, enable).apply();
        LogicInterface.setNoiseBlock(enable);
    }

    public void setDirectIpCallEnable(boolean enable) {
        // Saved and sent to the engine as "true" or "false", the same form the constructor uses at
        // startup.
        prefs().edit().putBoolean(KEY_DIRECT_IP, enable).apply();
        LogicInterface.setConfig("sip.directIp", String.valueOf(enable));
    }
}
