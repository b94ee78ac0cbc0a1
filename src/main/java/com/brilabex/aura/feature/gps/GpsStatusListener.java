/*
 * Receives notice that GPS started and each new batch of satellites.
 */
package com.brilabex.aura.feature.gps;

import com.brilabex.aura.clazz.SatelliteInfoArray;

public interface GpsStatusListener {
    void onGpsStarted();
    void onSatellites(SatelliteInfoArray satellites);
}
