// Stand-in for the native call engine's conference API (ylLogic binding): conferences kept in memory,
// members invited, joined or failed as FarEnd plays them.
package ylLogic;

import java.util.ArrayList;
import java.util.List;

public class YMSConferenceAPI {
    public static final int ROLE_ORGANIZER = 1;
    public static final int ROLE_PRESENTER = 2;
    public static final int ROLE_ATTENDEE = 3;
    public static final int ROLE_CASTVIEWER = 4;

    /** Member join states. */
    public static final int JOIN_INVITED = 0;
    public static final int JOIN_JOINED = 1;
    public static final int JOIN_FAILED = 2;

    private static int sNextMember = 1;

    static final class Conf {
        String number;
        String subject;
        String lastJoinedUser = "";
        final List<Member> members = new ArrayList<>();
        final List<String> previousJoined = new ArrayList<>();

        Member me() {
            for (Member m : members) {
                if (m.me) {
                    return m;
                }
            }
            return null;
        }

        Member byNumber(String number) {
            for (Member m : members) {
                if (m.number.equals(number)) {
                    return m;
                }
            }
            return null;
        }
    }

    static final class Member {
        String id, number, name, uri;
        int role = ROLE_ATTENDEE, audioId, videoId, staJoin;
        boolean me, lecturer, requestSpeak, audioMute, audioMuteByServer;

        Member(String number, String name) {
            int n = sNextMember++;
            this.id = "member-" + n;
            this.number = number;
            this.name = name;
            this.uri = number + "@" + (Account.sServer.isEmpty() ? "conference" : Account.sServer);
            this.audioId = n * 2;
            this.videoId = n * 2 + 1;
        }
    }

    /** Needs a registered cloud account; the invited numbers start in JOIN_INVITED. */
    public static int createConference(String[] numbers, boolean isVideo) {
        Engine.log("createConference video " + isVideo + " members " + java.util.Arrays.toString(numbers));
        if (!Engine.inited || Account.sState != Account.STATE_REGISTERED) {
            return 0;
        }
        Engine.Call c = newConference(Engine.lookupName(Account.sNumber), isVideo, ROLE_ORGANIZER, true, "");
        synchronized (Engine.class) {
            for (String number : numbers) {
                c.conf.members.add(new Member(number, Engine.lookupName(number)));
            }
        }
        return c.data.m_iCallID;
    }

    /** Needs a meeting id and a server (the given one or the registered account's). */
    public static int joinConfByConfID(String confId, String password, String nickName, String server,
                                       boolean openCamera, boolean openMic, String serverType) {
        Engine.log("joinConfByConfID " + confId + " password " + password + " name " + nickName + " server "
                + server + " camera " + openCamera + " mic " + openMic + " serverType " + serverType);
        boolean hasServer = (server != null && !server.isEmpty()) || Account.sState == Account.STATE_REGISTERED;
        if (!Engine.inited || confId == null || confId.isEmpty() || !hasServer) {
            return 0;
        }
        Engine.Call c = newConference(nickName == null || nickName.isEmpty() ? Account.sNumber : nickName,
                openCamera, ROLE_ATTENDEE, openMic, confId);
        return c.data.m_iCallID;
    }

