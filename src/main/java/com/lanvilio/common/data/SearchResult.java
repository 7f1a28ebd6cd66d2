/*
 * Plain holder for one dialer search hit. callLogGroup can be set but this class cannot read it
 * back.
 */
package com.lanvilio.common.data;

/** A dialer search hit: type 1 call log, 4 local contact, 512 cloud contact, 520 cloud VMR. */
public class SearchResult {
    public String name;
    public String number;
    public int type;
    public long mId;
    private CallLogGroup callLogGroup;

    public void setCallLogGroup(CallLogGroup callLogGroup) {
        this.callLogGroup = callLogGroup;
    }
}
