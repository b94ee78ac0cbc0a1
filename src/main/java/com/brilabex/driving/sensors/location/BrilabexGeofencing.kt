/*
 * Keeps one centre, reports the first later fix that lies beyond the radius, and then forgets the
 * centre.
 */
package com.brilabex.driving.sensors.location

import android.content.Context
import android.location.Location

/**
 * A geofence of its own, checked on the fixes that arrive anyway: the first fix farther than
 * GEOFENCE_RADIUS from the centre is its exit, which is reported once.
 */
internal class BrilabexGeofencing(@Suppress("UNUSED_PARAMETER") context: Context) {
    private var center: Location? = null

    fun setGeofence(location: Location) {
        center = location
    }

    fun checkGeofenceExit(location: Location): Boolean {
        val current = center ?: return false
        // distanceTo gives metres, so a fix exactly at GEOFENCE_RADIUS still counts as inside.
        if (location.distanceTo(current) <= FusedLocationSensor.GEOFENCE_RADIUS) return false
        // Clearing the centre makes every later check false until setGeofence is called again.
        center = null
        return true
    }
}
