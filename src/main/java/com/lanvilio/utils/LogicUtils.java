/*
 * Small string and package helpers; both return an empty string rather than null when the input is
 * missing or the lookup fails.
 */
package com.lanvilio.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

public class LogicUtils {

    /**
     * Keeps what an invite address may hold (letters, digits and . @ _ - : *), so an invited
     * number and the engine's member id of it compare equal.
     */
    public static String filterInviteIpIllegalCharacter(String address) {
        if (address == null) {
            return "";
        }
        // The pattern negates the allowed set, so spaces, plus signs and non-ASCII text all
        // vanish: "+86 138-0" becomes "86138-0".
        return address.replaceAll("[^0-9A-Za-z.@_\\-:*]", "");
    }

    /** The app's versionName, or "" when it cannot be read. */
    public static String getAppVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
