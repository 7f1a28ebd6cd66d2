// Stand-in for the call engine's Java binding: conference messages (only ModelUtil reads it).
package com.lanvilio.vcm.logic.response;

import java.util.ArrayList;
import java.util.List;

public class GetConfMsgListResponse {
    public static class Body {
        public static class ConfMsgList {
            public int bornTime, index, msgType;
            public String strErrorCode, strErrorInfo, name, strNumber;
            public List<ListDepart> listDepart = new ArrayList<>();

            public int getBornTime() { return bornTime; }
            public List<ListDepart> getListDepart() { return listDepart; }
            public String getStrErrorCode() { return strErrorCode; }
            public String getStrErrorInfo() { return strErrorInfo; }
            public int getIndex() { return index; }
            public int getMsgType() { return msgType; }
            public String getName() { return name; }
            public String getStrNumber() { return strNumber; }

            public static class ListDepart {
                public String name, i18nKey;

                public String getName() { return name; }
                public String getI18nKey() { return i18nKey; }
            }
        }
    }
}
