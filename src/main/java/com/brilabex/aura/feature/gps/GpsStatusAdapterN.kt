/*
 * Forwards platform GNSS status callbacks to a GpsStatusListener. register hooks this object into
 * the LocationManager, and unregister removes it. Each satellite update is copied into a
 * SatelliteInfoArray, and a start event is passed straight through.
 */
package com.brilabex.aura.feature.gps

import android.location.GnssStatus
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.brilabex.aura.clazz.SatelliteInfoArray

class GpsStatusAdapterN(
    private val locationManager: LocationManager,
    private val listener: GpsStatusListener
) : GnssStatus.Callback(), GpsStatusAdapter {

    /**
     * Bound to the main looper, so every callback below runs on the main thread whichever thread
     * calls register.
     */
    private val handler = Handler(Looper.getMainLooper())

    override fun register() {
        locationManager.registerGnssStatusCallback(this, handler)
    }

    override fun unregister() {
        locationManager.unregisterGnssStatusCallback(this)
    }

    override fun onSatelliteStatusChanged(status: GnssStatus) {
        val satellites = SatelliteInfoArray()
        val satelliteCount = status.satelliteCount

        // Indices run from 0 to satelliteCount - 1; with no satellites the listener still gets an
        // empty array.
        for (i in 0 until satelliteCount){
            satellites.add(status.toSatelliteInfo(i))
        }

        listener.onSatellites(satellites)
    }

    override fun onStarted() {
        listener.onGpsStarted()
    }
}
