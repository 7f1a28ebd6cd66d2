/*
 * The contract through which the call screens reach the host app. They hand it logs, events and
 * key presses, ask it to pick members or share a conference, and obtain ring-bell and meeting
 * control delegates from it.
 */
package com.lanvilio.callscreen;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;

import com.lanvilio.base.model.ConferenceInfo;
import com.lanvilio.callscreen.function.OnInviteListener;
import com.lanvilio.callscreen.member.IMeetingControlDelegate;
import com.lanvilio.callscreen.member.MeetingMemberListFragment;
import com.lanvilio.callscreen.ringbell.IRingBellDelegate;
import com.lanvilio.callscreen.ringbell.IncomeOutgoFragment;

/**
 * What the host app offers the call screens, set through TalkManager.setExtInterface.
 */
public interface ExternalInterface {
    /**
     * priority takes TalkManager's log levels; BaseCallFragment passes LOG_LEVEL_INFO.
     */
    void print(int priority, String tag, String msg);

    /**
     * Lets the host pick members; members already in the call are given in list.
     */
    void inviteMember(FragmentManager fm, OnInviteListener listener, String[] list);

    void onTalkEvent(int type, Bundle data);

    void sendShareMessage(Activity context, String content, ConferenceInfo conference);

    /**
     * TalkingFragment calls this first and passes the result to sendShareMessage with the same
     * conference.
     */
    String getShareContent(Activity context, ConferenceInfo conference);

    boolean onKey(View v, int keyCode, KeyEvent event);

    IRingBellDelegate getRingBellDelegate(IncomeOutgoFragment fragment, boolean isVideo);

    IMeetingControlDelegate getMeetingControlDelegate(MeetingMemberListFragment fragment);

    void onClickFloatWin(Context context);
}
