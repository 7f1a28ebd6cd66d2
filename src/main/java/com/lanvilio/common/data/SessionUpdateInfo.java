/*
 * Plain holder of a name and a number, both null until assigned.
 */
package com.lanvilio.common.data;

public class SessionUpdateInfo {
    public String name;
    public String number;
}
