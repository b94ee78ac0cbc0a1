/*
 * Picks one status adapter at construction, by API level, and exposes only register and
 * unregister, so callers need no version checks.
 */
package com.brilabex.aura.feature.gps

import android.location.LocationManager
import android.os.Build

class GpsStatusProvider(locationManager: LocationManager, listener: GpsStatusListener) {

    /**
     * From Android N (API 24) the GnssStatus adapter is used, below it the GpsStatus one; the
     * choice is fixed for this object's life.
     */
    private val adapter: GpsStatusAdapter =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            GpsStatusAdapterN(locationManager, listener)
        else
            GpsStatusAdapterPreN(locationManager, listener)

    fun registerGpsStatusCallback() {
        adapter.register()
    }

    fun unregisterGpsStatusCallback() {
        adapter.unregister()
    }
}
