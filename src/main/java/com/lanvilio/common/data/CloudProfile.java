/*
 * Plain holder for the cloud account. The strings start empty rather than null, and loged stays
 * false until something sets it.
 */
package com.lanvilio.common.data;

/** The cloud account: its number, server, the user name the directory gives it, and whether it is logged in. */
public class CloudProfile {
    public String number = "";
    public String server = "";
    public String userName = "";
    public boolean loged;

    public boolean isLoged() {
        return loged;
    }
}
