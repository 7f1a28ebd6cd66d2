// Stand-in for the call engine's Java binding: changed conference members (only ModelUtil reads it).
package com.lanvilio.vcm.logic.response;

import java.util.ArrayList;
import java.util.List;

public class GetChangeMemberInfoResponse {
    public static class Body {
        public static class MemberInfoList {
            public boolean bMuteVideoByServer, bShareSend, bAudioMute, bMuteByServer, bShareVideo,
                    bMuteSpeakerByServer, bRequestSpeak, bLecturer, bDataMe;
            public int nAudioId, nVideoId, roleUser, staJoin;
            public String strUri, id, strNumber, strName;
            public List<ListDepart> listDepart = new ArrayList<>();

            public boolean getBMuteVideoByServer() { return bMuteVideoByServer; }
            public int getNAudioId() { return nAudioId; }
            public int getNVideoId() { return nVideoId; }
            public boolean getBShareSend() { return bShareSend; }
            public boolean getBAudioMute() { return bAudioMute; }
            public boolean getBMuteByServer() { return bMuteByServer; }
            public boolean getBShareVideo() { return bShareVideo; }
            public int getRoleUser() { return roleUser; }
            public boolean getBMuteSpeakerByServer() { return bMuteSpeakerByServer; }
            public int getStaJoin() { return staJoin; }
            public String getStrUri() { return strUri; }
            public String getId() { return id; }
            public boolean getBRequestSpeak() { return bRequestSpeak; }
            public boolean getBLecturer() { return bLecturer; }
            public String getStrNumber() { return strNumber; }
            public String getStrName() { return strName; }
            public boolean getBDataMe() { return bDataMe; }
            public List<ListDepart> getListDepart() { return listDepart; }

            public static class ListDepart {
                public String name, i18nKey;

                public String getName() { return name; }
                public String getI18nKey() { return i18nKey; }
            }
        }
    }
}
