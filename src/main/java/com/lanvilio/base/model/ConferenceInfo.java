/*
 * A plain pair of a conference's number and subject, both public and mutable, passed to share
 * calls.
 */
package com.lanvilio.base.model;

/**
 * The conference a share message is about, handed to the host's share calls.
 */
public class ConferenceInfo {
    public String number;
    public String subject;

    public ConferenceInfo(String number, String subject) {
        this.number = number;
        this.subject = subject;
    }
}
