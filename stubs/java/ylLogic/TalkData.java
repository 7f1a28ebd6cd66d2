// Stand-in for the native call engine's per-call data (ylLogic binding); filled by the in-memory engine.
package ylLogic;

public class TalkData {
    public int m_iCallID;
    public String m_strRemoteDisplayName = "";
    public String m_strRemoteUserName = "";
    public boolean m_bDND;
    public boolean m_isCallEncrypt;
    public boolean m_bHold;
    public int m_iProtocol;
    public boolean m_bMute;
    public boolean m_isTalking;
    public int m_iAccountID;
    public boolean m_isAudioTalking;
    public boolean m_isVideoTalking;
    /** 1 connecting, 2 ring-back, 3 talking, 4 finished, 5 incoming. */
    public int m_iCallState;
    public boolean m_bShutdownByLocal;
    public boolean m_bSupportVideo;
    public boolean m_bAudioConfMute;
    public boolean m_bApolloConf;
    public boolean m_bFarMute;

    TalkData copy() {
        TalkData d = new TalkData();
        d.m_iCallID = m_iCallID;
        d.m_strRemoteDisplayName = m_strRemoteDisplayName;
        d.m_strRemoteUserName = m_strRemoteUserName;
        d.m_bDND = m_bDND;
        d.m_isCallEncrypt = m_isCallEncrypt;
        d.m_bHold = m_bHold;
        d.m_iProtocol = m_iProtocol;
        d.m_bMute = m_bMute;
        d.m_isTalking = m_isTalking;
        d.m_iAccountID = m_iAccountID;
        d.m_isAudioTalking = m_isAudioTalking;
        d.m_isVideoTalking = m_isVideoTalking;
        d.m_iCallState = m_iCallState;
        d.m_bShutdownByLocal = m_bShutdownByLocal;
        d.m_bSupportVideo = m_bSupportVideo;
        d.m_bAudioConfMute = m_bAudioConfMute;
        d.m_bApolloConf = m_bApolloConf;
        d.m_bFarMute = m_bFarMute;
        return d;
    }
}
