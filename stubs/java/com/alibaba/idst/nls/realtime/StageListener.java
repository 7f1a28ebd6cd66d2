// Stand-in for the Alibaba realtime speech SDK: the listener of the recording and recognizing
// stages, and of the microphone's volume (0..30) every interval.
package com.alibaba.idst.nls.realtime;

public class StageListener {

    public void onStartRecording(NlsClient client) {
    }

    public void onStopRecording(NlsClient client) {
    }

    public void onStartRecognizing(NlsClient client) {
    }

    public void onStopRecognizing(NlsClient client) {
    }

    public void onVoiceVolume(int volume) {
    }
}
