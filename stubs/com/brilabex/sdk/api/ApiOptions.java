package com.brilabex.sdk.api;

import com.brilabex.aura.engine.MapEngine;
import com.brilabex.sdk.api.model.Options;

/**
 * Stand-in for the navigation engine API's option calls: they go to the map engine (its
 * stand-in, MapEngine).
 */
public class ApiOptions {
    public static void changeApplicationOptions(Options options, int maxTime) {
        MapEngine.ENGINE.ChangeApplicationOptions(options);
    }
}
