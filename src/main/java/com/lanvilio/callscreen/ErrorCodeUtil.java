/*
 * Maps a SIP response code to display text. A static table fills a SparseIntArray of code to
 * string resource once, at class load. getErrorCode looks the code up and falls back to a
 * formatted string carrying the code.
 */
package com.lanvilio.callscreen;

import android.content.Context;
import android.util.SparseIntArray;

/**
 * Text for SIP response codes that the hangup screen's own table does not list. A code without a
 * reason phrase reads as a failure with its code.
 */
public class ErrorCodeUtil {
    private static final SparseIntArray SIP_REASONS = new SparseIntArray();

    static {
        int[][] table = {
                {401, R.string.sip_error_code_401}, {402, R.string.sip_error_code_402},
                {407, R.string.sip_error_code_407}, {410, R.string.sip_error_code_410},
                {413, R.string.sip_error_code_413}, {414, R.string.sip_error_code_414},
                {421, R.string.sip_error_code_421}, {423, R.string.sip_error_code_423},
                {483, R.string.sip_error_code_483}, {484, R.string.sip_error_code_484},
                {485, R.string.sip_error_code_485}, {487, R.string.sip_error_code_487},
                {493, R.string.sip_error_code_493}, {501, R.string.sip_error_code_501},
                {504, R.string.sip_error_code_504}, {505, R.string.sip_error_code_505},
                {513, R.string.sip_error_code_513}, {600, R.string.sip_error_code_600},
                {604, R.string.sip_error_code_604}, {606, R.string.sip_error_code_606},
        };
        for (int[] row : table) {
            // If a code appeared twice, the later row would win.
            SIP_REASONS.put(row[0], row[1]);
        }
    }

    public static String getErrorCode(Context context, int code) {
        // SparseIntArray.get gives 0 for an absent key, and 0 is never a valid resource id, so 0
        // means no entry.
        int resId = SIP_REASONS.get(code);
        if (resId != 0) {
            return context.getString(resId);
        }
        // For example, code 486 is not in the table, so it is formatted into tk_error_with_code.
        return context.getString(R.string.tk_error_with_code, code);
    }
}
