package com.lanvilio.callscreen.member;

/**
 * Meeting control actions of a member list screen, supplied by the host or by default.
 */
public interface IMeetingControlDelegate {
}
