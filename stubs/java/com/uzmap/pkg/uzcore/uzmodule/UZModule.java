// Stand-in for the APICloud engine's module base class: a module lives in one web view's Activity,
// resolves "fs://" paths under the app's files folder and puts views into that Activity's window.
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {
    private final UZWebView webView;

    public UZModule(UZWebView webView) {
        this.webView = webView;
    }

    public Activity activity() {
        return webView.getActivity();
    }

    public Context context() {
        return webView.getActivity();
    }

    public String makeRealPath(String path) {
        return realPath(context(), path);
    }

    /** Adds the view on top of the page, in the Activity's content frame. */
    public void insertViewToCurWindow(View view, ViewGroup.LayoutParams params) {
        ViewGroup window = activity().findViewById(android.R.id.content);
        window.addView(view, params);
    }

    public void removeViewFromCurWindow(View view) {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
    }

    /** "fs://a/b" is a/b under the app's files folder; any other path stays as it is. */
    static String realPath(Context context, String path) {
        if (path != null && path.startsWith("fs://")) {
            return context.getFilesDir().getAbsolutePath() + "/" + path.substring("fs://".length());
        }
        return path;
    }
}
