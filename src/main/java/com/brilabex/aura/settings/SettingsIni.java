package com.brilabex.aura.settings;

import com.brilabex.aura.utils.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * The app's switches from settings.ini in the ini folder of the data folder. A missing file or
 * key reads as false.
 */
public class SettingsIni {
    private static SettingsIni sInstance = null;

    private final String mDirPath;
    private final Map<String, String> mValues = new HashMap<>();

    private SettingsIni(String dirPath) {
        mDirPath = dirPath;
        if (dirPath != null) {
            read(new File(new File(dirPath, Utils.getIniFilesDir()), "settings.ini"));
        }
    }

    /**
     * Never null: created on first use and read again once the data folder has changed.
     */
    public static synchronized SettingsIni getInstance() {
        String dirPath = Utils.getBrilabexDirPath();
        if (sInstance == null || !Objects.equals(sInstance.mDirPath, dirPath)) {
            sInstance = new SettingsIni(dirPath);
        }
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    private void read(File file) {
        if (!file.isFile())
            return;
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq > 0 && !line.startsWith(";") && !line.startsWith("[")) {
                    mValues.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean getBoolean(String key) {
        String value = mValues.get(key);
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }

    public boolean getForce3DBlit() {
        return getBoolean("m_bForce3DBlit");
    }

    public boolean getSkipWelcomeActivity() {
        return getBoolean("m_bSkipWelcomeActivity");
    }

    public boolean getAndroidDebug() {
        return getBoolean("m_bAndroidDebug");
    }

    public boolean getOverrideNetConnected() {
        return getBoolean("m_bOverrideNetworkConnected");
    }

    public boolean getUseFusedLocationProvider() {
        return getBoolean("m_bUseFusedLocationProvider");
    }

    public boolean getLocationProviderLogging() {
        return getBoolean("m_bLocationProviderLogging");
    }
}
