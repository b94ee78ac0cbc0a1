package com.brilabex.sdk.api;

import com.brilabex.aura.engine.MapEngine;
import com.brilabex.sdk.api.exception.NavigationException;
import com.brilabex.sdk.api.model.WayPoint;

/**
 * Stand-in for the navigation engine API's navigation calls: they go to the map engine
 * (its stand-in, MapEngine), which refuses them while it does not run.
 */
public class ApiNavigation {
    public static void startNavigation(WayPoint point, int flags, boolean showApp, int maxTime) throws NavigationException {
        MapEngine.ENGINE.StartNavigation(point);
    }
}
