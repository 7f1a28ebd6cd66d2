/*
 * Plain SIP account holder. The strings start empty rather than null, and transPort starts at 0,
 * UDP.
 */
package com.lanvilio.common.data;

/** An IP-direct / SIP account. transPort: 0 UDP, 1 TCP. */
public class SipProfile {
    public String registerName = "";
    public String userName = "";
    public String password = "";
    public String server = "";
    public int transPort;
}
