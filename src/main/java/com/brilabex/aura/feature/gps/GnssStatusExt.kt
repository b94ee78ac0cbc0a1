/*
 * Copies the satellite at index of a GnssStatus into a SatelliteInfo, turning the used-in-fix flag
 * into 1 or 0.
 */
package com.brilabex.aura.feature.gps

import android.location.GnssStatus
import com.brilabex.aura.clazz.SatelliteInfo

fun GnssStatus.toSatelliteInfo(index: Int): SatelliteInfo = SatelliteInfo().apply {
    nPrn = getSvid(index)
    fStrength = getCn0DbHz(index)
    fElevation = getElevationDegrees(index)
    fAzimuth = getAzimuthDegrees(index)
    nInUse = if (usedInFix(index)) 1 else 0
}