    /** A conference call that connects and is established by the conference server. */
    static Engine.Call newConference(String myName, boolean video, int role, boolean mic, String number) {
        final Engine.Call c;
        synchronized (Engine.class) {
            c = Engine.newCall("", "", video, false);
            c.conf = new Conf();
            c.conf.number = number.isEmpty() ? String.valueOf(100000 + c.data.m_iCallID) : number;
            c.conf.subject = myName + "的会议";
            c.data.m_strRemoteUserName = c.conf.number;
            c.data.m_strRemoteDisplayName = c.conf.subject;
            c.data.m_bApolloConf = true;
            Member me = new Member(Account.sNumber, myName);
            me.me = true;
            me.role = role;
            me.staJoin = JOIN_JOINED;
            me.audioMute = !mic;
            c.conf.members.add(me);
        }
        final TalkData connecting = c.data.copy();
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sOut != null) {
                    TalkListenerManager.sOut.OnConnecting(connecting);
                }
                if (c.data.m_iCallState == 1) {
                    Engine.establish(c);
                }
            }
        });
        return c;
    }

    /** Every member of the conference with its state, or null for a plain call. */
    public static synchronized ConfUserData[] getMemberInfo(int callId) {
        Conf conf = conf(callId);
        if (conf == null) {
            return null;
        }
        ConfUserData[] out = new ConfUserData[conf.members.size()];
        for (int i = 0; i < out.length; i++) {
            Member m = conf.members.get(i);
            ConfUserData d = new ConfUserData();
            d.m_strId = m.id;
            d.m_strNumber = m.number;
            d.m_strName = m.name;
            d.m_strUri = m.uri;
            d.m_nAudioId = m.audioId;
            d.m_nVideoId = m.videoId;
            d.m_iRole = m.role;
            d.m_iStaJoin = m.staJoin;
            d.m_bMe = m.me;
            d.m_bLecturer = m.lecturer;
            d.m_bRequestSpeak = m.requestSpeak;
            d.m_bAudioMute = m.audioMute;
            d.m_bMuteByServer = m.audioMuteByServer;
            out[i] = d;
        }
        return out;
    }

    /** Joins a meeting by id or uri as an attendee; 0 when neither is given. */
    public static int joinInMeeting(String number, String meetingId, String uri, String subject, boolean isVideo) {
        Engine.log("joinInMeeting " + number + " id " + meetingId + " uri " + uri + " subject " + subject + " video " + isVideo);
        String target = meetingId != null && !meetingId.isEmpty() ? meetingId : uri;
        if (!Engine.inited || target == null || target.isEmpty()) {
            return 0;
        }
        Engine.Call c = newConference(Account.sNumber, isVideo, ROLE_ATTENDEE, true, target);
        if (subject != null && !subject.isEmpty()) {
            c.conf.subject = subject;
            c.data.m_strRemoteDisplayName = subject;
        }
        return c.data.m_iCallID;
    }

    /**
     * Turns a talking call into a conference I organize, with the far end joined and the numbers
     * invited; the call gets a new id (OnConfCallIDReplaced). Returns the new id, or 0.
     */
    public static int upgradeToConf(int callId, boolean isVideo, java.util.List<String> numbers) {
        final int oldId = callId;
        final int newId;
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            if (c == null || c.data.m_iCallState != 3 || c.conf != null) {
                return 0;
            }
            newId = Engine.nextCallId++;
            Engine.calls.remove(oldId);
            c.data.m_iCallID = newId;
            Engine.calls.put(newId, c);
            c.conf = new Conf();
            c.conf.number = String.valueOf(100000 + newId);
            c.conf.subject = Engine.lookupName(Account.sNumber) + "的会议";
            Member me = new Member(Account.sNumber, Account.sNumber);
            me.me = true;
            me.role = ROLE_ORGANIZER;
            me.staJoin = JOIN_JOINED;
            c.conf.members.add(me);
            Member far = new Member(c.data.m_strRemoteUserName, c.data.m_strRemoteDisplayName);
            far.staJoin = JOIN_JOINED;
            c.conf.members.add(far);
            for (String number : numbers) {
                c.conf.members.add(new Member(number, Engine.lookupName(number)));
            }
            c.data.m_bApolloConf = true;
            c.data.m_isVideoTalking = isVideo;
            c.data.m_strRemoteUserName = c.conf.number;
            c.data.m_strRemoteDisplayName = c.conf.subject;
        }
        Engine.log("upgradeToConf " + oldId + " -> " + newId + " " + numbers);
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sConf != null) {
                    TalkListenerManager.sConf.OnConfCallIDReplaced(newId, oldId);
                }
            }
        });
        return newId;
    }

    static Conf conf(int callId) {
        Engine.Call c = Engine.call(callId);
        return c == null ? null : c.conf;
    }

    /** Numbers of the members in the conference now, me included. */
    public static synchronized String[] getMemberList(int callId) {
        Conf conf = conf(callId);
        if (conf == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        for (Member m : conf.members) {
            if (m.staJoin == JOIN_JOINED) {
                out.add(m.number);
            }
        }
        return out.toArray(new String[0]);
    }

    /** Members that joined since the last call. */
    public static synchronized String[] getPreviousJoinedMemberList(int callId) {
        Conf conf = conf(callId);
        if (conf == null) {
            return new String[0];
        }
        String[] out = conf.previousJoined.toArray(new String[0]);
        conf.previousJoined.clear();
        return out;
    }

    public static synchronized String getLastJoinedUser(int callId) {
        Conf conf = conf(callId);
        return conf == null ? "" : conf.lastJoinedUser;
    }

    public static synchronized String getConfNumber(int callId) {
        Conf conf = conf(callId);
        return conf == null ? "" : conf.number;
    }

    public static synchronized String getConfSubject(int callId) {
        Conf conf = conf(callId);
        return conf == null ? "" : conf.subject;
    }

    public static void requestSpeak(int callId) {
        setRequestSpeak(callId, true);
    }

    public static void cancelRequestSpeak(int callId) {
        setRequestSpeak(callId, false);
    }

    private static void setRequestSpeak(int callId, boolean request) {
        synchronized (YMSConferenceAPI.class) {
            Conf conf = conf(callId);
            if (conf == null || conf.me() == null) {
                return;
            }
            conf.me().requestSpeak = request;
        }
        Engine.log((request ? "requestSpeak " : "cancelRequestSpeak ") + callId);
        userUpdate(callId);
    }

    /** Mutes or unmutes the given member on the server side. */
    public static void disableMemberSpeak(final int callId, final ConfUserData user, final boolean isMute) {
        Member found = null;
        synchronized (YMSConferenceAPI.class) {
            Conf conf = conf(callId);
            for (int i = 0; conf != null && i < conf.members.size(); i++) {
                if (conf.members.get(i).id.equals(user.m_strId)) {
                    found = conf.members.get(i);
                    found.audioMuteByServer = isMute;
                }
            }
        }
        Engine.log("disableMemberSpeak " + callId + " " + user.m_strId + " " + isMute);
        if (found != null) {
            userUpdate(callId);
            return;
        }
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sConf != null) {
                    TalkListenerManager.sConf.OnConfAudioMuteFailed(callId, isMute, 404, user.m_strId);
                }
            }
        });
    }

    static void userUpdate(final int callId) {
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sConf != null) {
                    TalkListenerManager.sConf.OnConfUserUpdate(callId, 1);
                }
            }
        });
    }
}
