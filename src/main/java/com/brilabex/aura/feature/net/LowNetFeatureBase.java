/*
 * Reports the active network's type and connection state from the connectivity manager, unless a
 * settings flag makes it report a connected WiFi network instead.
 */
package com.brilabex.aura.feature.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.brilabex.aura.settings.SettingsIni;

class LowNetFeatureBase extends LowNetFeature {

    /**
     * Forces the network to be reported as connected
     */
    private boolean mOverrideNetConnected;

    /**
     * Leaves the override false, so the results come only from mConnManager.
     */
    protected LowNetFeatureBase() {}

    protected LowNetFeatureBase(Context context) {
        super(context);

        mOverrideNetConnected = SettingsIni.getInstance().getOverrideNetConnected();

        if (mOverrideNetConnected) {
            Log.w(LowNetFeatureBase.class.getSimpleName(),
                    "Using dangerous setting: m_bOverrideNetworkConnected !!!" +
                            " Please, use only if necessary");
        }
    }

    @Override
    public int getType() {
        // With the override on, WiFi is reported even if no connectivity manager is present.
        if (mOverrideNetConnected) {
            return ConnectivityManager.TYPE_WIFI;
        }
        if (mConnManager != null) {
            NetworkInfo activeInfo = mConnManager.getActiveNetworkInfo();
            // -1 stands for no active network, the same value returned when there is no manager.
            return activeInfo != null ? activeInfo.getType() : -1;
        }

        return -1;
    }

    @Override
    public boolean isConnected() {
        if (mOverrideNetConnected) {
            return true;
        }

        if (mConnManager != null) {
            NetworkInfo activeInfo = mConnManager.getActiveNetworkInfo();
            return activeInfo != null && activeInfo.isConnected();
        }

        return false;
    }
} // class LowNetFeatureBase
