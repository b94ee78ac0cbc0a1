package com.brilabex.aura.settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings the engine shares with the Java side, kept in the "SettingsShared" preferences by
 * index: boolean 0 and 3 are the user's analytics consents, int 2 the Bluetooth headset mode.
 */
public class SettingsShared {
    private static SettingsShared sInstance = null;

    private final SharedPreferences mPrefs;

    private SettingsShared(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences("SettingsShared", Context.MODE_PRIVATE);
    }

    public static synchronized SettingsShared getInstance() {
        return sInstance;
    }

    public static synchronized void initInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SettingsShared(context);
        }
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    public boolean getBoolean(int index) {
        return mPrefs.getBoolean("bool" + index, false);
    }

    public int getInt(int index) {
        return mPrefs.getInt("int" + index, 0);
    }
}
