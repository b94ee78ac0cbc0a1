package com.brilabex.aura.utils;

import java.util.Locale;

public class FormatUtils {
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * 1536 gives "1.5 KB", 3221225472 gives "3.0 GB".
     */
    public static String formatFileSize(long bytes) {
        if (bytes < 1024)
            return bytes + " B";
        double size = bytes;
        int unit = 0;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.getDefault(), "%.1f %s", size, UNITS[unit]);
    }
}
