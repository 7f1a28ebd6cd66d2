// Stand-in for the native call engine (ylLogic): the in-memory state behind LogicInterface, Contact,
// YMSConferenceAPI, Account and CallLog. Events go out through the Handler handed to JavaInterface.Init.
package ylLogic;

import android.os.Handler;
import android.os.Looper;

import com.lanvilio.utils.PinYinUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Engine {
    static Handler handler;
    static boolean inited;
    static int initErrorCode;
    static final Map<Integer, Call> calls = new LinkedHashMap<>();
    static int nextCallId = 1;
    static final Map<String, String> config = new HashMap<>();
    static final List<String> journal = new ArrayList<>();
    static int lossPercent;
    static int rttMs = 20;

    static class Call {
        final TalkData data = new TalkData();
        boolean incoming;
        final StringBuilder dtmf = new StringBuilder();
        YMSConferenceAPI.Conf conf;
    }

    private Engine() {
    }

    static synchronized void post(Runnable r) {
        Handler h = handler != null ? handler : new Handler(Looper.getMainLooper());
        h.post(r);
    }

    static void log(String line) {
        synchronized (journal) {
            journal.add(line);
        }
    }

    static synchronized Call newCall(String number, String name, boolean video, boolean incoming) {
        Call c = new Call();
        c.data.m_iCallID = nextCallId++;
        c.data.m_strRemoteUserName = number;
        c.data.m_strRemoteDisplayName = name;
        c.data.m_isVideoTalking = video;
        c.data.m_isAudioTalking = !video;
        c.data.m_bSupportVideo = video;
        c.data.m_iProtocol = 2;
        c.data.m_iCallState = incoming ? 5 : 1;
        c.incoming = incoming;
        calls.put(c.data.m_iCallID, c);
        return c;
    }

    static synchronized Call call(int id) {
        return calls.get(id);
    }

    /** The newest call that is not finished, or null. */
    static synchronized Call active() {
        Call found = null;
        for (Call c : calls.values()) {
            if (c.data.m_iCallState != 4) {
                found = c;
            }
        }
        return found;
    }

    static String lookupName(String number) {
        dataContact local = Contact.searchContactByNumber(number);
        if (local != null) {
            return local.m_strDisplayName;
        }
        String cloud = Contact.getCloudNameByNumber(number);
        return cloud.isEmpty() ? number : cloud;
    }

    /** Ends a call: state 4, a call-log record, then OnCallFinish (after talking) or OnCallFailed. */
    static void end(final Call c, final boolean byLocal, final int result, final int exCode) {
        final boolean established;
        final boolean missed;
        synchronized (Engine.class) {
            if (c.data.m_iCallState == 4) {
                return;
            }
            established = c.data.m_iCallState == 3;
            missed = c.incoming && c.data.m_iCallState == 5 && !byLocal;
            c.data.m_iCallState = 4;
            c.data.m_isTalking = false;
            c.data.m_bShutdownByLocal = byLocal;
            CallLog.add(c.data.m_strRemoteUserName, c.data.m_strRemoteDisplayName, missed);
            log("call " + c.data.m_iCallID + " ended " + (byLocal ? "here" : "by far end")
                    + " result " + result + " code " + exCode);
        }
        final int id = c.data.m_iCallID;
        final int protocol = c.data.m_iProtocol;
        post(new Runnable() {
            @Override
            public void run() {
                TalkLogicEvent.CallFinishEvent l = TalkListenerManager.sFinish;
                if (l != null) {
                    if (established) {
                        l.OnCallFinish(id, result, exCode, protocol);
                    } else {
                        l.OnCallFailed(id, result, exCode, protocol);
                    }
                }
                if (missed && TalkListenerManager.sIn != null) {
                    TalkListenerManager.sIn.OnMissCall(CallLog.unread());
                }
            }
        });
    }

    static void establish(final Call c) {
        synchronized (Engine.class) {
            c.data.m_iCallState = 3;
            c.data.m_isTalking = true;
        }
        final TalkData snapshot = c.data.copy();
        post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sEstablish != null) {
                    TalkListenerManager.sEstablish.OnCallEstablish(snapshot);
                }
            }
        });
    }

    static String pinyin(String text) {
        return PinYinUtils.getPingYin(text);
    }

    /** Initials of the Chinese characters, other characters as they are ("张三" gives "zs", "Bob" gives "Bob"). */
    static String jianpin(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : (text == null ? "" : text).toCharArray()) {
            String py = pinyin(String.valueOf(ch));
            sb.append(py.length() > 0 && !py.equals(String.valueOf(ch)) ? py.charAt(0) : ch);
        }
        return sb.toString();
    }

    static boolean matches(String key, String... fields) {
        if (key == null || key.isEmpty()) {
            return true;
        }
        String k = key.toLowerCase();
        for (String f : fields) {
            if (f != null && f.toLowerCase().contains(k)) {
                return true;
            }
        }
        return false;
    }
}
