/*
 * Process-wide hub through which the call screens reach the host application: most methods forward
 * to an ExternalInterface when one is set, and otherwise do nothing, return null or false, or fall
 * back to default delegates. It also holds the shared TalkConfigure and TalkResource, both static,
 * which initCfg and initResource replace. Call events are posted to the main thread, and the
 * interface is read when the post runs rather than when it is made.
 */
package com.lanvilio.callscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.lanvilio.base.model.ConferenceInfo;
import com.lanvilio.callscreen.data.TalkResource;
import com.lanvilio.callscreen.function.OnInviteListener;
import com.lanvilio.callscreen.member.DefaultMeetingControlDelegate;
import com.lanvilio.callscreen.member.IMeetingControlDelegate;
import com.lanvilio.callscreen.member.MeetingMemberListFragment;
import com.lanvilio.callscreen.ringbell.DefaultRingBellDelegate;
import com.lanvilio.callscreen.ringbell.IRingBellDelegate;
import com.lanvilio.callscreen.ringbell.IncomeOutgoFragment;
import com.lanvilio.common.CallManager;

import ylLogic.YMSConferenceAPI;

public class TalkManager {

    /**
     * Priority levels passed through print to the host's logger.
     */
    public static final int LOG_LEVEL_VERBOSE = 0;
    public static final int LOG_LEVEL_DEBUG = 1;
    public static final int LOG_LEVEL_INFO = 2;
    public static final int LOG_LEVEL_WARN = 3;
    public static final int LOG_LEVEL_ERROR = 4;
    public static final int LOG_LEVEL_ASSERT = 5;
    private static final String TAG = "TalkManager";

    private ExternalInterface mExtInterface;
    private static TalkManager mInstance = null;
    /**
     * Defaults used until initCfg or initResource replace them; static, so every caller sees the
     * same object.
     */
    private static TalkConfigure mCfg = new TalkConfigure();
    private static TalkResource mRes = new TalkResource();
    /**
     * Set only by initCfg with a non-null config; getCfg warns while it is false.
     */
    private static boolean mIsInit = false;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    private TalkManager() {

    }

    /**
     * Synchronized so concurrent first calls still create one instance.
     */
    public static synchronized TalkManager getInstance() {
        if (null == mInstance) {
            mInstance = new TalkManager();
        }
        return mInstance;
    }

    public void setExtInterface(ExternalInterface extInterface) {
        mExtInterface = extInterface;
    }

    /**
     * Drops the message when no interface is set, which also silences getCfg's warning.
     */
    public void print(int priority, String tag, String msg) {
        if (mExtInterface != null) {
            mExtInterface.print(priority, tag, msg);
        }
    }

    public void inviteMember(FragmentManager fm, OnInviteListener listener) {
        if (mExtInterface != null) {
            // Fetches the member list for the session CallManager currently reports and passes it
            // on with fm and listener.
            String[] list = YMSConferenceAPI.getMemberList(CallManager.getInstance().updateSession().getId());
            mExtInterface.inviteMember(fm, listener, list);
        }
    }

    /**
     * Posts instead of calling directly so the host receives events on the main thread whatever
     * thread the caller is on.
     */
    public void postTalkEvent(final int type, final Bundle data) {
        mMainHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mExtInterface != null) {
                    mExtInterface.onTalkEvent(type, data);
                }
            }
        });
    }

    public void initCfg(TalkConfigure cfg) {
        // A null config leaves the defaults and the init flag untouched.
        if (cfg != null) {
            mCfg = cfg;
            // mIsInit is set before this post runs, so getCfg can stop warning before
            // TelephoneManager exists.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                
                @Override
                public void run() {
                    //在主线程初始化TelephoneManager
                    TelephoneManager.getInstance();
                }
            });
            mIsInit = true;
        }
    }

    public void initResource(TalkResource res) {
        if (res != null) {
            mRes = res;
        }
    }

    public static TalkResource getRes() {
        if (mRes == null) {
            mRes = new TalkResource();
        }
        return mRes;
    }

    public static TalkConfigure getCfg() {
        // Warns but still returns the default config when initCfg was never called.
        if (!mIsInit)   
            TalkManager.getInstance().print(LOG_LEVEL_WARN, TAG,
                    "TalkConfigure is not init!");
        return mCfg;
    }

    public void sendShareMessage(Activity context, String content,
            ConferenceInfo conference) {
        if (mExtInterface != null) {
            mExtInterface.sendShareMessage(context, content, conference);
        }
    }

    public String getShareContent(Activity context, ConferenceInfo conference) {
        if (mExtInterface != null)
            return mExtInterface.getShareContent(context, conference);
        // Null means no host interface is set.
        return null;
    }

    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (mExtInterface != null)
            return mExtInterface.onKey(v, keyCode, event);
        // False leaves the key unhandled.
        return false;
    }

    public IRingBellDelegate getRingBellDelegate(IncomeOutgoFragment fragment,
            boolean isVideo) {
        if (mExtInterface != null)
            return mExtInterface.getRingBellDelegate(fragment, isVideo);
        // Without a host interface, each call builds a new default delegate; the same holds for
        // getMeetingControlDelegate.
        return new DefaultRingBellDelegate(fragment, isVideo);
    }

    public IMeetingControlDelegate getMeetingControlDelegate(
            MeetingMemberListFragment fragment) {
        if (mExtInterface != null) {
            return mExtInterface.getMeetingControlDelegate(fragment);
        }
        return new DefaultMeetingControlDelegate(fragment);
    }

    public void onClickFloatWin(Context context) {
        if (mExtInterface != null) {
            mExtInterface.onClickFloatWin(context);
        }
    }

}
