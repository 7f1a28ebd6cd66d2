// Stand-in control of the in-memory call engine (ylLogic) for examples and tests: plays the far end of
// the current call (answer, reject, hang up, call in, hold, far mute, share, video size, stream loss),
// conference members joining or failing, the network, and reads back what the engine was handed.
package ylLogic;

import java.util.ArrayList;
import java.util.List;

public final class FarEnd {
    private FarEnd() {
    }

    /** Ends everything without events and forgets calls, contacts, history, call log, log-in and settings. */
    public static void reset() {
        synchronized (Engine.class) {
            Engine.calls.clear();
            Engine.config.clear();
            Engine.initErrorCode = 0;
            Engine.lossPercent = 0;
            Engine.rttMs = 20;
            LogicInterface.sVideoMuted = false;
            Account.sState = Account.STATE_UNREGISTERED;
            Account.sNumber = "";
            Account.sServer = "";
            Account.sYms = false;
        }
        synchronized (Contact.class) {
            Contact.sLocal.clear();
            Contact.sHistory.clear();
        }
        synchronized (CallLog.class) {
            CallLog.sLogs.clear();
            CallLog.sUnread = 0;
        }
        Directory.clear();
        synchronized (Engine.journal) {
            Engine.journal.clear();
        }
    }

    /** The JSON file the cloud directory and org tree are read from at the next cloud log-in. */
    public static void useDirectory(String path) {
        Directory.sPath = path;
    }

    /** The next JavaInterface.Init reports OnNativeError(code) instead of finishing (0: no error). */
    public static void failInit(int code) {
        Engine.initErrorCode = code;
    }

    /** Packet loss in percent and round-trip time, read by the call statistics. */
    public static void network(int lossPercent, int rttMs) {
        synchronized (Engine.class) {
            Engine.lossPercent = lossPercent;
            Engine.rttMs = rttMs;
        }
    }

    /** The id of the newest call that has not ended, or 0. */
    public static int currentCallId() {
        Engine.Call c = Engine.active();
        return c == null ? 0 : c.data.m_iCallID;
    }

    public static TalkData call(int callId) {
        return LogicInterface.getCallData(callId);
    }

