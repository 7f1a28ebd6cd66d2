/*
 * Holds one number's row in a grouped call-log result, together with the display name found for
 * it.
 */
package com.lanvilio.common.data;

/** The call-log records of one number, under the latest one's name. */
public class CallLogGroup {
    private String number;
    private String name;

    public CallLogGroup(String number, String name) {
        this.number = number;
        this.name = name;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
}
