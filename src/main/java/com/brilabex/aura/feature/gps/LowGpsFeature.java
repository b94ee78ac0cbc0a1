/*
 * The location feature the engine drives: open and close, external GPS connection events, and
 * playing or stopping a location provider log. createInstance always returns LowGpsFeatureBase.
 * The context constructor fetches the LocationManager that subclasses use.
 */
package com.brilabex.aura.feature.gps;

import android.content.Context;
import android.location.LocationManager;

public abstract class LowGpsFeature {
    protected Context mContext;
    protected LocationManager mLocationManager;

    public static LowGpsFeature createInstance(Context context) {
        return new LowGpsFeatureBase(context);
    }

    /**
     * Leaves both the context and the manager null.
     */
    protected LowGpsFeature() {
    }

    protected LowGpsFeature(Context context) {
        mContext = context;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public abstract void open();
    public abstract void close();
    public abstract boolean isEnabled();
    public abstract void onExternalGpsConnected();
    public abstract void onExternalGpsDisconnected();
    public abstract void playLocationProviderLog(String filename, int startLine);
    public abstract void stopLocationProviderLog();
}
