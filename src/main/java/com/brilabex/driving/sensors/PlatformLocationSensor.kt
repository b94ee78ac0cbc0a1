/*
 * Registers the base sensor's location request types with LocationManager on one PendingIntent
 * from DrivingService. Every fix goes to that service, not to a callback here. start reaches
 * requestLocationUpdatesImpl through the base class's requestLocationUpdates, and stop removes the
 * registration. Each request first removes whatever the PendingIntent had, so only one provider is
 * ever registered.
 */
package com.brilabex.driving.sensors

import android.content.Context
import android.location.LocationManager
import com.brilabex.driving.DrivingService
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.PermissionsUtils
import com.brilabex.driving.jni.DrivingNative

/**
 * Location from the platform's LocationManager, for devices without mobile services. Fixes come
 * to DrivingService as Driving.LocationUpdate intents carrying KEY_LOCATION_CHANGED.
 */
internal class PlatformLocationSensor(context: Context, nativeInterface: DrivingNative) :
    LocationSensor(context, nativeInterface) {

    /**
     * Null when the system returns no LocationManager. Requests then return false and stop removes
     * nothing.
     */
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

    private val locationUpdatesPendingIntent = DrivingService.getLocationUpdatesPendingIntent(context)

    override fun requestLocationUpdatesImpl(type: LocationRequestType): Boolean {
        val manager = locationManager ?: return false
        if (!PermissionsUtils.checkLocationPermission(context)) {
            // Without the permission, the type goes to retryRequestLocationUpdates, false is
            // returned and nothing is registered.
            retryRequestLocationUpdates(type)
            return false
        }
        pendingLocationUpdate = LocationRequestType.None
        // High accuracy: GPS every second. Balanced power: the network provider (GPS where there
        // is none) every 10 s, once moved 5 m.
        val (provider, intervalMs, distanceM) = when (type) {
            // None returns true without touching the manager, so an existing registration stays as
            // it was.
            LocationRequestType.None -> return true
            LocationRequestType.HighAccuracy -> Triple(LocationManager.GPS_PROVIDER, 1000L, 0f)
            LocationRequestType.BalancedPower -> Triple(
                if (manager.allProviders.contains(LocationManager.NETWORK_PROVIDER)) LocationManager.NETWORK_PROVIDER
                else LocationManager.GPS_PROVIDER, 10000L, 5f
            )
        }
        return try {
            // removeUpdates clears every request made with this PendingIntent, so a move from GPS
            // to network leaves only the new provider registered.
            manager.removeUpdates(locationUpdatesPendingIntent)
            manager.requestLocationUpdates(provider, intervalMs, distanceM, locationUpdatesPendingIntent)
            true
        } catch (e: Exception) {
            Logger.logE("Failed to request location updates: ${e.message}")
            false
        }
    }

    override fun start() {
        super.start()
        requestLocationUpdates(LocationRequestType.HighAccuracy, SWITCH_TO_BALANCED_POWER_DELAY)
    }

    override fun stop() {
        super.stop()
        locationManager?.removeUpdates(locationUpdatesPendingIntent)
    }
}
