/*
 * Shows the call screen. On first creation it builds MainCallFragment with the call params from
 * the launching intent and adds it to the container. After a recreation the fragment manager
 * restores the fragment instead. While resumed, the activity marks itself as showing, both in a
 * static flag readable through isShowing and in CallManager.
 */
package com.lanvilio.callscreen;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.lanvilio.common.CallManager;
import com.lanvilio.common.data.CallParams;

/**
 * Hosts MainCallFragment, which dials the KEY_CALL_PARAMS extra or shows the current call.
 */
public class CallActivity extends FragmentActivity {
    public static final String KEY_CALL_PARAMS = "KEY_CALL_PARAMS";
    /**
     * Static, so it reflects whichever instance was last resumed or paused.
     */
    private static boolean sShowing;

    public static boolean isShowing() {
        return sShowing;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tk_call_activity);
        // A saved state means the fragment manager restores the fragment, so adding another would
        // duplicate it.
        if (savedInstanceState == null) {
            MainCallFragment fragment = new MainCallFragment();
            // getParcelableExtra returns null when the intent carries no params.
            CallParams params = getIntent().getParcelableExtra(KEY_CALL_PARAMS);
            // Not yet added, so the fragment keeps the params and dials when its view is made.
            fragment.startCall(params);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.call_container, fragment, MainCallFragment.TAG).commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        sShowing = true;
        CallManager.getInstance().setCallActivityForeground(true);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, the reverse of onResume, which sets it after super.
        sShowing = false;
        CallManager.getInstance().setCallActivityForeground(false);
        super.onPause();
    }
}
