/*
 * Does the same job as the GnssStatus adapter through the deprecated GpsStatus listener API. A
 * start event is passed on to the listener. On each satellite status event it queries the current
 * status and hands a freshly built SatelliteInfoArray to the listener.
 */
package com.brilabex.aura.feature.gps

import android.location.GpsSatellite
import android.location.GpsStatus
import android.location.LocationManager
import com.brilabex.aura.clazz.SatelliteInfo
import com.brilabex.aura.clazz.SatelliteInfoArray

@Suppress("DEPRECATION")
class GpsStatusAdapterPreN(
    private val locationManager: LocationManager,
    private val listener: GpsStatusListener
) : GpsStatusAdapter, GpsStatus.Listener {

    override fun register() {
        locationManager.addGpsStatusListener(this)
    }

    override fun unregister() {
        locationManager.removeGpsStatusListener(this)
    }

    /**
     * Only the started and satellite status events are handled; any other event code is ignored.
     */
    override fun onGpsStatusChanged(event: Int) {
        @Suppress("DEPRECATION")
        when (event) {
            GpsStatus.GPS_EVENT_STARTED -> {
                listener.onGpsStarted()
            }

            GpsStatus.GPS_EVENT_SATELLITE_STATUS -> {
                // A thrown exception and a null status both end the event without notifying the
                // listener.
                val gpsStatus = try {
                    //noinspection MissingPermission
                    locationManager.getGpsStatus(null)
                } catch (e: Exception) {
                    return
                } ?: return
                val satellites: Iterable<GpsSatellite> = gpsStatus.satellites
                val sArray = SatelliteInfoArray().apply {
                    satellites.forEach {
                        add(SatelliteInfo(it))
                    }
                }
                listener.onSatellites(sArray)
            }
        }
    }
}
