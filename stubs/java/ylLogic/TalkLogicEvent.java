// Stand-in for the native call engine's event interfaces (ylLogic binding); the in-memory engine fires them.
package ylLogic;

public class TalkLogicEvent {
    public interface NativeInitEvent {
        void OnInitFinish();

        void OnNativeError(int handle);
    }

    public interface CallEstablishEvent {
        void OnCallEstablish(TalkData session);
    }

    public interface CallFinishEvent {
        void OnCallFinish(int iCallId, int iResult, int iExCode, int iProtocal);

        void OnCallFailed(int iCallId, int iResult, int iExCode, int iProtocal);
    }

    public interface CallOutEvent {
        void OnConnecting(TalkData session);

        void OnRingBack(TalkData session);
    }

    public interface CallInEvent {
        void OnIncomingCall(TalkData session);

        void OnMissCall(int iCount);

        void OnAutoAnswerCall(TalkData info);
    }

    public interface ScreenShareEvent {
        void OnScreenShareReceived(int nCode);

        void OnScreenShareStop(int nCode);

        void OnScreenShareReset(int nCode);
    }

    public interface VideoSizeEvent {
        void OnVideoSizeChanged(int callId, int videoType, double videoRatio);
    }

    public interface CameraStateEvent {
        void OnCameraStateChanged(int cameraState);
    }

    public interface RemoteHoldChangedEvent {
        void OnRemoteHoldChanged(TalkData info);
    }

    public interface FarMuteEvent {
        void OnFarMuteChanged(TalkData info);
    }

    public interface CallDataChangedEvent {
        void OnCallDataChanged(int callId);

        void OnCallLogCloudName();
    }

    public interface ConferenceEvent {
        void OnConfDescriptUpdate(int callId);

        void OnConfCallIDReplaced(int newId, int oldId);

        void OnConfUserUpdate(int callID, int confUserUpdateResult);

        void OnConfUserConnected(boolean confUserConnected);

        void OnConfInviteUserFailed(int confInviteFailedCode, String confInviteMember);

        void OnConfAudioMuteFailed(int callID, boolean isMute, int errorCode, String userId);

        void OnConfCancelJoin(int callID, int cancelJoinCallId);

        void OnConfDeleteFailed(int callId, int failedCode, String value);
    }

    public interface AudioEvent {
        void OnAudioEchocancFailed(int nMicMode);
    }

    public interface StreamPackLostEvent {
        void OnStreamPackLost();
    }

    public interface CloudPhoneBookEvent {
        void OnCloudPhoneBookEnableChanged(boolean enable);

        void OnCloudPhoneBookChanged(boolean bChanged);

        void OnCloudPhoneBookPageLoad(int LoadNumbers);
    }

    /** Cloud account registration: 1 registering, 2 registered, 3 failed, 4 unregistering, 5 unregistered. */
    public interface CloudAccountEvent {
        void OnCloudAccountStateChanged(int state);
    }
}
