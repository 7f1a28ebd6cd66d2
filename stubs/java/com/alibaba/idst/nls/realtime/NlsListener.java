// Stand-in for the Alibaba realtime speech SDK: the result listener. status 0 carries a sentence
// in the response; the others are errors (1 no speech, 2 recorder failure, 3 cancelled,
// 4 recognizer unavailable, 570 started while started) with a null response.
package com.alibaba.idst.nls.realtime;

import com.alibaba.idst.nls.realtime.internal.protocol.NlsResponse;

public abstract class NlsListener {

    public void onRecognizingResult(int status, NlsResponse response) {
    }
}
