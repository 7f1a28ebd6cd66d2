/*
 * Base for the call screens: a subclass names its layout and fills it in initView, which runs
 * inside onCreateView right after inflation and before the view is attached. The host activity is
 * kept as a FragmentActivity from onAttach. println sends log lines through TalkManager, tagged
 * with the subclass's simple name.
 */
package com.lanvilio.callscreen;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the call screens: inflates getLayoutResID() and hands the view to initView.
 */
public abstract class BaseCallFragment extends Fragment {
    protected FragmentActivity mActivity;

    protected abstract int getLayoutResID();

    protected abstract void initView(View v);

    protected void println(String msg) {
        TalkManager.getInstance().print(TalkManager.LOG_LEVEL_INFO, getClass().getSimpleName(), msg);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host is not a FragmentActivity.
        mActivity = (FragmentActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(getLayoutResID(), container, false);
        initView(v);
        return v;
    }
}
