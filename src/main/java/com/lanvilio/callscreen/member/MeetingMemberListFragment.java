package com.lanvilio.callscreen.member;

import android.support.v4.app.Fragment;

/**
 * The meeting's member list screen.
 */
public class MeetingMemberListFragment extends Fragment {
}
