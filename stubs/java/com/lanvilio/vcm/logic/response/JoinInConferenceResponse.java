// Stand-in for the call engine's Java binding: answer of LogicManager.joinInMeeting.
package com.lanvilio.vcm.logic.response;

import com.lanvilio.vcm.logic.common.Model;
import com.lanvilio.vcm.logic.common.Result;

public class JoinInConferenceResponse extends Model {
    private final Result result;
    private final Body body;

    public JoinInConferenceResponse(int callId) {
        this.result = new Result(callId > 0);
        this.body = new Body(callId);
    }

    public Result getResult() {
        return result;
    }

    public Body getBody() {
        return body;
    }

    public static class Body {
        private final int iCallId;

        Body(int iCallId) {
            this.iCallId = iCallId;
        }

        public int getICallId() {
            return iCallId;
        }
    }
}
