// Stand-in for the cloud directory and org tree of the call engine (ylLogic): read from the JSON data
// file the run names (FarEnd.useDirectory), loaded when the cloud account registers.
package ylLogic;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

final class Directory {
    static String sPath;
    /** Null until loaded. */
    static Node sRoot;
    static int sDirType;

    static final class Node {
        String id, parentId, oldId, name, i18nKey, number, email, extension;
        int type, index;
        final List<Node> children = new ArrayList<>();

        int leaves() {
            if (type != 1) {
                return 1;
            }
            int n = 0;
            for (Node c : children) {
                n += c.leaves();
            }
            return n;
        }

        /** This node with its direct children (which carry no children of their own). */
        dataOrgTreeNode toData(boolean withChildren) {
            dataOrgTreeNode d = new dataOrgTreeNode();
            d.m_strId = id;
            d.m_strParentId = parentId;
            d.m_strOldId = oldId;
            d.m_strI18nKey = i18nKey;
            d.m_iType = type;
            d.m_strName = name;
            d.m_strNamePinyin = Engine.pinyin(name);
            d.m_strNamePinyinAlia = Engine.jianpin(name);
            d.m_strEmail = email;
            d.m_iIndex = index;
            d.m_strExtension = extension;
            d.m_strNumber = number;
            d.m_iLeavesNum = leaves();
            if (withChildren) {
                d.m_listChildren = new dataOrgTreeNode[children.size()];
                for (int i = 0; i < children.size(); i++) {
                    d.m_listChildren[i] = children.get(i).toData(false);
                }
            }
            return d;
        }
    }

    private Directory() {
    }

    static synchronized void load() {
        sRoot = null;
        sDirType = 0;
        if (sPath == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(new File(sPath).toPath()), StandardCharsets.UTF_8));
            sDirType = json.optInt("dirType", 2);
            sRoot = parse(json.getJSONObject("root"), "", 0);
            Engine.log("directory loaded from " + sPath);
        } catch (Exception e) {
            Engine.log("directory not loaded: " + e);
        }
    }

    static synchronized void clear() {
        sRoot = null;
        sDirType = 0;
    }

    private static Node parse(JSONObject o, String parentId, int index) throws org.json.JSONException {
        Node n = new Node();
        n.id = o.optString("id");
        n.parentId = parentId;
        n.oldId = o.optString("oldId", n.id);
        n.name = o.optString("name");
        n.i18nKey = o.optString("i18nKey", "");
        n.type = o.optInt("type", 2);
        n.number = o.optString("number", "");
        n.email = o.optString("email", "");
        n.extension = o.optString("extension", "");
        n.index = index;
        JSONArray children = o.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            n.children.add(parse(children.getJSONObject(i), n.id, i));
        }
        return n;
    }

    static synchronized Node find(String id) {
        if (sRoot == null) {
            return null;
        }
        return id == null || id.isEmpty() ? sRoot : find(sRoot, id);
    }

    private static Node find(Node n, String id) {
        if (id.equals(n.id)) {
            return n;
        }
        for (Node c : n.children) {
            Node f = find(c, id);
            if (f != null) {
                return f;
            }
        }
        return null;
    }

    static void leaves(Node n, List<Node> out) {
        if (n.type != 1) {
            out.add(n);
            return;
        }
        for (Node c : n.children) {
            leaves(c, out);
        }
    }

    static synchronized List<Node> allLeaves() {
        List<Node> out = new ArrayList<>();
        if (sRoot != null) {
            leaves(sRoot, out);
        }
        return out;
    }

    static String typeName(int type) {
        switch (type) {
            case 1:
                return "org";
            case 4:
                return "device";
            case 8:
                return "vmr";
            case 16:
                return "thirdparty";
            default:
                return "staff";
        }
    }
}
