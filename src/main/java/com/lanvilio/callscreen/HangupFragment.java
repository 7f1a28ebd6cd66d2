/*
 * Shows the end-of-call screen: one line says who ended the call or why it failed, and a second
 * line shows the call length or an error text. Callers set the type, codes, protocol and duration
 * through the setters before the view is built. onCreateView restores any saved values, picks both
 * texts from them, then posts a one-second timeout on the layout. When the timeout runs or the
 * user taps the layout, the listener's onHangupFragmentTimeout is called. A listener that was
 * never set is taken from the parent fragment if that fragment implements Listener.
 */
package com.lanvilio.callscreen;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The pending timeout runnable is posted on mLayout, so cancelling it in onClick and onDestroyView
 * needs that same view reference.
 */
public class HangupFragment extends BaseCallFragment implements View.OnClickListener {
    public static final String TAG = HangupFragment.class.getSimpleName();
    private static final String KEY_HANGUP_TYPE = "KEY_HANGUP_TYPE";
    private static final String KEY_ERROR_CODE = "KEY_ERROR_CODE";
    private static final String KEY_EXTRA_CODE = "KEY_EXTRA_CODE";
    private static final String KEY_DURATION = "KEY_DURATION";
    private static final String KEY_PROTOCOL = "KEY_PROTOCOL";
    /**
     * Valid hangup types are 0 to 2; TYPE_MAX is only the exclusive upper bound checked in
     * setHangupType, not a type of its own.
     */
    public static final int TYPE_BY_ME = 0;
    public static final int TYPE_BY_HIM = 1;
    public static final int TYPE_FAILED = 2;
    public static final int TYPE_MAX = 3;
    
    // delay before the hangup screen notifies the listener on its own
    private static final long TIMEOUT = 1000L;
    
    /**
     * Stays 0, which is TYPE_BY_ME, when neither a setter nor saved state gives it another value.
     */
    private int mHangupType;
    private int mErrorCode;
    /**
     * Read as seconds by toDurationString, which splits it with % 60 and / 60.
     */
    private int mDuration;
    private View mLayout;
    /**
     * Matters only for TYPE_BY_HIM: then the hangup line shows an error text instead of the plain
     * by-him message.
     */
    private boolean mIsMeeting = false;
    
    /**
     * May be set explicitly or filled from the parent fragment in onCreateView; when it stays
     * null, the timeout and taps do nothing.
     */
    private Listener mLsnr;
    
    /**
     * Looked up only when mErrorCode is 0 or 1, in the table that mProtocol selects.
     */
    private int mExtraCode;
    private int mProtocol;
    private boolean isVideo;
    
    /**
     * Called both when the timeout expires and on each tap of the layout, so an implementer must
     * handle leaving this screen from either path.
     */
    public interface Listener {
        void onHangupFragmentTimeout();
    }
    
    public void setListener(Listener lsnr) {
        this.mLsnr = lsnr;
    }
    
    /**
     * Rejects anything outside 0 to 2 with IllegalArgumentException; the field keeps its previous
     * value when the check fails.
     */
    public void setHangupType(int type) {
        if (type >= TYPE_MAX || type < 0) {
            throw new IllegalArgumentException("type >= TYPE_MAX || type < 0");
        }
        mHangupType = type;
    }
    
