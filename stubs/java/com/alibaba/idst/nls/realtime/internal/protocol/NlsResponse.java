// Stand-in for the Alibaba realtime speech SDK: one recognized sentence, its id (1, 2, ... within
// a recognition), where it begins and ends in the audio (ms) and its text.
package com.alibaba.idst.nls.realtime.internal.protocol;

import org.json.JSONException;
import org.json.JSONObject;

public class NlsResponse {
    /** The status code of a finished sentence. */
    public static final int SENTENCE_END = 0;

    private final int sentenceId;
    private final long beginTime;
    private final long endTime;
    private final String text;

    public NlsResponse(int sentenceId, long beginTime, long endTime, String text) {
        this.sentenceId = sentenceId;
        this.beginTime = beginTime;
        this.endTime = endTime;
        this.text = text;
    }

    /** The sentence as the service's JSON text. */
    public String getResult() {
        try {
            return new JSONObject().put("sentence_id", sentenceId).put("begin_time", beginTime)
                    .put("end_time", endTime).put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public int getSentenceId() {
        return sentenceId;
    }

    public long getBeginTime() {
        return beginTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public int getStatusCode() {
        return SENTENCE_END;
    }

    public String getText() {
        return text;
    }
}
