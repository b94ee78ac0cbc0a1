/*
 * Reads and writes two values in the app's default SharedPreferences: the fullscreen flag, which
 * defaults to true, and the data folder path, which stays null until initializeBrilabexDirPath or
 * a caller stores one. getBrilabexDirFile turns the stored path into a File, or null.
 */
package com.brilabex.aura;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brilabex.aura.utils.FileUtils;
import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * The app's own choices kept in the default shared preferences.
 */
public class BrilabexPreferences {
    private static final String KEY_DIR_PATH = "brilabex_dir_path";
    private static final String KEY_FULLSCREEN = "fullscreen";

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getFullscreen(Context context) {
        return prefs(context).getBoolean(KEY_FULLSCREEN, true);
    }

    public static String getBrilabexDirPath(Context context) {
        return prefs(context).getString(KEY_DIR_PATH, null);
    }

    public static void setBrilabexDirPath(Context context, String path) {
        // apply writes to disk later but updates the in-memory preferences at once, so a following
        // getBrilabexDirPath already sees the new path.
        prefs(context).edit().putString(KEY_DIR_PATH, path).apply();
    }

    public static File getBrilabexDirFile(Context context) {
        String path = getBrilabexDirPath(context);
        return path != null ? new File(path) : null;
    }

    /**
     * Stores the default data folder (in the data dir) unless one is stored already.
     */
    public static void initializeBrilabexDirPath(Context context) {
        File dataDir = FileUtils.getDataDir(context);
        // A stored path is never overwritten, and without a data dir nothing is stored. Example:
        // data dir /data/x and folder name n store /data/x/n.
        if (getBrilabexDirPath(context) == null && dataDir != null) {
            setBrilabexDirPath(context, new File(dataDir, Utils.getBrilabexDirName()).getAbsolutePath());
        }
    }
}
