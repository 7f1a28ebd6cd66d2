/*
 * Application-level hooks for the module. On creation they save the Application in a static field
 * that ZyLanvilio.jsmethod_init reads. When the activity finishes, they blank the SIP credentials
 * and unregister from the cloud, but only once native setup is done. supportMulti returns false,
 * and the pause and resume hooks do nothing.
 */
package com.velnelia.zyyealink;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.lanvilio.common.NativeInit;
import com.lanvilio.common.data.SipProfile;
import com.lanvilio.sdk.LanvilioApi;

/**
 * Application Delegate
 */
public class ZyLanvilioApplication extends ApplicationDelegate {
    /**
     * Written by onApplicationCreate and read by ZyLanvilio.jsmethod_init. It is null until the
     * delegate has been created.
     */
    private static Application app;

    public static Application getApplication() {
        return app;
    }

    private void setApplication(Application application) {
        app = application;
    }

    /**
     * 应用创建时调用，保存Application
     */
    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {
        // getApplicationContext keeps the stored reference tied to the process rather than to the
        // context that was passed in.
        Application application = (Application) context.getApplicationContext();
        setApplication(application);
    }

    @Override
    public boolean supportMulti() {
        return false;
    }

    /**
     * activity结束时调用
     */
    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {
        // Skipped before native init, so getSipProfile and the unregister calls are never reached
        // until setup has finished.
        if (NativeInit.isInited()){
            SipProfile profile = LanvilioApi.instance().getSipProfile();
            // The credentials are blanked on the returned profile instance, which is then passed
            // back to registerSip.
            profile.registerName = "";
            profile.userName = "";
            profile.password = "";
            //注销IP直拨
            LanvilioApi.instance().registerSip(profile);
            //注销注册
            LanvilioApi.instance().unregistCloud();
        }
    }

    /**
     * activity暂停时调用
     */
    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    /**
     * activity恢复时调用
     */
    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }
}
