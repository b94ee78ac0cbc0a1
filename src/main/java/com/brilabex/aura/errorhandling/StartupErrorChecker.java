package com.brilabex.aura.errorhandling;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * Breaks a crash loop: when the app crashed several times within the last hour, the engine's
 * saved state (settings.dat) is deleted before the engine starts next.
 */
public class StartupErrorChecker {
    private static final String TAG = "StartupErrorChecker";
    private static final long CRASH_INTERVAL_MS = 60 * 60 * 1000;
    private static final int CRASHES_TO_RESET = 3;

    private static volatile boolean sDeleteSettingsDat = false;

    private final Activity mActivity;

    public StartupErrorChecker(Activity activity, Looper looper) {
        mActivity = activity;
    }

    public void onStartup() {
        int crashes = new CrashStats(mActivity).recentCrashesCount(CRASH_INTERVAL_MS);
        if (crashes >= CRASHES_TO_RESET) {
            Log.w(TAG, crashes + " crashes in the last hour, the engine's settings are reset");
            sDeleteSettingsDat = true;
        }
    }

    /**
     * Runs on the navi thread before the engine starts; the reset happens once.
     */
    public static void deleteSettingsDatIfNeeded() {
        String dirPath = Utils.getBrilabexDirPath();
        if (sDeleteSettingsDat && dirPath != null) {
            sDeleteSettingsDat = false;
            File settings = new File(new File(dirPath, Utils.getIniFilesDir()), "settings.dat");
            if (settings.exists() && !settings.delete()) {
                Log.e(TAG, "Cannot delete " + settings);
            }
        }
    }
}
