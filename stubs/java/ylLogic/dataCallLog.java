// Stand-in for the native call engine's call-log record (ylLogic binding).
package ylLogic;

public class dataCallLog {
    public String m_strNumber;
    public String m_strName;
}
