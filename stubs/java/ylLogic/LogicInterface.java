// Stand-in for the native call engine's call API (ylLogic binding): per-call TalkData kept in memory,
// events fired in the order a real call gives them (connecting, ring-back, establish, finish).
package ylLogic;

import android.hardware.Camera;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class LogicInterface {

    static boolean sVideoMuted;

    public static int makeCall(int callType, boolean isVideo, String number) {
        Engine.log("makeCall type " + callType + " video " + isVideo + " " + number);
        if (!Engine.inited || number == null || number.isEmpty()) {
            return 0;
        }
        return dial(number, isVideo);
    }

    public static int redial(boolean isVideo, String number) {
        Engine.log("redial video " + isVideo + " " + number);
        return Engine.inited && number != null && !number.isEmpty() ? dial(number, isVideo) : 0;
    }

    public static int h323Redial(boolean isVideo, String number, String server) {
        Engine.log("h323Redial video " + isVideo + " " + number + " server " + server);
        if (!Engine.inited || number == null || number.isEmpty()) {
            return 0;
        }
        int id = dial(number, isVideo);
        Engine.call(id).data.m_iProtocol = 1;
        return id;
    }

    public static int sipRedial(boolean isVideo, int accountId, String number) {
        Engine.log("sipRedial video " + isVideo + " account " + accountId + " " + number);
        if (!Engine.inited || number == null || number.isEmpty()) {
            return 0;
        }
        int id = dial(number, isVideo);
        Engine.call(id).data.m_iAccountID = accountId;
        return id;
    }

    static int dial(String number, boolean isVideo) {
        final Engine.Call c = Engine.newCall(number, Engine.lookupName(number), isVideo, false);
        final TalkData connecting = c.data.copy();
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sOut != null) {
                    TalkListenerManager.sOut.OnConnecting(connecting);
                }
                TalkData ringing;
                synchronized (Engine.class) {
                    if (c.data.m_iCallState != 1) {
                        return;
                    }
                    c.data.m_iCallState = 2;
                    ringing = c.data.copy();
                }
                if (TalkListenerManager.sOut != null) {
                    TalkListenerManager.sOut.OnRingBack(ringing);
                }
            }
        });
        return c.data.m_iCallID;
    }

    public static TalkData getCallData(int callId) {
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            return c == null ? null : c.data.copy();
        }
    }

    /** Computed from the call's media, mute and hold state and the far end's network. */
    public static TalkStatistics getCallStatistics(int callId) {
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            if (c == null || c.data.m_iCallState != 3) {
                return null;
            }
            TalkStatistics s = new TalkStatistics();
            boolean flowing = !c.data.m_bHold;
            s.m_iAudioBitrate = flowing && !c.data.m_bMute ? 64 : 0;
            if (c.data.m_isVideoTalking) {
                int quality = Integer.parseInt(config("video.quality", "1"));
                s.m_iHeight = quality <= 0 ? 360 : quality == 1 ? 720 : 1080;
                s.m_iWidth = s.m_iHeight * 16 / 9;
                s.m_iVideoBitrate = flowing && !sVideoMuted ? s.m_iHeight * 2 * (100 - Engine.lossPercent) / 100 : 0;
            }
            s.m_fLossRate = Engine.lossPercent;
            s.m_iRtt = Engine.rttMs;
            return s;
        }
    }

    public static void setLayout(int type, int viewId, SurfaceView view) {
        Engine.log("setLayout " + type + " view " + viewId);
    }

    public static void muteVideo(int callId) {
        sVideoMuted = true;
        Engine.log("muteVideo " + callId);
    }

    public static void unMuteVideo(int callId) {
        sVideoMuted = false;
        Engine.log("unMuteVideo " + callId);
    }

    public static void UpdateCapturedOrientationAuto() {
    }

    public static void UpdateCapturedOrientation(int rotation) {
        Engine.log("orientation " + rotation);
    }

    public static void setApplicationForeground(boolean foreground) {
        setConfig("app.foreground", String.valueOf(foreground));
    }

    public static void videoEngineStatus(boolean enabled) {
        setConfig("video.engine", String.valueOf(enabled));
    }

    /** 0 working, 1 closed (no video call), 2 muted, 3 no camera. */
    public static int getCameraState() {
        if (Camera.getNumberOfCameras() == 0) {
            return 3;
        }
        if (sVideoMuted) {
            return 2;
        }
        Engine.Call c = Engine.active();
        return c != null && c.data.m_isVideoTalking ? 0 : 1;
    }

    public static void resetCamera() {
        final int state = Camera.getNumberOfCameras() > 0 ? 0 : 3;
        Engine.log("resetCamera");
        Engine.post(new Runnable() {
            @Override
            public void run() {
                if (TalkListenerManager.sCamera != null) {
                    TalkListenerManager.sCamera.OnCameraStateChanged(state);
                }
            }
        });
    }

    public static void notifyNetworkChanged() {
        Engine.log("networkChanged");
    }

    /** The device's cameras (android.hardware.Camera), named "camera<id>". */
    public static cameraDevice[] getCameraList() {
        List<cameraDevice> list = new ArrayList<>();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            cameraDevice d = new cameraDevice();
            d.m_strName = "camera" + i;
            d.m_iType = info.facing;
            list.add(d);
        }
        return list.toArray(new cameraDevice[0]);
    }

    public static void switchCamera(String name) {
        setConfig("camera", name);
    }

    public static void answer(int callId) {
        Engine.Call c = Engine.call(callId);
        Engine.log("answer " + callId);
        if (c != null && c.data.m_iCallState == 5) {
            Engine.establish(c);
        }
    }

    /** Refuses a ringing incoming call; false when there is none with this id. */
    public static boolean refuseCall(int callId) {
        Engine.Call c = Engine.call(callId);
        Engine.log("refuse " + callId);
        if (c != null && c.data.m_iCallState == 5) {
            Engine.end(c, true, 3, 0);
            return true;
        }
        return false;
    }

    /** Answers a ringing incoming (channel) call, audio only when video is false. */
    public static boolean answerChannelCall(int callId, boolean video) {
        Engine.Call c = Engine.call(callId);
        Engine.log("answerChannelCall " + callId + " video " + video);
        if (c == null || c.data.m_iCallState != 5) {
            return false;
        }
        synchronized (Engine.class) {
            c.data.m_isVideoTalking = video && c.data.m_bSupportVideo;
            c.data.m_isAudioTalking = !c.data.m_isVideoTalking;
        }
        Engine.establish(c);
        return true;
    }

    public static void hangup(int callId) {
        Engine.Call c = Engine.call(callId);
        Engine.log("hangup " + callId);
        if (c != null) {
            Engine.end(c, true, c.data.m_iCallState == 5 ? 3 : c.data.m_iCallState == 3 ? 0 : 2, 0);
        }
    }

    public static void mute(int callId) {
        setMute(callId, true);
    }

    public static void unMute(int callId) {
        setMute(callId, false);
    }

    private static void setMute(int callId, boolean mute) {
        Engine.log((mute ? "mute " : "unMute ") + callId);
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            if (c != null) {
                c.data.m_bMute = mute;
            }
        }
    }

    public static void wakeUpThread() {
        Engine.log("wakeUp");
    }

    public static void setAudioMode(int mode) {
        setConfig("audio.mode", String.valueOf(mode));
    }

    public static void setVolumn(int volume) {
        setConfig("audio.volume", String.valueOf(volume));
    }

    public static void sendDTMF(int callId, char key) {
        synchronized (Engine.class) {
            Engine.Call c = Engine.call(callId);
            if (c != null && c.data.m_iCallState == 3) {
                c.dtmf.append(key);
            }
        }
        Engine.log("dtmf " + callId + " " + key);
    }

    public static void playDTMF(char key) {
        Engine.log("tone " + key);
    }

    public static void setNoiseBlock(boolean enabled) {
        setConfig("audio.noiseBlock", String.valueOf(enabled));
    }

    /** Engine settings handed down by the SDK (FarEnd.config reads them back). */
    public static void setConfig(String key, String value) {
        synchronized (Engine.class) {
            Engine.config.put(key, value);
        }
        Engine.log("config " + key + " = " + value);
    }

    public static String config(String key, String def) {
        synchronized (Engine.class) {
            String v = Engine.config.get(key);
            return v == null ? def : v;
        }
    }
}
