/*
 * Holds one conference message as setters only. Every field can be written, but depart is the only
 * one this class can read back.
 */
package com.lanvilio.common.data;

import java.util.List;

/** A conference message as ModelUtil.convertConferenceMessage fills it. */
public class ConferenceMessage {
    /**
     * bornTime, errorCode, errorInfo, index, msgType, name and number have no getters, so nothing
     * in this class reads them after they are set.
     */
    private long bornTime;
    private List<String> depart;
    private String errorCode;
    private String errorInfo;
    private int index;
    private int msgType;
    private String name;
    private String number;

    public void setBornTime(long bornTime) { this.bornTime = bornTime; }
    public List<String> getDepart() { return depart; }
    /**
     * setDepart keeps the list reference it is given, and getDepart returns that same reference,
     * so a change made through either one is seen by both.
     */
    public void setDepart(List<String> depart) { this.depart = depart; }
    public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
    public void setErrorInfo(String errorInfo) { this.errorInfo = errorInfo; }
    public void setIndex(int index) { this.index = index; }
    public void setMsgType(int msgType) { this.msgType = msgType; }
    public void setName(String name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
}
