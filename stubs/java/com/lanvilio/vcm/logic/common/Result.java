// Stand-in for the call engine's Java binding: the result of a request, "resultType::SUCCESS" or
// "resultType::FAILURE".
package com.lanvilio.vcm.logic.common;

public class Result {
    public static final String SUCCESS = "resultType::SUCCESS";
    public static final String FAILURE = "resultType::FAILURE";

    private final String type;

    public Result(boolean success) {
        this.type = success ? SUCCESS : FAILURE;
    }

    public String getType() {
        return type;
    }
}
