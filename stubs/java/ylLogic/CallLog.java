// Stand-in for the native call engine's call log (ylLogic binding): one record per ended call, in memory.
package ylLogic;

import java.util.ArrayList;
import java.util.List;

public class CallLog {
    static final List<dataCallLog> sLogs = new ArrayList<>();
    static int sUnread;

    static synchronized void add(String number, String name, boolean missed) {
        dataCallLog log = new dataCallLog();
        log.m_strNumber = number;
        log.m_strName = name;
        sLogs.add(0, log);
        if (missed) {
            sUnread++;
        }
    }

    static synchronized int unread() {
        return sUnread;
    }

    /** Records whose name is only their number take the cloud directory's name. */
    static synchronized void refreshNames() {
        for (dataCallLog log : sLogs) {
            if (log.m_strNumber.equals(log.m_strName)) {
                String cloud = Contact.getCloudNameByNumber(log.m_strNumber);
                if (!cloud.isEmpty()) {
                    log.m_strName = cloud;
                }
            }
        }
    }

    /** Newest first; the key matches name or number; at most max records. */
    public static synchronized dataCallLog[] getCallLogList(String key, int max) {
        List<dataCallLog> out = new ArrayList<>();
        for (dataCallLog log : sLogs) {
            if (out.size() < max && Engine.matches(key, log.m_strNumber, log.m_strName, Engine.jianpin(log.m_strName))) {
                out.add(log);
            }
        }
        return out.toArray(new dataCallLog[0]);
    }
}
