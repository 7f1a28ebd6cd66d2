// Stand-in for the native call engine's history contact record (ylLogic binding).
package ylLogic;

public class dataHistoryContact {
    /** Flag 1 local, 2 cloud, 4 YMS, 8 VMR. */
    public int m_iType;
    public String[] m_listNumber;
    public String m_strName;
}
