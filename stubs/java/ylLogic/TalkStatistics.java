// Stand-in for the native call engine's call statistics (ylLogic binding); computed by LogicInterface.
package ylLogic;

public class TalkStatistics {
    public int m_iAudioBitrate;
    public int m_iVideoBitrate;
    public int m_iWidth;
    public int m_iHeight;
    public float m_fLossRate;
    public int m_iRtt;
}
