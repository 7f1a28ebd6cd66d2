// Stand-in for the APICloud engine's application delegate: the engine (here the example host)
// creates each module's delegate and calls it when the app starts and its Activity changes state.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;

public abstract class ApplicationDelegate {

    public void onApplicationCreate(Context context, AppInfo appInfo) {
    }

    /** Whether the engine may create more than one instance of this delegate. */
    public boolean supportMulti() {
        return false;
    }

    public void onActivityResume(Activity activity, AppInfo appInfo) {
    }

    public void onActivityPause(Activity activity, AppInfo appInfo) {
    }

    public void onActivityFinish(Activity activity, AppInfo appInfo) {
    }
}
