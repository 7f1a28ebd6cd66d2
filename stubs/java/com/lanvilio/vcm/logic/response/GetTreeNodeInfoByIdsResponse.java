// Stand-in for the call engine's Java binding: org tree nodes looked up by id (LogicManager.getTreeNodeInfoByIds).
package com.lanvilio.vcm.logic.response;

import com.lanvilio.vcm.logic.common.Model;
import com.lanvilio.vcm.logic.common.Result;

import java.util.ArrayList;
import java.util.List;

public class GetTreeNodeInfoByIdsResponse extends Model {
    public Result result = new Result(false);
    public Body body = new Body();

    public Result getResult() {
        return result;
    }

    public Body getBody() {
        return body;
    }

    public static class Body {
        public List<ListOrgTreeNode> listOrgTreeNode = new ArrayList<>();

        public List<ListOrgTreeNode> getListOrgTreeNode() {
            return listOrgTreeNode;
        }

        public static class ListOrgTreeNode {
            public String id, parentId, oldId;
            /** "ONT_ORG", "ONT_STAFF", "ONT_DEVICE", "ONT_VMR" or "ONT_THIRDPARTY". */
            public String type;
            public int leavesNum;
            public Data data;

            public String getId() { return id; }
            public String getParentId() { return parentId; }
            public String getOldId() { return oldId; }
            public String getType() { return type; }
            public int getLeavesNum() { return leavesNum; }
            public Data getData() { return data; }

            public static class Data {
                public String i18nKey, name, namePinyin, namePinyinAlia, email, extension, number;
                public int index;

                public String getI18nKey() { return i18nKey; }
                public String getName() { return name; }
                public String getNamePinyin() { return namePinyin; }
                public String getNamePinyinAlia() { return namePinyinAlia; }
                public String getEmail() { return email; }
                public int getIndex() { return index; }
                public String getExtension() { return extension; }
                public String getNumber() { return number; }
            }
        }
    }
}
