// Stand-in for the APICloud engine's web view (the engine itself is not rebuilt): it only ties the
// modules created for one page to the Activity window that shows that page.
package com.uzmap.pkg.uzcore;

import android.app.Activity;

public class UZWebView {
    private final Activity activity;

    public UZWebView(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }
}
