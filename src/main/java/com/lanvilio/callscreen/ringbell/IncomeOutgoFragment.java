/*
 * Shows the ringing screen for an incoming call and the waiting screen for an outgoing call, and
 * rings while the fragment is resumed. The setters may run before or after the view exists: each
 * one stores its value and calls updateViews, which does nothing until initView has saved the root
 * view, and initView calls it once more so earlier values appear. Ringing starts in onResume with
 * a fresh delegate and stops in onPause, or earlier when a call button is pressed. The buttons
 * hand the call to CallManager.
 */
package com.lanvilio.callscreen.ringbell;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvilio.callscreen.BaseCallFragment;
import com.lanvilio.callscreen.R;
import com.lanvilio.callscreen.TalkManager;
import com.lanvilio.common.CallManager;

/**
 * The ringing (incoming: answer, refuse) and outgoing (hang up) screen. It rings through the
 * ring-bell delegate while shown, and offers minimize only when IS_ALLOW_INCOMING_MINIMIZE is set.
 */
public class IncomeOutgoFragment extends BaseCallFragment implements View.OnClickListener {
    public static final String TAG = "IncomeOutgoFragment";

    /**
     * Chooses between answer/refuse and hang-up in updateViews, and sets the state text.
     */
    private boolean mIsIncoming;
    /**
     * Read only in onResume, to pick the ring-bell delegate, so a change takes effect at the next
     * resume.
     */
    private boolean mIsVideo;
    private String mName;
    private String mPhone;
    private String mUserName;
    /**
     * Null until initView; updateViews uses it to know whether the views exist yet.
     */
    private View mLayout;
    /**
     * Non-null only between onResume and stopRing; stopRing nulls it so a second stop does
     * nothing.
     */
    private IRingBellDelegate mRingBell;

    public void setCallType(boolean isIncoming) {
        mIsIncoming = isIncoming;
        updateViews();
    }

    public boolean isIncoming() {
        return mIsIncoming;
    }

    public void setIsVideo(boolean isVideo) {
        mIsVideo = isVideo;
        updateViews();
    }

    public void setInfo(String displayName, String phone, String userName) {
        mName = displayName;
        mPhone = phone;
        mUserName = userName;
        updateViews();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.tk_income_outgo_fragment;
    }

    @Override
    protected void initView(View v) {
        mLayout = v;
        // The four buttons share this click listener, and onClick tells them apart by view id.
        for (int id : new int[]{R.id.io_answer, R.id.io_refuse, R.id.io_hangup, R.id.io_minimize}) {
            v.findViewById(id).setOnClickListener(this);
        }
        updateViews();
    }

    private void updateViews() {
        if (mLayout == null) {
            return;
        }
        ((TextView) mLayout.findViewById(R.id.io_state)).setText(mIsIncoming ? R.string.tk_incoming : R.string.tk_outgoing);
        // Falls back to the user name when there is no phone, and the name line falls back to that
        // number: with name "", phone "" and user name "1001", both lines show "1001".
        String number = TextUtils.isEmpty(mPhone) ? mUserName : mPhone;
        ((TextView) mLayout.findViewById(R.id.io_name)).setText(TextUtils.isEmpty(mName) ? number : mName);
        ((TextView) mLayout.findViewById(R.id.io_number)).setText(number);
        mLayout.findViewById(R.id.io_answer).setVisibility(mIsIncoming ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.io_refuse).setVisibility(mIsIncoming ? View.VISIBLE : View.GONE);
        mLayout.findViewById(R.id.io_hangup).setVisibility(mIsIncoming ? View.GONE : View.VISIBLE);
        // Read from the config on every refresh, not stored in the fragment.
        mLayout.findViewById(R.id.io_minimize).setVisibility(
                TalkManager.getCfg().IS_ALLOW_INCOMING_MINIMIZE ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new delegate is fetched on every resume, because stopRing drops the old one on pause.
        mRingBell = TalkManager.getInstance().getRingBellDelegate(this, mIsVideo);
        mRingBell.startRing();
    }

    @Override
    public void onPause() {
        // Ringing stops before the base pause runs.
        stopRing();
        super.onPause();
    }

    private void stopRing() {
        if (mRingBell != null) {
            mRingBell.stopRing();
            mRingBell = null;
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        println("onClick " + getResources().getResourceEntryName(id));
        // Minimize leaves the ringing and the call as they are and only sends the task to the
        // back.
        if (id == R.id.io_minimize) {
            mActivity.moveTaskToBack(true);
            return;
        }
        // Ringing stops before CallManager acts on the call; stopRing is null-guarded, so it is
        // harmless if onPause already stopped it.
        stopRing();
        if (id == R.id.io_answer) {
            CallManager.getInstance().answer();
        } else if (id == R.id.io_refuse) {
            CallManager.getInstance().refuse();
        } else if (id == R.id.io_hangup) {
            CallManager.getInstance().hangUp();
        }
    }
}
