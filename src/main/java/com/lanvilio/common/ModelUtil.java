/*
 * Turns response models from the vcm logic layer into the app's own data objects (meeting members,
 * conference messages and org-tree nodes) and checks whether a response reports success. Each
 * converter copies fields one by one and builds fresh department lists. Most converters return
 * null for null input, but the tree-node converter expects a non-null node. The success check
 * reads the result type through reflection, so it works on any Model subclass that declares
 * getResult itself.
 */
package com.lanvilio.common;

import com.lanvilio.common.data.ConferenceMessage;
import com.lanvilio.common.data.MeetMember;
import com.lanvilio.common.data.OrgNode;
import com.lanvilio.common.data.OrgNodeData;
import com.lanvilio.vcm.logic.common.Model;
import com.lanvilio.vcm.logic.response.GetChangeMemberInfoResponse;
import com.lanvilio.vcm.logic.response.GetConfMsgListResponse;
import com.lanvilio.vcm.logic.response.GetMemberInfoListResponse;
import com.lanvilio.vcm.logic.response.GetTreeNodeInfoByIdsResponse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

class ModelUtil {
    private static String TAG = ModelUtil.class.getSimpleName();

    /**
     * 判断这个model的Result对象, type是"resultType::SUCCESS"
     *
     * @param model      需要判断的model对象
     * @param <Response> model的类型
     * @return 是或否
     */
    public static <Response extends Model> boolean isSuccess(Response model) {
        // getDeclaredMethod finds only methods declared on the concrete class, so a getResult or
        // getType that is inherited, or that is not accessible, makes this return false after
        // logging instead of throwing.
        if (model == null) {
            return false;
        }
        try {
            Method getResultMethod = model.getClass().getDeclaredMethod("getResult");
            Object result = getResultMethod.invoke(model);
            if (result == null) {
                return false;
            }

            Method getTypeMethod = result.getClass().getDeclaredMethod("getType");
            String type = (String) getTypeMethod.invoke(result);
            // Needs an exact match, so a null or differently spelled type counts as failure.
            return "resultType::SUCCESS".equals(type);
        } catch (NoSuchMethodException e) {
            DebugLog.e(TAG, model.getClass().getSimpleName() + " not found getResultMethod!");
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            DebugLog.e(TAG, e.getLocalizedMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static MeetMember convertMeetingMember(GetMemberInfoListResponse.Body.MemberInfoList oldMember) {
        MeetMember meetMember = new MeetMember();

        // A null input yields null, not an empty member.
        if (oldMember == null) {
            return null;
        }

        meetMember.muteVideoByServer = oldMember.getBMuteVideoByServer();
        meetMember.audioId = oldMember.getNAudioId();
        meetMember.videoId = oldMember.getNVideoId();
        meetMember.shareSend = oldMember.getBShareSend();
        meetMember.audioMute = oldMember.getBAudioMute();
        meetMember.audioMuteByServer = oldMember.getBMuteByServer();
        meetMember.shareVideo = oldMember.getBShareVideo();
        meetMember.role = oldMember.getRoleUser();
        meetMember.muteSpeakerByServer = oldMember.getBMuteSpeakerByServer();
        meetMember.staJoin = oldMember.getStaJoin();
        meetMember.uri = oldMember.getStrUri();
        meetMember.id = oldMember.getId();
        meetMember.requestSpeak = oldMember.getBRequestSpeak();
        meetMember.lecturer = oldMember.getBLecturer();
        meetMember.number = oldMember.getStrNumber();
        meetMember.name = oldMember.getStrName();
        meetMember.dataMe = oldMember.getBDataMe();
        // staffId and confMemberType are filled only by this overload; members built from change
        // notifications leave them at their defaults.
        meetMember.staffId = oldMember.getStrUserUID();
        meetMember.confMemberType = oldMember.getEMemberJoinConfType();

        // depart is always a non-null list, empty when the response has none; null entries are
        // skipped and names are kept raw with their i18n key.
        meetMember.depart = new ArrayList<>();
        if (oldMember.getListDepart() != null) {
            for (GetMemberInfoListResponse.Body.MemberInfoList.ListDepart listDepart : oldMember.getListDepart()) {
                if (listDepart == null) {
                    continue;
                }

                MeetMember.Department department = new MeetMember.Department();
                department.name = listDepart.getName();
                department.i18nKey = listDepart.getI18nKey();
                meetMember.depart.add(department);
            }
        }
        return meetMember;
    }

    /**
     * Mirrors the full-list converter for change notifications, with the same field mapping except
     * staffId and confMemberType.
     */
    public static MeetMember convertMeetingMember(GetChangeMemberInfoResponse.Body.MemberInfoList oldMember) {
        MeetMember meetMember = new MeetMember();

        if (oldMember == null) {
            return null;
        }

        // depart is set up before the copy, so callers can add to it without a null check even
        // when the response lists no departments.
        meetMember.depart = new ArrayList<>();

        meetMember.muteVideoByServer = oldMember.getBMuteVideoByServer();
        meetMember.audioId = oldMember.getNAudioId();
        meetMember.videoId = oldMember.getNVideoId();
        meetMember.shareSend = oldMember.getBShareSend();
        meetMember.audioMute = oldMember.getBAudioMute();
        meetMember.audioMuteByServer = oldMember.getBMuteByServer();
        meetMember.shareVideo = oldMember.getBShareVideo();
        meetMember.role = oldMember.getRoleUser();
        meetMember.muteSpeakerByServer = oldMember.getBMuteSpeakerByServer();
        meetMember.staJoin = oldMember.getStaJoin();
        meetMember.uri = oldMember.getStrUri();
        meetMember.id = oldMember.getId();
        meetMember.requestSpeak = oldMember.getBRequestSpeak();
        meetMember.lecturer = oldMember.getBLecturer();
        meetMember.number = oldMember.getStrNumber();
        meetMember.name = oldMember.getStrName();
        meetMember.dataMe = oldMember.getBDataMe();

        if (oldMember.getListDepart() != null) {
            for (GetChangeMemberInfoResponse.Body.MemberInfoList.ListDepart listDepart : oldMember.getListDepart()) {
                if (listDepart == null) {
                    continue;
                }

                MeetMember.Department department = new MeetMember.Department();
                department.name = listDepart.getName();
                department.i18nKey = listDepart.getI18nKey();
                meetMember.depart.add(department);
            }
        }
        return meetMember;
    }


    public static ConferenceMessage convertConferenceMessage(GetConfMsgListResponse.Body.ConfMsgList oldMessage) {
        if (oldMessage == null) {
            return null;
        }
        ConferenceMessage newMessage = new ConferenceMessage();
        // The value is scaled by 1000, so 1234 becomes 1234000; the long literal makes the product
        // a long, so a large int value does not overflow.
        newMessage.setBornTime(oldMessage.getBornTime() * 1000L);
        newMessage.setDepart(new ArrayList<String>());
        if (oldMessage.getListDepart() != null) {
            for (GetConfMsgListResponse.Body.ConfMsgList.ListDepart listDepart : oldMessage.getListDepart()) {
                if (listDepart == null) {
                    continue;
                }
                // Unlike the member converters, department names here are localised at once from
                // the name and i18n key, and only the resulting strings are stored.
                String departName = ContactManager.localizeDepartName(listDepart.getName(), listDepart.getI18nKey());
                newMessage.getDepart().add(departName);
            }
        }

        newMessage.setErrorCode(oldMessage.getStrErrorCode());
        newMessage.setErrorInfo(oldMessage.getStrErrorInfo());
        newMessage.setIndex(oldMessage.getIndex());
        newMessage.setMsgType(oldMessage.getMsgType());
        newMessage.setName(oldMessage.getName());
        newMessage.setNumber(oldMessage.getStrNumber());
        return newMessage;
    }

    /**
     * oldNode must not be null: it is dereferenced without a check, and every node returned has
     * its load status set to 2.
     */
    public static OrgNode convertGetTreeNodeInfoByIdsResult(GetTreeNodeInfoByIdsResponse.Body.ListOrgTreeNode oldNode) {
        OrgNode newNode = new OrgNode();
        newNode.setDataLoadStatus(2);
        newNode.setNodeId(oldNode.getId());
        newNode.setParentId(oldNode.getParentId());
        newNode.setOldId(oldNode.getOldId());
        // Maps the type strings to ORG 1, STAFF 2, VMR 3, DEVICE 4 and THIRDPARTY 5; any other
        // string, null included, becomes -1.
        if ("ONT_ORG".equals(oldNode.getType())) {
            newNode.setType(1);
        } else if ("ONT_STAFF".equals(oldNode.getType())) {
            newNode.setType(2);
        } else if ("ONT_DEVICE".equals(oldNode.getType())) {
            newNode.setType(4);
        } else if ("ONT_VMR".equals(oldNode.getType())) {
            newNode.setType(3);
        } else if ("ONT_THIRDPARTY".equals(oldNode.getType())) {
            newNode.setType(5);
        } else {
            newNode.setType(-1);
        }

        OrgNodeData data = null;
        // Without source data the node has no OrgNodeData and no i18n key.
        if (oldNode.getData() != null) {
            data = new OrgNodeData();

            // The i18n key is stored on the node itself, not on its data.
            newNode.setI18nKey(oldNode.getData().getI18nKey());

            data.setName(oldNode.getData().getName());
            data.setNamePinyin(oldNode.getData().getNamePinyin());
            data.setNamePinyinAlis(oldNode.getData().getNamePinyinAlia());


            data.setEmail(oldNode.getData().getEmail());
            data.setIndex(oldNode.getData().getIndex());
            data.setExtension(oldNode.getData().getExtension());
            data.setNumber(oldNode.getData().getNumber());
            // The count comes from the node's leaves number, not from the data block.
            data.setCount(oldNode.getLeavesNum());
            newNode.setData(data);
        }
        return newNode;
    }
}
