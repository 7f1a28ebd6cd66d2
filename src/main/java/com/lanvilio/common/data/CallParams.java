/*
 * Carries a call request from the dialler to CallActivity. Factory methods fill it, then it goes
 * through a Parcel. writeToParcel and CREATOR have to read and write the fields in exactly the
 * same order. Conference members cross the parcel only as number strings and are rebuilt as
 * Contacts on the other side.
 */
package com.lanvilio.common.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * What to dial: call type 0..2 a plain call, 3 a new conference with members, 4 a meeting by
 * id/uri, 5 a meeting by its conference id. Passed to CallActivity as the KEY_CALL_PARAMS extra.
 */
public class CallParams implements Parcelable {
    // Empty, not null, until set: MainCallFragment reads a null number as already dialled.
    private String number = "";
    private int callType;
    private int protocol;
    private boolean isRecall;
    private int accountId;
    private boolean videoCall;
    /**
     * Defaults to true for instances from create(); the long create sets it explicitly.
     */
    private boolean makeByMe = true;
    private String server;
    private String meetingId;
    private String uri;
    private String subject;
    private String password;
    private String nickName;
    /**
     * Camera and mic default to on, and neither create method changes them.
     */
    private boolean openCamera = true;
    private boolean openMic = true;
    private String serverType;
    private List<Contact> memberList;

    public static CallParams create() {
        return new CallParams();
    }

    /**
     * A plain call: meeting id, uri, subject, password, nick name, server type and members stay
     * unset.
     */
    public static CallParams create(String number, int callType, int protocol, boolean isRecall, int accountId,
                                    Boolean isVideo, boolean isMakeByMe, String server) {
        CallParams p = new CallParams();
        p.number = number;
        p.callType = callType;
        p.protocol = protocol;
        p.isRecall = isRecall;
        p.accountId = accountId;
        // A null isVideo means an audio call.
        p.videoCall = isVideo != null && isVideo;
        p.makeByMe = isMakeByMe;
        p.server = server;
        return p;
    }

    /**
     * Password, uri, subject and nick name are left out, and members appear only as a count.
     */
    public String getLog() {
        return "CallParams{number=" + number + ", callType=" + callType + ", protocol=" + protocol + ", recall="
                + isRecall + ", account=" + accountId + ", video=" + videoCall + ", byMe=" + makeByMe + ", server="
                + server + ", meeting=" + meetingId + ", members=" + (memberList == null ? 0 : memberList.size()) + "}";
    }

    /** The numbers to invite; each becomes a Contact whose serial number is that number. */
    public void setMemberList(List<String> numbers) {
        if (numbers == null) {
            memberList = null;
            return;
        }
        memberList = new ArrayList<>();
        for (String n : numbers) {
            Contact c = new Contact();
            // The number also becomes the contact's name, so a list rebuilt from a parcel has no
            // other names.
            c.setName(n);
            c.getNumbers().add(new Contact.NumberItem(n, 0));
            memberList.add(c);
        }
    }

    public List<Contact> getMemberList() {
        return memberList;
    }

    public String getNumber() { return number; }
    public void setNumber(String number) { this.number = number; }
    public int getCallType() { return callType; }
    public void setCallType(int callType) { this.callType = callType; }
    public int getProtocol() { return protocol; }
    public boolean isRecall() { return isRecall; }
    public int getAccountId() { return accountId; }
    public boolean isVideoCall() { return videoCall; }
    public void setVideoCall(boolean videoCall) { this.videoCall = videoCall; }
    public boolean isMakeByMe() { return makeByMe; }
    public String getServer() { return server; }
    public void setServer(String server) { this.server = server; }
    public String getMeetingId() { return meetingId; }
    public String getUri() { return uri; }
    public String getSubject() { return subject; }
    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }
    public String getNickName() { return nickName; }
    public void setNickName(String nickName) { this.nickName = nickName; }
    public boolean isOpenCamera() { return openCamera; }
    public void setOpenCamera(boolean openCamera) { this.openCamera = openCamera; }
    public boolean isOpenMic() { return openMic; }
    public void setOpenMic(boolean openMic) { this.openMic = openMic; }
    public String getServerType() { return serverType; }
    public void setServerType(String serverType) { this.serverType = serverType; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(number);
        dest.writeInt(callType);
        dest.writeInt(protocol);
        dest.writeInt(accountId);
        // Six flags in one array; the last one records whether the member list was null, because
        // the string list written below is never null and cannot show that by itself.
        dest.writeBooleanArray(new boolean[]{isRecall, videoCall, makeByMe, openCamera, openMic, memberList != null});
        dest.writeString(server);
        dest.writeString(meetingId);
        dest.writeString(uri);
        dest.writeString(subject);
        dest.writeString(password);
        dest.writeString(nickName);
        dest.writeString(serverType);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; memberList != null && i < memberList.size(); i++) {
            // Only each member's serial number is written; setMemberList rebuilds the Contacts
            // from these on the reading side.
            numbers.add(memberList.get(i).getSerialNumber());
        }
        dest.writeStringList(numbers);
    }

    public static final Creator<CallParams> CREATOR = new Creator<CallParams>() {
        @Override
        public CallParams createFromParcel(Parcel in) {
            CallParams p = new CallParams();
            p.number = in.readString();
            p.callType = in.readInt();
            p.protocol = in.readInt();
            p.accountId = in.readInt();
            // The size has to match the six flags written, or readBooleanArray fails.
            boolean[] flags = new boolean[6];
            in.readBooleanArray(flags);
            p.isRecall = flags[0];
            p.videoCall = flags[1];
            p.makeByMe = flags[2];
            p.openCamera = flags[3];
            p.openMic = flags[4];
            p.server = in.readString();
            p.meetingId = in.readString();
            p.uri = in.readString();
            p.subject = in.readString();
            p.password = in.readString();
            p.nickName = in.readString();
            p.serverType = in.readString();
            List<String> numbers = new ArrayList<>();
            in.readStringList(numbers);
            // A null list stays null and an empty list stays empty, as the sixth flag records.
            p.setMemberList(flags[5] ? numbers : null);
            return p;
        }

        @Override
        public CallParams[] newArray(int size) {
            return new CallParams[size];
        }
    };
}
