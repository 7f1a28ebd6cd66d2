// Stand-in for the native call engine's conference member record (ylLogic binding).
package ylLogic;

public class ConfUserData {
    public int m_nAudioId;
    public String m_strId;
    public String m_strUri;
    public int m_nVideoId;
    public String m_strNumber;
    public String m_strName;
    /** YMSConferenceAPI.ROLE_*. */
    public int m_iRole;
    /** YMSConferenceAPI.JOIN_*. */
    public int m_iStaJoin;
    public boolean m_bMe;
    public boolean m_bLecturer;
    public boolean m_bRequestSpeak;
    public boolean m_bAudioMute;
    public boolean m_bMuteByServer;
}
