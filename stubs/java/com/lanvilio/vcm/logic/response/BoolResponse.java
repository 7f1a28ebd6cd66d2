// Stand-in for the call engine's Java binding: a plain success / failure answer.
package com.lanvilio.vcm.logic.response;

import com.lanvilio.vcm.logic.common.Model;
import com.lanvilio.vcm.logic.common.Result;

public class BoolResponse extends Model {
    private final Result result;

    public BoolResponse(boolean success) {
        this.result = new Result(success);
    }

    public Result getResult() {
        return result;
    }
}
