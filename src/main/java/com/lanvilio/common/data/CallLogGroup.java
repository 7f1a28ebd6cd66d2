package com.lanvilio.common.data;

/** The call-log records of one number: the latest one's name, type and time, and how many there are. */
public class CallLogGroup {
    private String number;
    private String name;
    /** 1 outgoing, 2 incoming, 3 missed. */
    private int type;
    private long time;
    private int count;

    public CallLogGroup(String number, String name, int type, long time) {
        this.number = number;
        this.name = name;
        this.type = type;
        this.time = time;
    }

    public String getNumber() { return number; }
    public String getName() { return name; }
    public int getType() { return type; }
    public long getTime() { return time; }
    public int getCount() { return count; }

    public void addOne() {
        count++;
    }
}
