package com.brilabex.aura.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.brilabex.aura.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Utils {
    private static final String TAG = "Utils";

    private static String sBrilabexDirName = "Brilabex";
    /**
     * The data folder of this run; the navi service starts the engine in it.
     */
    private static volatile String sBrilabexDirPath = null;
    private static Process sLogProcess = null;

    public static String getBrilabexDirName() {
        return sBrilabexDirName;
    }

    public static void setBrilabexDirName(String name) {
        sBrilabexDirName = name;
    }

    public static String getBrilabexDirPath() {
        return sBrilabexDirPath;
    }

    public static void setBrilabexDirPath(String path) {
        sBrilabexDirPath = path;
    }

    /**
     * The folder inside the data folder that holds the ini files; the engine runs in it.
     */
    public static String getIniFilesDir() {
        return "ini";
    }

    public static String getCpuAbi() {
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    public static String getBrilabexString(Context context, int resId) {
        return context.getString(resId);
    }

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Extended logging (logcat into the data folder) is for debug builds only.
     */
    public static boolean isExtendedLoggingAllowed() {
        return BuildConfig.DEBUG;
    }

    public static synchronized void runLogs() {
        if (!isExtendedLoggingAllowed() || sLogProcess != null || sBrilabexDirPath == null)
            return;
        File logDir = new File(sBrilabexDirPath, "logs");
        if (!logDir.isDirectory() && !logDir.mkdirs())
            return;
        try {
            sLogProcess = Runtime.getRuntime().exec(new String[]{"logcat", "-f", new File(logDir, "logcat.txt").getPath()});
        } catch (IOException e) {
            Log.e(TAG, "Cannot start logging", e);
        }
    }

    public static synchronized void stopLogs() {
        if (sLogProcess != null) {
            sLogProcess.destroy();
            sLogProcess = null;
        }
    }

    /**
     * The folders the engine's shared libraries are looked up in.
     */
    public static List<String> getSharedLibsPaths(Context context) {
        List<String> paths = new ArrayList<>();
        String nativeDir = context.getApplicationInfo().nativeLibraryDir;
        if (nativeDir != null)
            paths.add(nativeDir);
        return paths;
    }

    public static File getExternalSandboxDir(Context context) {
        return context.getExternalFilesDir(null);
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * The folder the crash handler writes its crashlog files to; null if it cannot be made.
     */
    public static File getCrashlogsDir(Context context) {
        File dir = new File(context.getFilesDir(), "crashlogs");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }
}
