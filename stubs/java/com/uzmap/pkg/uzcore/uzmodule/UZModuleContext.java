// Stand-in for the APICloud engine's call context: the JSON options of one JS call and the way
// back to its callback. success() hands each reply to the caller's Callback (the example host).
package com.uzmap.pkg.uzcore.uzmodule;

import android.content.Context;

import com.uzmap.pkg.uzcore.UZWebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UZModuleContext {

    /** Where the replies go; isLast tells that the call expects no more. */
    public interface Callback {
        void onReply(JSONObject reply, boolean isLast);
    }

    private final JSONObject options;
    private final UZWebView webView;
    private final Callback callback;

    public UZModuleContext(JSONObject options, UZWebView webView, Callback callback) {
        this.options = options;
        this.webView = webView;
        this.callback = callback;
    }

    public String optString(String name) {
        return optString(name, "");
    }

    public String optString(String name, String fallback) {
        return options.isNull(name) ? fallback : options.optString(name, fallback);
    }

    public boolean optBoolean(String name) {
        return options.optBoolean(name);
    }

    public boolean optBoolean(String name, boolean fallback) {
        return options.optBoolean(name, fallback);
    }

    public int optInt(String name, int fallback) {
        return options.optInt(name, fallback);
    }

    public JSONArray optJSONArray(String name) {
        return options.optJSONArray(name);
    }

    public JSONObject optJSONObject(String name) {
        return options.optJSONObject(name);
    }

    /** True when the option is missing or JSON null. */
    public boolean isNull(String name) {
        return options.isNull(name);
    }

    public Context getContext() {
        return webView.getActivity();
    }

    public String makeRealPath(String path) {
        return UZModule.realPath(getContext(), path);
    }

    /** Hands on a copy, as the page gets the reply's JSON text: later changes to it don't reach it. */
    public void success(JSONObject reply, boolean isLast) {
        try {
            callback.onReply(reply == null ? null : new JSONObject(reply.toString()), isLast);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
