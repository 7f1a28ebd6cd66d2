/*
 * Places a view in the module's current window at a rect read from the call: x and y become left
 * and top margins, w and h become width and height, and all are scaled from dp to pixels by the
 * display density.
 */
package com.dorrobex.aliyunrealtimevoicemodule;

import android.util.DisplayMetrics;
import android.view.View;
import android.widget.FrameLayout;

import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import org.json.JSONObject;

/**
 * Puts a module's view into the page's window at the call's rect {x, y, w, h} (in dp; w and h
 * default to the view's own size).
 */
public class Utill {
    private final UZModule module;

    public Utill(UZModule module) {
        this.module = module;
    }

    public void insertView(View view, UZModuleContext moduleContext) {
        JSONObject rect = moduleContext.optJSONObject("rect");
        // A call without rect places the view at 0,0 in its own size.
        if (rect == null) {
            rect = new JSONObject();
        }
        DisplayMetrics metrics = module.context().getResources().getDisplayMetrics();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                size(rect, "w", metrics), size(rect, "h", metrics));
        params.leftMargin = Math.round(rect.optInt("x", 0) * metrics.density);
        params.topMargin = Math.round(rect.optInt("y", 0) * metrics.density);
        module.insertViewToCurWindow(view, params);
    }

    private static int size(JSONObject rect, String name, DisplayMetrics metrics) {
        // A present key is scaled, so w 100 at density 2.0 gives 200 px. An absent key gives
        // WRAP_CONTENT.
        return rect.has(name) ? Math.round(rect.optInt(name) * metrics.density)
                : FrameLayout.LayoutParams.WRAP_CONTENT;
    }
}
