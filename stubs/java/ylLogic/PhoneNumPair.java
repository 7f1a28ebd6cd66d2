// Stand-in for the native call engine's contact number entry (ylLogic binding).
package ylLogic;

public class PhoneNumPair {
    public String m_strNum;
    public int m_iType;
}
