/*
 * Copies one GpsSatellite into the flat public fields the engine reads; usedInFix becomes 1 or 0,
 * and the empty constructor leaves every field at 0.
 */
package com.brilabex.aura.clazz;

import android.location.GpsSatellite;

/**
 * One satellite of a status report. fStrength is the signal to noise ratio (0 = not received),
 * nInUse is 1 when the satellite was used in the last fix.
 */
public class SatelliteInfo {
    public int nPrn;
    public float fStrength;
    public float fElevation;
    public float fAzimuth;
    public int nInUse;

    public SatelliteInfo() {
    }

    @SuppressWarnings("deprecation")
    public SatelliteInfo(GpsSatellite satellite) {
        nPrn = satellite.getPrn();
        fStrength = satellite.getSnr();
        fElevation = satellite.getElevation();
        fAzimuth = satellite.getAzimuth();
        nInUse = satellite.usedInFix() ? 1 : 0;
    }
}
