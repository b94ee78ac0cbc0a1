/*
 * Passes the engine's current guidance instruction to GuiUtils, and tells an optional listener
 * whether a route notification is now shown. All methods share the object lock, so the enabled
 * flag and the listener are read consistently.
 */
package com.brilabex.aura.feature.hud;

import android.content.Context;

import com.brilabex.aura.utils.GuiUtils;

/**
 * The route's notification: while guiding, the engine shows its next instruction there (when
 * enabled), in place of the navigation service's default one.
 */
public class LowHudFeature {
    private final Context mContext;
    private boolean mEnabled = true;
    private RouteNotificationListener mListener = null;

    public LowHudFeature(Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void enableRouteNotification(boolean enable) {
        mEnabled = enable;
        if (!enable)
            showRouteNotification(null);
    }

    public synchronized void setRouteNotificationListener(RouteNotificationListener listener) {
        mListener = listener;
    }

    /**
     * Called by the engine with the instruction to show, null when guidance ends.
     */
    public synchronized void showRouteNotification(String instruction) {
        // Example: when disabled, "Turn left" returns here, but null still clears the notification
        // and tells the listener false.
        if (instruction != null && !mEnabled)
            return;
        GuiUtils.setCurrentRouteNotification(mContext, instruction);
        if (mListener != null)
            mListener.onRouteNotificationDisplayed(instruction != null);
    }
}
