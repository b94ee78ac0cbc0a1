/*
 * Callback interface through which DrivingService passes activity results, batches of locations,
 * in-vehicle detections and geofence exits on to the sensors.
 */
package com.brilabex.driving.jni

import android.location.Location
import com.brilabex.driving.mobile_services.MotionActivityResult

/**
 * What DrivingService hands on from its intents to the sensors.
 */
internal interface ServiceHandler {
    fun onActivityRecognition(motionActivityResult: MotionActivityResult)
    fun onLocations(locations: List<Location>)
    fun onActivityInVehicleDetected()
    fun onGeofenceExit(location: Location)
}