    public void setIsMeeting(boolean isMeeting) {
        mIsMeeting = isMeeting;
    }
    
    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }
    
    /**
     * Protocol and extra code are set together because the extra code only has meaning in the
     * table chosen by the protocol.
     */
    public void setExtraCode(int protocol, int extraCode) {
        this.mProtocol = protocol;
        this.mExtraCode = extraCode;
    }
    
    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }
    
    public void setDuration(int duration) {
        this.mDuration = duration;
    }
    
    /**
     * Returns 0 and leaves initView empty because onCreateView inflates tk_hangup_fragment itself.
     */
    @Override
    protected int getLayoutResID() {
        return 0;
    }
    
    @Override
    protected void initView(View v) {
        
    }
    
    /**
     * Stores the five int fields so the texts chosen in onCreateView come out the same after the
     * fragment is recreated.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_DURATION, mDuration);
        outState.putInt(KEY_ERROR_CODE, mErrorCode);
        outState.putInt(KEY_EXTRA_CODE, mExtraCode);
        outState.putInt(KEY_HANGUP_TYPE, mHangupType);
        outState.putInt(KEY_PROTOCOL, mProtocol);
    }
    
    /**
     * state is null on first creation, and then the setter values are kept; a key missing from the
     * bundle reads as 0.
     */
    private void restoreInstanceState(Bundle state) {
        if (state != null) {
            mDuration = state.getInt(KEY_DURATION);
            mErrorCode = state.getInt(KEY_ERROR_CODE);
            mExtraCode = state.getInt(KEY_EXTRA_CODE);
            mHangupType = state.getInt(KEY_HANGUP_TYPE);
            mProtocol = state.getInt(KEY_PROTOCOL);
        }
    }
    
    /**
     * Routes log text through TalkManager at info level, tagged with this class name.
     */
    @Override
    protected void println(String msg) {
        TalkManager.getInstance().print(TalkManager.LOG_LEVEL_INFO, TAG, msg);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A listener passed to setListener wins; only when none was set is the parent fragment
        // checked and cast.
        if (mLsnr == null) {
            Fragment fragment = getParentFragment();
            if (fragment != null && fragment instanceof Listener) {
                mLsnr = (Listener) fragment;
            }
        }
        // Must run before any field is read below, so that saved values, not defaults, choose the
        // texts.
        restoreInstanceState(savedInstanceState);
        mLayout = inflater.inflate(R.layout.tk_hangup_fragment, container, false);
        // A click listener on the whole root layout means a tap anywhere on the screen ends it
        // early.
        mLayout.setOnClickListener(this);
        
        TextView hangup = (TextView) mLayout.findViewById(R.id.hangup);
        
        // Sets the base message; code 201 and the meeting case below can then overwrite it.
        switch (mHangupType) {
            case TYPE_BY_ME:
                hangup.setText(R.string.tk_hangup_by_me);
                break;
            case TYPE_BY_HIM:
                hangup.setText(R.string.tk_hangup_by_him);
                break;
            case TYPE_FAILED:
                hangup.setText(R.string.tk_call_failed);
                break;
        }
        // Code 201 replaces the by-type message with the network-error text, for any hangup type.
        if (mErrorCode == 201) {
            hangup.setText(R.string.tk_reason_network_error);
        }
        
        TextView duration = (TextView) mLayout.findViewById(R.id.duration);
        
        // For a failed call the duration line carries the error text instead, since there is no
        // call length to show.
        if (mHangupType == TYPE_FAILED) {
            showError(duration);
        } else {
            duration.setText(getString(R.string.tk_hangup_duration, toDurationString(mDuration)));
        }
        // Here the hangup line itself gets the error text, so a meeting ended by the other side
        // shows a reason rather than the by-him message.
        if (mHangupType == TYPE_BY_HIM && mIsMeeting) {
            showError(hangup);
        }
        
        // Lets the screen close on its own after TIMEOUT ms unless a tap or onDestroyView removes
        // the callback first.
        mLayout.postDelayed(mTimeoutCallback, TIMEOUT);
        return mLayout;
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onPause() {
        super.onPause();
    }
    
    /**
     * Sets the unknown-error text first as a fallback, so any error code without a case keeps it;
     * for example code 5 shows tk_unknown_error. Codes 0 and 1 hand over to the protocol table
     * keyed by mExtraCode.
     */
    private void showError(TextView tv) {
        tv.setText(R.string.tk_unknown_error);
        switch (mErrorCode) {
            case 0:
            case 1:
            	showExtraError(tv);
            	break;
            case 2:
            case 3:
            	tv.setText(R.string.tk_hangup_by_me);
                break;
            case 4:
            	tv.setText(R.string.tk_reason_timeout);
            	break;
            case 6:
                tv.setText(R.string.tk_reason_unknown_protocol);
                break;
            case 7:
                tv.setText(R.string.tk_reason_no_usable_account);
                break;
        }
    }

    // protocol 1 is H.323, protocol 2 is SIP
    private void showExtraError(TextView tv) {
    	// A protocol value other than 1 or 2 adds nothing, so the unknown-error text from
    	// showError remains.
    	if(mProtocol == 1){
    		showH323Error(tv, mExtraCode);
    	} else if(mProtocol == 2) {
    		showSIPError(tv, mExtraCode);
    	}
    }
    
    /**
     * Codes with no case leave the text as it is, so the unknown-error fallback stays; unlike
     * showSIPError there is no default branch.
     */
    private void showH323Error(TextView tv, int code){
    	switch (code) {
		case 0:
			tv.setText(R.string.tk_h323_error_code_0);
			break;
		case 1:
			tv.setText(R.string.tk_h323_error_code_1);
			break;
		case 2:
			tv.setText(R.string.tk_h323_error_code_2);
			break;
		case 3:
			tv.setText(R.string.tk_h323_error_code_3);
			break;
		case 4:
			tv.setText(R.string.tk_h323_error_code_4);
			break;
		case 5:
			tv.setText(R.string.tk_h323_error_code_5);
			break;
		case 6:
			tv.setText(R.string.tk_h323_error_code_6);
			break;
		case 7:
			tv.setText(R.string.tk_h323_error_code_7);
			break;
		case 8:
			tv.setText(R.string.tk_h323_error_code_8);
			break;
		case 9:
			tv.setText(R.string.tk_h323_error_code_9);
			break;
		case 10:
			tv.setText(R.string.tk_h323_error_code_10);
			break;
		case 11:
			tv.setText(R.string.tk_h323_error_code_11);
			break;
		case 12:
			tv.setText(R.string.tk_h323_error_code_12);
			break;
		case 13:
			tv.setText(R.string.tk_h323_error_code_13);
			break;
		case 14:
			tv.setText(R.string.tk_h323_error_code_14);
			break;
		case 15:
			tv.setText(R.string.tk_h323_error_code_15);
			break;
		case 16:
			tv.setText(R.string.tk_h323_error_code_16);
			break;
		case 17:
			tv.setText(R.string.tk_h323_error_code_17);
			break;
		case 18:
			tv.setText(R.string.tk_h323_error_code_18);
			break;
		case 19:
			tv.setText(R.string.tk_h323_error_code_19);
			break;
		case 20:
			tv.setText(R.string.tk_h323_error_code_20);
			break;
		case 21:
			tv.setText(R.string.tk_h323_error_code_21);
			break;
		case 22:
			tv.setText(R.string.tk_h323_error_code_22);
			break;
		case 23:
			tv.setText(R.string.tk_h323_error_code_23);
			break;
		case 24:
			tv.setText(R.string.tk_h323_error_code_24);
			break;
		case 25:
			tv.setText(R.string.tk_h323_error_code_25);
			break;
		case 26:
			tv.setText(R.string.tk_h323_error_code_26);
			break;
		case 27:
			tv.setText(R.string.tk_h323_error_code_27);
			break;
		case 28:
			tv.setText(R.string.tk_h323_error_code_28);
			break;
		case 29:
			tv.setText(R.string.tk_h323_error_code_29);
			break;
		case 34:
			tv.setText(R.string.tk_h323_error_code_34);
			break;
		// Code 200 clears the line instead of showing a message.
		case 200:
			tv.setText("");
			break;
		// The meeting codes from here on are repeated with the same strings in showSIPError, so a
		// change to one list needs the same change in the other.
		case 40001:
			tv.setText(R.string.tk_meeting_error_code_40001);
            break;
		case 40003:
			tv.setText(R.string.tk_meeting_error_code_40003);
            break;
        case 40006:
            tv.setText(R.string.tk_meeting_error_code_40006);
            break;
        case 40007:
            tv.setText(R.string.tk_meeting_error_code_40007);
            break;
        case 400001:
            tv.setText(R.string.tk_meeting_error_code_400001);
            break;
        case 400091:
            tv.setText(R.string.tk_meeting_error_code_400091);
            break;
        case 401001:
            tv.setText(R.string.tk_meeting_error_code_401001);
            break;
        case 401002:
            tv.setText(R.string.tk_meeting_error_code_401002);
            break;
        case 401003:
            tv.setText(R.string.tk_meeting_error_code_401003);
            break;
        case 401005:
            tv.setText(R.string.tk_meeting_error_code_401005);
            break;
        case 401006:
            tv.setText(R.string.tk_meeting_error_code_401006);
            break;
        case 401007:
            tv.setText(R.string.tk_meeting_error_code_401007);
            break;
        case 402001:
            tv.setText(R.string.tk_meeting_error_code_402001);
            break;
        case 402002:
            tv.setText(R.string.tk_meeting_error_code_402002);
            break;
        case 402003:
            tv.setText(R.string.tk_meeting_error_code_402003);
            break;
        case 402004:
            tv.setText(R.string.tk_meeting_error_code_402004);
            break;
        case 402005:
            tv.setText(R.string.tk_meeting_error_code_402005);
            break;
        case 402006:
            tv.setText(R.string.tk_meeting_error_code_402006);
            break;
        case 402007:
            tv.setText(R.string.tk_meeting_error_code_402007);
            break;
        case 402008:
            tv.setText(R.string.tk_meeting_error_code_402008);
            break;
		}
    }
    
    /**
     * Maps SIP-side extra codes to strings; a code without a case goes to the default branch
     * rather than keeping the fallback text.
     */
    private void showSIPError(TextView tv, int code){
    	switch (code) {
		case 1:
			tv.setText(R.string.sip_error_code_1);
			break;
		case 400:
			tv.setText(R.string.sip_error_code_400);
			break;
		case 403:
			tv.setText(R.string.sip_error_code_403);
			break;
		case 404:
			tv.setText(R.string.sip_error_code_404);
			break;
		case 405:
			tv.setText(R.string.sip_error_code_405);
			break;
		case 406:
			tv.setText(R.string.sip_error_code_406);
			break;
		case 408:
			tv.setText(R.string.sip_error_code_408);
			break;
		case 415:
			tv.setText(R.string.sip_error_code_415);
			break;
		case 416:
			tv.setText(R.string.sip_error_code_416);
			break;
		case 420:
			tv.setText(R.string.sip_error_code_420);
			break;
		case 433:
			tv.setText(R.string.sip_error_code_433);
			break;
		case 480:
			tv.setText(R.string.sip_error_code_480);
			break;
		case 481:
			tv.setText(R.string.sip_error_code_481);
			break;
		case 482:
			tv.setText(R.string.sip_error_code_482);
			break;
		case 486:
			tv.setText(R.string.sip_error_code_486);
			break;
		case 488:
			tv.setText(R.string.sip_error_code_488);
			break;
		case 489:
			tv.setText(R.string.sip_error_code_489);
			break;
		case 491:
			tv.setText(R.string.sip_error_code_491);
			break;			
		case 500:
			tv.setText(R.string.sip_error_code_500);
			break;			
		case 502:
			tv.setText(R.string.sip_error_code_502);
			break;
		case 503:
			tv.setText(R.string.sip_error_code_503);
			break;
		case 603:
			tv.setText(R.string.sip_error_code_603);
			break;
		case 40001:
			tv.setText(R.string.tk_meeting_error_code_40001);
            break;
		case 40003:
			tv.setText(R.string.tk_meeting_error_code_40003);
            break;
        case 40006:
            tv.setText(R.string.tk_meeting_error_code_40006);
            break;
        case 40007:
            tv.setText(R.string.tk_meeting_error_code_40007);
            break;
        case 400001:
            tv.setText(R.string.tk_meeting_error_code_400001);
            break;
        case 400091:
            tv.setText(R.string.tk_meeting_error_code_400091);
            break;
        case 401001:
            tv.setText(R.string.tk_meeting_error_code_401001);
            break;
        case 401002:
            tv.setText(R.string.tk_meeting_error_code_401002);
            break;
        case 401003:
            tv.setText(R.string.tk_meeting_error_code_401003);
            break;
        case 401005:
            tv.setText(R.string.tk_meeting_error_code_401005);
            break;
        case 401006:
            tv.setText(R.string.tk_meeting_error_code_401006);
            break;
        case 401007:
            tv.setText(R.string.tk_meeting_error_code_401007);
            break;
        case 402001:
            tv.setText(R.string.tk_meeting_error_code_402001);
            break;
        case 402002:
            tv.setText(R.string.tk_meeting_error_code_402002);
            break;
        case 402003:
            tv.setText(R.string.tk_meeting_error_code_402003);
            break;
        case 402004:
            tv.setText(R.string.tk_meeting_error_code_402004);
            break;
        case 402005:
            tv.setText(R.string.tk_meeting_error_code_402005);
            break;
        case 402006:
            tv.setText(R.string.tk_meeting_error_code_402006);
            break;
        case 402007:
            tv.setText(R.string.tk_meeting_error_code_402007);
            break;
        case 402008:
            tv.setText(R.string.tk_meeting_error_code_402008);
            break;	
			
		// As in the H.323 table, 200 empties the line.
		case 200:
			tv.setText("");
			break;
		// Uses mExtraCode, which is equal to code here because showExtraError is the only caller
		// and passes mExtraCode, and lets ErrorCodeUtil supply the text for the current activity.
		default:
			tv.setText(ErrorCodeUtil.getErrorCode(mActivity, mExtraCode));
			break;
		}
    }
    
    /**
     * Removes the pending timeout before notifying, so that callback does not later call the
     * listener a second time for the same screen.
     */
    @Override
    public void onClick(View v) {
        if (mLayout != null) {
            mLayout.removeCallbacks(mTimeoutCallback);
        }
        if (mLsnr != null) {
            mLsnr.onHangupFragmentTimeout();
        }
    }
    
    /**
     * Removes the callback before the view goes away, so a late timeout cannot reach the listener
     * after this view has been torn down.
     */
    @Override
    public void onDestroyView() {
        if (mLayout != null) {
            mLayout.removeCallbacks(mTimeoutCallback);
        }
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Created as a field so that the post and both removeCallbacks calls use the same Runnable
     * instance.
     */
    private Runnable mTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            if (mLsnr != null) {
                mLsnr.onHangupFragmentTimeout();
            }
        }
    };
    
    /**
     * Formats seconds as hh:mm:ss with two-digit fields; for example 3725 gives 5 s, 62 % 60 = 2
     * min and 1 h, so "01:02:05". Hours do not wrap, so 90000 gives "25:00:00".
     */
    public String toDurationString(int duration) {
        int second = duration % 60;
        int minute = duration / 60 % 60;
        int hour = duration / 60 / 60;
        return String.format("%02d:%02d:%02d", hour, minute, second);
    }
}
