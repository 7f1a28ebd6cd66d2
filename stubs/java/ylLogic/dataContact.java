// Stand-in for the native call engine's local contact record (ylLogic binding).
package ylLogic;

public class dataContact {
    public long m_nativeData;
    public int m_mskGroup;
    public String m_strDisplayName;
    public String m_strJianPin;
    public PhoneNumPair[] m_listNumber;

    dataContact copy() {
        dataContact d = new dataContact();
        d.m_nativeData = m_nativeData;
        d.m_mskGroup = m_mskGroup;
        d.m_strDisplayName = m_strDisplayName;
        d.m_strJianPin = m_strJianPin;
        d.m_listNumber = new PhoneNumPair[m_listNumber == null ? 0 : m_listNumber.length];
        for (int i = 0; i < d.m_listNumber.length; i++) {
            PhoneNumPair p = new PhoneNumPair();
            p.m_strNum = m_listNumber[i].m_strNum;
            p.m_iType = m_listNumber[i].m_iType;
            d.m_listNumber[i] = p;
        }
        return d;
    }
}
