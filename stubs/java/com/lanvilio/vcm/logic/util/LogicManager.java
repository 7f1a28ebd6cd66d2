// Stand-in for the call engine's Java binding (com.lanvilio.vcm.logic): request/response calls over the
// in-memory engine (ylLogic).
package com.lanvilio.vcm.logic.util;

import com.lanvilio.vcm.logic.common.Result;
import com.lanvilio.vcm.logic.response.BoolResponse;
import com.lanvilio.vcm.logic.response.GetMemberInfoListResponse;
import com.lanvilio.vcm.logic.response.GetTreeNodeInfoByIdsResponse;
import com.lanvilio.vcm.logic.response.JoinInConferenceResponse;

import java.util.ArrayList;
import java.util.List;

import ylLogic.ConfUserData;
import ylLogic.Contact;
import ylLogic.LogicInterface;
import ylLogic.YMSConferenceAPI;
import ylLogic.dataOrgTreeNode;

public class LogicManager {

    public static JoinInConferenceResponse joinInMeeting(String number, String meetingId, String uri, String subject,
                                                         boolean isVideo, ArrayList<String> members) {
        return new JoinInConferenceResponse(YMSConferenceAPI.joinInMeeting(number, meetingId, uri, subject, isVideo));
    }

    public static BoolResponse upgradeToConf(int callId, boolean isVideo, List<String> numbers) {
        return new BoolResponse(YMSConferenceAPI.upgradeToConf(callId, isVideo, numbers) > 0);
    }

    public static BoolResponse refuseIncomingCall(int callId) {
        return new BoolResponse(LogicInterface.refuseCall(callId));
    }

    public static BoolResponse answerChannelCall(int callId, boolean video) {
        return new BoolResponse(LogicInterface.answerChannelCall(callId, video));
    }

    /** Fails for a call that is not a conference. */
    public static GetMemberInfoListResponse getMemberInfoList(int callId) {
        GetMemberInfoListResponse rsp = new GetMemberInfoListResponse();
        ConfUserData[] members = YMSConferenceAPI.getMemberInfo(callId);
        rsp.result = new Result(members != null);
        for (int i = 0; members != null && i < members.length; i++) {
            ConfUserData d = members[i];
            GetMemberInfoListResponse.Body.MemberInfoList m = new GetMemberInfoListResponse.Body.MemberInfoList();
            m.id = d.m_strId;
            m.strNumber = d.m_strNumber;
            m.strName = d.m_strName;
            m.strUri = d.m_strUri;
            m.strUserUID = d.m_strNumber;
            m.nAudioId = d.m_nAudioId;
            m.nVideoId = d.m_nVideoId;
            m.roleUser = d.m_iRole;
            m.staJoin = d.m_iStaJoin;
            m.bDataMe = d.m_bMe;
            m.bLecturer = d.m_bLecturer;
            m.bRequestSpeak = d.m_bRequestSpeak;
            m.bAudioMute = d.m_bAudioMute;
            m.bMuteByServer = d.m_bMuteByServer;
            rsp.body.memberInfoList.add(m);
        }
        return rsp;
    }

    /** Org tree nodes by id; ids not in the tree are left out. Fails when no org tree is loaded. */
    public static GetTreeNodeInfoByIdsResponse getTreeNodeInfoByIds(ArrayList<String> ids) {
        GetTreeNodeInfoByIdsResponse rsp = new GetTreeNodeInfoByIdsResponse();
        rsp.result = new Result(Contact.getOrgNodeInfo("") != null);
        for (String id : ids) {
            dataOrgTreeNode n = id.isEmpty() ? null : Contact.getOrgNodeInfo(id);
            if (n == null) {
                continue;
            }
            GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode node = new GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode();
            node.id = n.m_strId;
            node.parentId = n.m_strParentId;
            node.oldId = n.m_strOldId;
            node.type = n.m_iType == 1 ? "ONT_ORG" : n.m_iType == 4 ? "ONT_DEVICE" : n.m_iType == 8 ? "ONT_VMR"
                    : n.m_iType == 16 ? "ONT_THIRDPARTY" : "ONT_STAFF";
            node.leavesNum = n.m_iLeavesNum;
            node.data = new GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode.Data();
            node.data.i18nKey = n.m_strI18nKey;
            node.data.name = n.m_strName;
            node.data.namePinyin = n.m_strNamePinyin;
            node.data.namePinyinAlia = n.m_strNamePinyinAlia;
            node.data.email = n.m_strEmail;
            node.data.index = n.m_iIndex;
            node.data.extension = n.m_strExtension;
            node.data.number = n.m_strNumber;
            rsp.body.listOrgTreeNode.add(node);
        }
        return rsp;
    }
}
