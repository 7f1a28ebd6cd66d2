// Stand-in for the native call engine's phone-book search entry (ylLogic binding).
package ylLogic;

public class PhoneBookData {
    public String m_strUserName;
    public String m_strUserNumber;
    /** 4 local contact, 512 cloud staff/device, 520 cloud VMR. */
    public int m_eType;
    public long m_nativeData;
    public String m_strJianPin;
}
