// Stand-in for the native call engine's call-log record (ylLogic binding).
package ylLogic;

public class dataCallLog {
    public int m_iId;
    public String m_strNumber;
    public String m_strName;
    /** CallLog.TYPE_OUTGOING, TYPE_INCOMING or TYPE_MISSED. */
    public int m_iType;
    public long m_lTime;
    public int m_iDuration;
}
