/*
 * Told by LowHudFeature each time the route notification is set or cleared.
 */
package com.brilabex.aura.feature.hud;

public interface RouteNotificationListener {
    /**
     * true: the route's notification is to be shown instead of the default one.
     */
    void onRouteNotificationDisplayed(boolean showRouteNotification);
}
