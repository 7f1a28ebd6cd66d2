// Stand-in for the APICloud engine's utilities: the colour parser and file deletion its modules
// call.
package com.uzmap.pkg.uzcore;

import android.graphics.Color;

import java.io.File;

public class UZCoreUtil {

    /**
     * Parses "#rgb", "#rrggbb", "#aarrggbb" and "rgba(r,g,b,a)" (a from 0 to 1), also "rgb(r,g,b)".
     * Anything else is transparent.
     */
    public static int parseColor(String color) {
        if (color == null) {
            return Color.TRANSPARENT;
        }
        String c = color.trim().toLowerCase();
        try {
            if (c.startsWith("#")) {
                String hex = c.substring(1);
                if (hex.length() == 3) {
                    hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1)
                            + hex.charAt(2) + hex.charAt(2);
                }
                long value = Long.parseLong(hex, 16);
                return hex.length() == 6 ? (int) (0xff000000L | value) : (int) value;
            }
            if (c.startsWith("rgb")) {
                String[] parts = c.substring(c.indexOf('(') + 1, c.indexOf(')')).split(",");
                int alpha = parts.length > 3 ? Math.round(Float.parseFloat(parts[3].trim()) * 255) : 255;
                return Color.argb(alpha, Integer.parseInt(parts[0].trim()),
                        Integer.parseInt(parts[1].trim()), Integer.parseInt(parts[2].trim()));
            }
        } catch (RuntimeException e) {
            // falls through to transparent
        }
        return Color.TRANSPARENT;
    }

    /** Deletes a file, or a folder with everything under it. */
    public static boolean delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }
}
