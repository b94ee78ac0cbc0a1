/*
 * The network-state queries the engine uses: the connection type and whether it is connected.
 * createInstance always returns LowNetFeatureBase. The context constructor fetches the
 * ConnectivityManager for subclasses.
 */
package com.brilabex.aura.feature.net;

import android.content.Context;
import android.net.ConnectivityManager;

public abstract class LowNetFeature {
    protected ConnectivityManager mConnManager;

    public static LowNetFeature createInstance(Context context) {
        return new LowNetFeatureBase(context);
    }

    protected LowNetFeature() {
    }

    protected LowNetFeature(Context context) {
        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public abstract int getType();
    public abstract boolean isConnected();
}
