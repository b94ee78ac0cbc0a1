/*
 * Remembers an integer mode for each Bluetooth address and keeps the modes in private
 * SharedPreferences as one string. The constructor loads that string into an in-memory map once.
 * Reads come from the map, and each changed value rewrites the whole string. Each entry is written
 * as address~mode followed by ^, so {A:1, B:2} becomes "A~1^B~2^".
 */
package com.brilabex.aura.feature.sound.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.brilabex.aura.BrilabexApplication;

import java.util.Map;

import androidx.collection.ArrayMap;

class BluetoothHeadsetPreferences {

    private static final String TAG = "BluetoothHeadsetPreferences";

    private static final String PREFS_NAME = "BluetoothPreferences";

    private SharedPreferences prefs;

    private static final String KEY_DEVICE_MODES = "DeviceModes";
    /**
     * In-memory copy of the saved modes; every read uses it and every save writes all of it.
     */
    private Map<String, Integer> mapDeviceModes;

    BluetoothHeadsetPreferences(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mapDeviceModes = getSavedDeviceModes();
    }

    private Map<String, Integer> getSavedDeviceModes() {
        Map<String, Integer> map = new ArrayMap<>();

        // A missing key gives an empty string, which splits into one empty entry that fails the
        // length check, so the map starts empty. The trailing ^ from saveDeviceModes adds no entry
        // because split drops trailing empty strings.
        String configString = prefs.getString(KEY_DEVICE_MODES, "");
        String[] configStringList = configString.split("\\^");

        for (String configEntry : configStringList) {
            String[] result = configEntry.split("~");
            // Entries that are not exactly one address and one value are skipped; a value that is
            // not an integer is logged and dropped while the other entries still load.
            if (result.length == 2) {
                try {
                    map.put(result[0], Integer.parseInt(result[1]));
                } catch (Exception e) {
                    BrilabexApplication.logException(e);
                }
            }
        }
        return map;
    }

    private void saveDeviceModes() {
        StringBuilder sb = new StringBuilder();
        for (String key : mapDeviceModes.keySet()) {
            Integer value = mapDeviceModes.get(key);
            if (value != null) {
                sb.append(key);
                sb.append("~");
                sb.append(value);
                sb.append("^");
            }
        }
        // apply() writes asynchronously, so the map is already current when this returns.
        prefs.edit().putString(KEY_DEVICE_MODES, sb.toString()).apply();
    }

    int getDeviceMode(String bluetoothAddress) {
        Integer mode = mapDeviceModes.get(bluetoothAddress);
        // An unknown address reports mode 0.
        return mode == null ? 0 : mode;
    }

    void setDeviceMode(String bluetoothAddress, int mode) {
        if (bluetoothAddress != null) {
            Integer prevMode = mapDeviceModes.get(bluetoothAddress);
            // Saving only on a change means setting the same mode again does not rewrite
            // preferences.
            if (prevMode == null || prevMode != mode) {
                mapDeviceModes.put(bluetoothAddress, mode);
                Log.d(TAG, "Setting device (" + bluetoothAddress + ") mode to " + mode);
                saveDeviceModes();
            }
        } else {
            Log.w(TAG, "setDeviceMode with null parameter.");
        }
    }

}
