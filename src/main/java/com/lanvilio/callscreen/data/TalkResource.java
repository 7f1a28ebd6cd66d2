package com.lanvilio.callscreen.data;

/**
 * Holder of the call screens' replaceable resources, set through TalkManager.initResource.
 */
public class TalkResource {
}
