// Stand-in for the native call engine's listener registry (ylLogic binding): one listener per event kind.
package ylLogic;

public class TalkListenerManager {
    static TalkLogicEvent.NativeInitEvent sInit;
    static TalkLogicEvent.CallEstablishEvent sEstablish;
    static TalkLogicEvent.CallFinishEvent sFinish;
    static TalkLogicEvent.CallOutEvent sOut;
    static TalkLogicEvent.CallInEvent sIn;
    static TalkLogicEvent.ScreenShareEvent sShare;
    static TalkLogicEvent.VideoSizeEvent sVideoSize;
    static TalkLogicEvent.CameraStateEvent sCamera;
    static TalkLogicEvent.RemoteHoldChangedEvent sHold;
    static TalkLogicEvent.FarMuteEvent sFarMute;
    static TalkLogicEvent.CallDataChangedEvent sData;
    static TalkLogicEvent.ConferenceEvent sConf;
    static TalkLogicEvent.AudioEvent sAudio;
    static TalkLogicEvent.StreamPackLostEvent sLost;
    static TalkLogicEvent.CloudPhoneBookEvent sPhoneBook;
    static TalkLogicEvent.CloudAccountEvent sAccount;

    public static void setNativeInitEventListener(TalkLogicEvent.NativeInitEvent l) { sInit = l; }
    public static void setCallEstablish(TalkLogicEvent.CallEstablishEvent l) { sEstablish = l; }
    public static void setCallFinish(TalkLogicEvent.CallFinishEvent l) { sFinish = l; }
    public static void setCallOutEventListener(TalkLogicEvent.CallOutEvent l) { sOut = l; }
    public static void setIncomingCallListener(TalkLogicEvent.CallInEvent l) { sIn = l; }
    public static void setScreenShareEventListener(TalkLogicEvent.ScreenShareEvent l) { sShare = l; }
    public static void setVideoSizeEventListener(TalkLogicEvent.VideoSizeEvent l) { sVideoSize = l; }
    public static void setCameraStateListener(TalkLogicEvent.CameraStateEvent l) { sCamera = l; }
    public static void setRemoteHoldChangeListener(TalkLogicEvent.RemoteHoldChangedEvent l) { sHold = l; }
    public static void setFarMuteListener(TalkLogicEvent.FarMuteEvent l) { sFarMute = l; }
    public static void setCallDataChangedListener(TalkLogicEvent.CallDataChangedEvent l) { sData = l; }
    public static void setConfCallIDReplacedListener(TalkLogicEvent.ConferenceEvent l) { sConf = l; }
    public static void setAudioListener(TalkLogicEvent.AudioEvent l) { sAudio = l; }
    public static void setStreamPackLostEventListener(TalkLogicEvent.StreamPackLostEvent l) { sLost = l; }
    public static void setCloudPhoneBookEventListener(TalkLogicEvent.CloudPhoneBookEvent l) { sPhoneBook = l; }
    public static void setCloudAccountEventListener(TalkLogicEvent.CloudAccountEvent l) { sAccount = l; }
}