    /** The DTMF keys the far end of this call has received. */
    public static String dtmf(int callId) {
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            return c == null ? "" : c.dtmf.toString();
        }
    }

    /** A setting the SDK handed to the engine, or null. */
    public static String config(String key) {
        return LogicInterface.config(key, null);
    }

    /** What the engine was asked to do since the last call, one line per request, and clears it. */
    public static List<String> takeJournal() {
        synchronized (Engine.journal) {
            List<String> out = new ArrayList<>(Engine.journal);
            Engine.journal.clear();
            return out;
        }
    }

    // ---- the far end of the current call ----

    /** The far end answers the outgoing call. */
    public static boolean answer() {
        Engine.Call c = Engine.active();
        if (c == null || c.incoming || (c.data.m_iCallState != 1 && c.data.m_iCallState != 2)) {
            return false;
        }
        Engine.establish(c);
        return true;
    }

    /** The far end rejects the outgoing call with a protocol code (e.g. SIP 486): OnCallFailed(id, 1, code). */
    public static boolean reject(int code) {
        Engine.Call c = Engine.active();
        if (c == null || c.incoming || c.data.m_iCallState == 3) {
            return false;
        }
        Engine.end(c, false, 1, code);
        return true;
    }

    /** The far end hangs up: a talking call finishes, a ringing incoming one becomes a missed call. */
    public static boolean hangup() {
        Engine.Call c = Engine.active();
        if (c == null) {
            return false;
        }
        Engine.end(c, false, c.data.m_iCallState == 3 ? 0 : 1, c.data.m_iCallState == 3 ? 0 : 487);
        return true;
    }

    /** A call comes in from a number; the name is looked up when empty. Returns its id. */
    public static int callIn(String number, String name, boolean video) {
        final Engine.Call c = Engine.newCall(number, name == null || name.isEmpty() ? Engine.lookupName(number) : name,
                video, true);
        final TalkData incoming = c.data.copy();
        Engine.log("incoming " + c.data.m_iCallID + " from " + number);
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sIn != null) {
                    TalkListenerManager.sIn.OnIncomingCall(incoming);
                }
            }
        });
        return c.data.m_iCallID;
    }

    public static void hold(boolean hold) {
        final Engine.Call c = Engine.active();
        if (c == null) {
            return;
        }
        final TalkData data;
        synchronized (Engine.class) {
            c.data.m_bHold = hold;
            data = c.data.copy();
        }
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sHold != null) {
                    TalkListenerManager.sHold.OnRemoteHoldChanged(data);
                }
            }
        });
    }

    public static void farMute(boolean mute) {
        final Engine.Call c = Engine.active();
        if (c == null) {
            return;
        }
        final TalkData data;
        synchronized (Engine.class) {
            c.data.m_bFarMute = mute;
            data = c.data.copy();
        }
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sFarMute != null) {
                    TalkListenerManager.sFarMute.OnFarMuteChanged(data);
                }
            }
        });
    }

    /** The far end starts sharing its screen: OnScreenShareReceived, then the share stream's size. */
    public static void shareStart() {
        final int id = currentCallId();
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sShare != null) {
                    TalkListenerManager.sShare.OnScreenShareReceived(0);
                }
            }
        });
        videoSize(4, 16 / 9.0);
        Engine.log("share start " + id);
    }

    public static void shareStop() {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sShare != null) {
                    TalkListenerManager.sShare.OnScreenShareStop(0);
                }
            }
        });
    }

    public static void shareReset() {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sShare != null) {
                    TalkListenerManager.sShare.OnScreenShareReset(0);
                }
            }
        });
    }

    /** A stream of the current call changes its aspect ratio (type 1 local, 2 remote, 4 share). */
    public static void videoSize(final int type, final double ratio) {
        final int id = currentCallId();
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sVideoSize != null) {
                    TalkListenerManager.sVideoSize.OnVideoSizeChanged(id, type, ratio);
                }
            }
        });
    }

    /** The media stream of the current call is lost. */
    public static void streamLost() {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sLost != null) {
                    TalkListenerManager.sLost.OnStreamPackLost();
                }
            }
        });
    }

    // ---- conference members of the current conference ----

    /** A member (invited or not) joins: OnConfUserConnected(true). */
    public static boolean memberJoin(String number) {
        return memberConnected(number, true);
    }

    /** An invited member fails to connect: OnConfUserConnected(false). */
    public static boolean memberFail(String number) {
        return memberConnected(number, false);
    }

    private static boolean memberConnected(String number, final boolean joined) {
        synchronized (Engine.class) {
            Engine.Call c = Engine.active();
            if (c == null || c.conf == null) {
                return false;
            }
            YMSConferenceAPI.Member m = c.conf.byNumber(number);
            if (m == null) {
                m = new YMSConferenceAPI.Member(number, Engine.lookupName(number));
                c.conf.members.add(m);
            }
            m.staJoin = joined ? YMSConferenceAPI.JOIN_JOINED : YMSConferenceAPI.JOIN_FAILED;
            c.conf.lastJoinedUser = number;
            if (joined) {
                c.conf.previousJoined.add(number);
            }
        }
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sConf != null) {
                    TalkListenerManager.sConf.OnConfUserConnected(joined);
                }
            }
        });
        return true;
    }

    /** The server could not invite a number: OnConfInviteUserFailed(code, number). */
    public static void inviteFail(final int code, final String number) {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sConf != null) {
                    TalkListenerManager.sConf.OnConfInviteUserFailed(code, number);
                }
            }
        });
    }

    /** The server changes my role (YMSConferenceAPI.ROLE_*), lecturer flag and server mute. */
    public static boolean updateMe(int role, boolean lecturer, boolean muteByServer) {
        int id;
        synchronized (Engine.class) {
            Engine.Call c = Engine.active();
            if (c == null || c.conf == null || c.conf.me() == null) {
                return false;
            }
            YMSConferenceAPI.Member me = c.conf.me();
            me.role = role;
            me.lecturer = lecturer;
            me.audioMuteByServer = muteByServer;
            id = c.data.m_iCallID;
        }
        YMSConferenceAPI.userUpdate(id);
        return true;
    }
}
