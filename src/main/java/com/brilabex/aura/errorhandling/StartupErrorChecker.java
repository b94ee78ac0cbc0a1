/*
 * Detects a crash loop at startup and flags the engine's saved state for deletion. onStartup runs
 * when the screen starts. It compares a persisted start time with the CrashStats history, then
 * stores the new start time and schedules its removal. The static flag it may set is consumed
 * later by deleteSettingsDatIfNeeded on another thread.
 */
package com.brilabex.aura.errorhandling;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.brilabex.aura.utils.Utils;

import java.io.File;

/**
 * Breaks a crash loop at startup: a start counts as done once the screen has run STARTUP_MS (timed
 * on the given looper). When the last start crashed before that and the app crashed several times
 * within the last hour, the engine's saved state (settings.dat) is deleted before the engine
 * starts next.
 */
public class StartupErrorChecker {
    private static final String TAG = "StartupErrorChecker";
    private static final String KEY_START_TIME = "startup_error_checker.start_time";
    private static final long STARTUP_MS = 30 * 1000;
    private static final long CRASH_INTERVAL_MS = 60 * 60 * 1000;
    private static final int CRASHES_TO_RESET = 3;

    /**
     * The screen's thread sets this and the navi thread reads it, hence volatile; it is static so
     * it outlives the checker instance.
     */
    private static volatile boolean sDeleteSettingsDat = false;

    private final Activity mActivity;
    private final Handler mHandler;

    public StartupErrorChecker(Activity activity, Looper looper) {
        mActivity = activity;
        mHandler = new Handler(looper);
    }

    public void onStartup() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        // The time of the last start that was not done yet, -1 when it was done.
        long lastStart = prefs.getLong(KEY_START_TIME, -1);
        CrashStats stats = new CrashStats(mActivity);
        int crashes = stats.recentCrashesCount(CRASH_INTERVAL_MS);
        // Example: a start stored at T was never cleared, a crash is logged at T+5 s, and 3
        // crashes fall in the last hour, so the reset is flagged. A last crash before T means the
        // last start did not crash.
        if (lastStart >= 0 && stats.lastCrashTime() >= lastStart && crashes >= CRASHES_TO_RESET) {
            Log.w(TAG, crashes + " crashes in the last hour, the last one at startup: the engine's settings are reset");
            sDeleteSettingsDat = true;
        }
        // The time is stored before the delay is posted, so a crash within the next STARTUP_MS
        // leaves it behind for the next start to find.
        prefs.edit().putLong(KEY_START_TIME, System.currentTimeMillis()).apply();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Removing the key marks this start as done; if the process dies first, the key
                // stays.
                prefs.edit().remove(KEY_START_TIME).apply();
            }
        }, STARTUP_MS);
    }

    /**
     * Runs on the navi thread before the engine starts; the reset happens once.
     */
    public static void deleteSettingsDatIfNeeded() {
        String dirPath = Utils.getBrilabexDirPath();
        // Without a data directory path the flag stays set, so a later call can still do the
        // reset.
        if (sDeleteSettingsDat && dirPath != null) {
            // The flag is cleared before deleting, so a failed delete is not retried.
            sDeleteSettingsDat = false;
            File settings = new File(new File(dirPath, Utils.getIniFilesDir()), "settings.dat");
            if (settings.exists() && !settings.delete()) {
                Log.e(TAG, "Cannot delete " + settings);
            }
        }
    }
}
