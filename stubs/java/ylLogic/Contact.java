// Stand-in for the native call engine's contact API (ylLogic binding): local and history contacts kept
// in memory, the cloud directory and org tree from Directory.
package ylLogic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Contact {
    static final Map<Long, dataContact> sLocal = new LinkedHashMap<>();
    static final Map<Long, dataHistoryContact> sHistory = new LinkedHashMap<>();
    private static long sNextId = 1;
    private static long sNextHistoryId = 1;

    // ---- local contacts ----

    public static synchronized dataContact addContact(dataContact contact) {
        dataContact d = contact.copy();
        d.m_nativeData = sNextId++;
        d.m_strJianPin = Engine.jianpin(d.m_strDisplayName);
        sLocal.put(d.m_nativeData, d);
        Engine.log("addContact " + d.m_nativeData + " " + d.m_strDisplayName);
        return d.copy();
    }

    public static synchronized boolean updateContact(long id, dataContact contact) {
        if (!sLocal.containsKey(id)) {
            return false;
        }
        dataContact d = contact.copy();
        d.m_nativeData = id;
        d.m_strJianPin = Engine.jianpin(d.m_strDisplayName);
        sLocal.put(id, d);
        return true;
    }

    public static synchronized boolean deleteContact(long id) {
        return sLocal.remove(id) != null;
    }

    public static synchronized dataContact toContactData(long id) {
        dataContact d = sLocal.get(id);
        return d == null ? null : d.copy();
    }

    private static boolean matches(dataContact d, String key) {
        List<String> fields = new ArrayList<>();
        fields.add(d.m_strDisplayName);
        fields.add(d.m_strJianPin);
        fields.add(Engine.pinyin(d.m_strDisplayName));
        for (PhoneNumPair p : d.m_listNumber) {
            fields.add(p.m_strNum);
        }
        return Engine.matches(key, fields.toArray(new String[0]));
    }

    private static PhoneBookData entry(dataContact d, String number) {
        PhoneBookData p = new PhoneBookData();
        p.m_strUserName = d.m_strDisplayName;
        p.m_strUserNumber = number;
        p.m_eType = 4;
        p.m_nativeData = d.m_nativeData;
        p.m_strJianPin = d.m_strJianPin;
        return p;
    }

    /** One entry per matching local contact. */
    public static synchronized PhoneBookData[] searchContact(String key) {
        List<PhoneBookData> out = new ArrayList<>();
        for (dataContact d : sLocal.values()) {
            if (matches(d, key)) {
                out.add(entry(d, d.m_listNumber.length > 0 ? d.m_listNumber[0].m_strNum : ""));
            }
        }
        return out.toArray(new PhoneBookData[0]);
    }

    /** Dialer search: one entry per number of each matching local contact. */
    public static synchronized PhoneBookData[] searchContactList(String key) {
        List<PhoneBookData> out = new ArrayList<>();
        for (dataContact d : sLocal.values()) {
            if (matches(d, key)) {
                for (PhoneNumPair p : d.m_listNumber) {
                    out.add(entry(d, p.m_strNum));
                }
            }
        }
        return out.toArray(new PhoneBookData[0]);
    }

    public static synchronized dataContact searchContactByNumber(String number) {
        for (dataContact d : sLocal.values()) {
            for (PhoneNumPair p : d.m_listNumber) {
                if (p.m_strNum.equals(number)) {
                    return d.copy();
                }
            }
        }
        return null;
    }

    public static synchronized dataContact searchContactByName(String name) {
        for (dataContact d : sLocal.values()) {
            if (name.equals(d.m_strDisplayName)) {
                return d.copy();
            }
        }
        return null;
    }

    /** The part of namepyKey that numberKey matches ("" when none); is_old matches at the start only. */
    public static String matchSubKey(String namepyKey, String numberKey, boolean is_old) {
        if (namepyKey == null || numberKey == null || numberKey.isEmpty()) {
            return "";
        }
        int at = namepyKey.toLowerCase().indexOf(numberKey.toLowerCase());
        if (at < 0 || (is_old && at != 0)) {
            return "";
        }
        return namepyKey.substring(at, at + numberKey.length());
    }

    // ---- history contacts ----

    public static synchronized void addHistoryContact(dataHistoryContact contact) {
        String first = contact.m_listNumber != null && contact.m_listNumber.length > 0 ? contact.m_listNumber[0] : null;
        for (Long id : new ArrayList<>(sHistory.keySet())) {
            dataHistoryContact h = sHistory.get(id);
            if (first != null && h.m_listNumber.length > 0 && first.equals(h.m_listNumber[0])) {
                sHistory.remove(id);
            }
        }
        dataHistoryContact h = new dataHistoryContact();
        h.m_iType = contact.m_iType;
        h.m_strName = contact.m_strName;
        h.m_listNumber = contact.m_listNumber == null ? new String[0] : contact.m_listNumber.clone();
        sHistory.put(sNextHistoryId++, h);
    }

    public static synchronized void deleteHistoryContact(long id) {
        sHistory.remove(id);
    }

    /** Newest first, only the types in mask. */
    public static synchronized PhoneBookData[] getHistoryContactList(int mask) {
        List<PhoneBookData> out = new ArrayList<>();
        for (Map.Entry<Long, dataHistoryContact> e : sHistory.entrySet()) {
            dataHistoryContact h = e.getValue();
            if ((h.m_iType & mask) != 0) {
                PhoneBookData p = new PhoneBookData();
                p.m_strUserName = h.m_strName;
                p.m_strUserNumber = h.m_listNumber.length > 0 ? h.m_listNumber[0] : "";
                p.m_eType = h.m_iType;
                p.m_nativeData = e.getKey();
                out.add(0, p);
            }
        }
        return out.toArray(new PhoneBookData[0]);
    }

    public static synchronized boolean deleteAllHistoryContact(int mask) {
        boolean removed = false;
        for (Long id : new ArrayList<>(sHistory.keySet())) {
            if ((sHistory.get(id).m_iType & mask) != 0) {
                sHistory.remove(id);
                removed = true;
            }
        }
        return removed;
    }

    public static synchronized dataHistoryContact toHistoryContact(long id) {
        dataHistoryContact h = sHistory.get(id);
        if (h == null) {
            return null;
        }
        dataHistoryContact copy = new dataHistoryContact();
        copy.m_iType = h.m_iType;
        copy.m_strName = h.m_strName;
        copy.m_listNumber = h.m_listNumber.clone();
        return copy;
    }

    // ---- cloud directory and org tree (after the cloud account registered) ----

    /** 1 cloud phone book, 2 org tree, 0 none (not registered or no directory). */
    public static int getCloudDirType() {
        return Directory.find("") == null ? 0 : Directory.sDirType;
    }

    public static PhoneBookData[] searchCloudContact(String key) {
        List<PhoneBookData> out = new ArrayList<>();
        for (Directory.Node n : Directory.allLeaves()) {
            if (Engine.matches(key, n.name, n.number, Engine.pinyin(n.name), Engine.jianpin(n.name))) {
                PhoneBookData p = new PhoneBookData();
                p.m_strUserName = n.name;
                p.m_strUserNumber = n.number;
                p.m_eType = n.type == 8 ? 520 : 512;
                p.m_nativeData = out.size() + 1;
                p.m_strJianPin = Engine.jianpin(n.name);
                out.add(p);
            }
        }
        return out.toArray(new PhoneBookData[0]);
    }

    /** "" when the number is not in the cloud directory. */
    public static String getCloudNameByNumber(String number) {
        for (Directory.Node n : Directory.allLeaves()) {
            if (n.number.equals(number)) {
                return n.name;
            }
        }
        return "";
    }

    /** The node ("" for the root) with its direct children, or null. */
    public static dataOrgTreeNode getOrgNodeInfo(String nodeId) {
        synchronized (Directory.class) {
            Directory.Node n = Directory.find(nodeId);
            return n == null ? null : n.toData(true);
        }
    }

    /**
     * A root whose children are the top-level branches that hold matches, each with its matching
     * leaves. params (SearchExtParams JSON): filterOutType, searchIndex, searchResultCount.
     */
    public static dataOrgTreeNode searchOrgTree(String key, String nodeId, String params) {
        synchronized (Directory.class) {
            Directory.Node start = Directory.find(nodeId);
            if (start == null) {
                return null;
            }
            List<String> filterOut = new ArrayList<>();
            int index = 0;
            int count = 0;
            try {
                JSONObject p = new JSONObject(params == null || params.isEmpty() ? "{}" : params);
                JSONArray types = p.optJSONArray("filterOutType");
                for (int i = 0; types != null && i < types.length(); i++) {
                    filterOut.add(types.getString(i));
                }
                index = p.optInt("searchIndex", 0);
                count = p.optInt("searchResultCount", 0);
            } catch (Exception e) {
                Engine.log("searchOrgTree bad params " + params);
            }
            dataOrgTreeNode result = new dataOrgTreeNode();
            result.m_strId = start.id;
            result.m_strName = start.name;
            result.m_iType = 1;
            List<dataOrgTreeNode> groups = new ArrayList<>();
            int seen = 0;
            int taken = 0;
            List<Directory.Node> tops = start.type == 1 ? start.children : java.util.Collections.singletonList(start);
            for (Directory.Node top : tops) {
                List<Directory.Node> leaves = new ArrayList<>();
                Directory.leaves(top, leaves);
                List<dataOrgTreeNode> hits = new ArrayList<>();
                for (Directory.Node leaf : leaves) {
                    if (filterOut.contains(Directory.typeName(leaf.type))
                            || !Engine.matches(key, leaf.name, leaf.number, Engine.pinyin(leaf.name), Engine.jianpin(leaf.name))) {
                        continue;
                    }
                    if (seen++ < index || (count > 0 && taken >= count)) {
                        continue;
                    }
                    taken++;
                    hits.add(leaf.toData(false));
                }
                if (!hits.isEmpty()) {
                    dataOrgTreeNode group = top.toData(false);
                    group.m_listChildren = hits.toArray(new dataOrgTreeNode[0]);
                    groups.add(group);
                }
            }
            result.m_listChildren = groups.toArray(new dataOrgTreeNode[0]);
            result.m_iLeavesNum = taken;
            return result;
        }
    }

    /** The org tree id of the registered account's own number ("" when none). */
    public static String getMyId() {
        String number = Account.sNumber;
        for (Directory.Node n : Directory.allLeaves()) {
            if (Account.sState == Account.STATE_REGISTERED && n.number.equals(number)) {
                return n.id;
            }
        }
        return "";
    }
}
