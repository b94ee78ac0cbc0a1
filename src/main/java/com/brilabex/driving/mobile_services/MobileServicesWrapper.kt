/*
 * Wraps Google Play services location APIs: it builds two reusable location requests, checks
 * device location settings against them, starts and stops fused location updates, sets up rings of
 * exit geofences around a location, and starts or stops vehicle activity recognition. Fused
 * updates, geofence exits and activity changes go to PendingIntents supplied by the caller. The
 * companion's static parsers turn those delivered Intents back into locations, flags and
 * MotionActivityResult values. The GoogleApiClient only reports connection state to
 * connectionListener; the other methods use the fused and geofencing clients created in init
 * directly.
 */
package com.brilabex.driving.mobile_services

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.os.Bundle
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.ActivityRecognition
import com.google.android.gms.location.ActivityRecognitionResult
import com.google.android.gms.location.ActivityTransition
import com.google.android.gms.location.ActivityTransitionRequest
import com.google.android.gms.location.ActivityTransitionResult
import com.google.android.gms.location.DetectedActivity
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.Geofence
import com.google.android.gms.location.GeofencingClient
import com.google.android.gms.location.GeofencingEvent
import com.google.android.gms.location.GeofencingRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.tasks.Task
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.millisToSec
import com.brilabex.driving.sensors.LocationSensor

internal class MobileServicesWrapper(context: Context,
                                     val connectionListener: ApiConnectionListener) {

    private var googleApiClient: GoogleApiClient
    private val googleApiListener = GoogleApiListener()
    private val fusedLocationClient: FusedLocationProviderClient
    private val geofencingClient: GeofencingClient
    /**
     * Used for HighAccuracy: asks for a fix about every 1000 ms, with no fastest interval or
     * displacement limit set here.
     */
    private val locationRequestHighAccuracy = LocationRequest().apply {
        interval = LOCATION_INTERVAL_HIGH_ACCURACY
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
    }
    /**
     * Used for BalancedPower: nominal 10 s interval, but fixes may arrive as often as every 2 s,
     * and only after the device has moved at least 5 m.
     */
    private val locationRequestBalancedPower = LocationRequest().apply {
        interval = LOCATION_INTERVAL_BALANCED_POWER
        fastestInterval = LOCATION_INTERVAL_BALANCED_POWER_MIN
        priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        smallestDisplacement = BALANCED_POWER_MIN_DISPLACEMENT
    }

    init {
        googleApiClient = GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(googleApiListener)
                .addOnConnectionFailedListener(googleApiListener)
                .build()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
        geofencingClient = LocationServices.getGeofencingClient(context)
    }

    fun checkLocationSettings(activity: Activity, resultCallback: (Boolean) -> Unit) {
        val builder = LocationSettingsRequest.Builder()

        // Both requests are checked together, so success means the settings satisfy the
        // high-accuracy request as well as the balanced one.
        listOf(locationRequestHighAccuracy, locationRequestBalancedPower).forEach { builder.addLocationRequest(it) }

        val request = builder.setAlwaysShow(true).build()

        val settingsClient = LocationServices.getSettingsClient(activity)
        settingsClient.checkLocationSettings(request)
                .addOnSuccessListener { resultCallback(true) }
                .addOnFailureListener { e ->
                    (e as? ResolvableApiException)?.startResolutionForResult(activity,
                            REQUEST_CHECK_LOCATION_SETTINGS)
                    // The callback gets false even when a resolution dialog was started. The
                    // user's choice only reaches the activity's onActivityResult under
                    // REQUEST_CHECK_LOCATION_SETTINGS, so a later success is seen only by handling
                    // that result or calling this again.
                    resultCallback(false)
                }
    }

    /**
     * Only drives the callbacks on connectionListener; no other method here waits for or checks
     * this connection.
     */
    fun connect() {
        googleApiClient.connect()
    }

    fun disconnect() {
        googleApiClient.disconnect()
    }

    fun isConnected(): Boolean {
        return googleApiClient.isConnected
    }

    fun requestLocationUpdates(
        type: LocationSensor.LocationRequestType,
        pendingIntent: PendingIntent
    ) {
        val locationRequest =
            when (type) {
                // None returns before the removal below, so any updates already running on this
                // pending intent keep running; only removeLocationUpdates stops them.
                LocationSensor.LocationRequestType.None -> return
                LocationSensor.LocationRequestType.HighAccuracy -> locationRequestHighAccuracy
                LocationSensor.LocationRequestType.BalancedPower -> locationRequestBalancedPower
            }

        // Drop any running request on this pending intent before starting the new one.
        fusedLocationClient.removeLocationUpdates(pendingIntent)
        fusedLocationClient.requestLocationUpdates(locationRequest, pendingIntent)
    }

    /**
     * Returns the Task so callers can observe when the removal completes or fails.
     */
    fun removeLocationUpdates(pendingIntent: PendingIntent): Task<Void> {
        return fusedLocationClient.removeLocationUpdates(pendingIntent)
    }

    @SuppressLint("MissingPermission")
    fun getLastLocation(resultCallback: (Location) -> Unit) {
        fusedLocationClient.lastLocation
                .addOnCompleteListener { task ->
                    try {
                        // The callback runs only when a last location exists. A null result is
                        // skipped silently, and a failed task makes task.result throw, which is
                        // caught and logged, so the caller hears nothing in either case.
                        task.result?.let { resultCallback(it) }
                    } catch (e: Exception) {
                        Logger.logE("Failed to get last location: ${e.message}")
                    }
                }
    }

    @SuppressLint("MissingPermission")
    fun createGeofences(location: Location, pendingIntent: PendingIntent, resultCallback: (Boolean) -> Unit) {
        // With EXIT as the initial trigger, a ring the device is already outside of fires at once;
        // every ring is centred on location, so none fires at once while the device is still at
        // that point.
        val builder = GeofencingRequest.Builder().setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_EXIT)

        // i becomes the request id suffix, giving ids DriverBehaviour.Geofence.0 to .7 across both
        // loops; adding geofences whose ids already exist replaces those geofences.
        var i = 0

        // Inner rings grow by 50 m, outer rings by 1 km.
        for (ring in 0 until 5) {
            // For ring = 0..4 the radii are 100, 150, 200, 250 and 300 m.
            builder.addGeofence(createSingleGeofence(location, GEOFENCE_START_RADIUS_METERS + ring * GEOFENCE_STEP_METERS, i))
            i++
        }

        // The inner count is fixed at 5, so NUMBER_OF_GEOFENCES only changes the outer rings:
        // raising it to 10 would add rings of 8500 and 9500 m.
        for (ring in 5 until NUMBER_OF_GEOFENCES) {
            // For ring = 5..7 the radii are 5500, 6500 and 7500 m, so there is no ring between 300 m
            // and 5.5 km.
            builder.addGeofence(createSingleGeofence(location, 500.0f + ring * 1000.0f, i))
            i++
        }

        val request = builder.build()

        // If addGeofences returns null, no listener is attached and resultCallback is never
        // called.
        geofencingClient.addGeofences(request, pendingIntent)?.let {
            it.addOnSuccessListener {
                resultCallback(true)
            }

            it.addOnFailureListener { e ->
                (e.message ?: "<empty>").let {
                    Logger.logD("GEOFENCE -> adding failed! Error: $it")
                }
                resultCallback(false)
            }
        }
    }

    /**
     * Failures are only logged; the caller gets no result.
     */
    fun removeGeofences(pendingIntent: PendingIntent) {
        geofencingClient.removeGeofences(pendingIntent)?.addOnFailureListener {
            (it.message ?: "<empty>").let {
                Logger.logD("Removing geofence failed! Reason: $it")
            }

        }
    }

    /**
     * Every fence is a circle around the same point that never expires and reports only exits;
     * radius is in metres.
     */
    private fun createSingleGeofence(location: Location, radius: Float, index: Int): Geofence {
         return Geofence.Builder()
                 .setRequestId("DriverBehaviour.Geofence.$index")
                 .setCircularRegion(location.latitude, location.longitude, radius)
                 .setExpirationDuration(Geofence.NEVER_EXPIRE)
                 .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT)
                 .build()
    }

    /**
     * Forwards each connection state change to connectionListener, then logs it.
     */
    inner class GoogleApiListener : GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
        override fun onConnected(connectionHint: Bundle?) {
            connectionListener.onConnected()
            Logger.logD("Google API connected")
        }

        override fun onConnectionFailed(result: ConnectionResult) {
            connectionListener.onConnectionFailed()
            Logger.logW("Google API connection failed")
        }

        override fun onConnectionSuspended(cause: Int) {
            connectionListener.onConnectionSuspended()
            Logger.logD("Google API suspended")
        }
    }

    companion object {
        private const val LOCATION_INTERVAL_HIGH_ACCURACY = 1000L
        private const val LOCATION_INTERVAL_BALANCED_POWER_MIN = 2000L
        private const val LOCATION_INTERVAL_BALANCED_POWER = 10000L
        private const val BALANCED_POWER_MIN_DISPLACEMENT = 5F
        private const val NUMBER_OF_GEOFENCES = 8
        private const val GEOFENCE_START_RADIUS_METERS = 100.0f
        private const val GEOFENCE_STEP_METERS = 50.0f
        /**
         * Request code the activity receives in onActivityResult after the resolution dialog
         * started by checkLocationSettings.
         */
        private const val REQUEST_CHECK_LOCATION_SETTINGS = 1097

        /**
         * Needs no connect() because it uses its own ActivityRecognition client. The transition
         * intent receives only IN_VEHICLE enter events, read by isActivityInVehicleEnteredResult.
         * The recognition intent receives confidence snapshots about every
         * detectionIntervalMillis, read by getMotionActivityResult.
         */
        fun startVehicleActivityRecognition(context: Context,
                                            transitionPendingIntent: PendingIntent,
                                            recognitionPendingIntent: PendingIntent,
                                            detectionIntervalMillis: Long) {

            val transition = ActivityTransition.Builder()
                    .setActivityType(DetectedActivity.IN_VEHICLE)
                    .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                    .build()

            val request = ActivityTransitionRequest(listOf(transition))
            val client = ActivityRecognition.getClient(context)

            client.requestActivityTransitionUpdates(request, transitionPendingIntent)
            client.requestActivityUpdates(detectionIntervalMillis, recognitionPendingIntent)
        }

        fun stopActivityRecognition(context: Context,
                                    transitionPendingIntent: PendingIntent,
                                    recognitionPendingIntent: PendingIntent) {

            val client = ActivityRecognition.getClient(context)

            // Each registration is removed before its intent is cancelled. A cancelled
            // PendingIntent can no longer be used, so starting again needs newly created intents.
            client.removeActivityTransitionUpdates(transitionPendingIntent)
            transitionPendingIntent.cancel()

            client.removeActivityUpdates(recognitionPendingIntent)
            recognitionPendingIntent.cancel()
        }

        fun hasRequiredPermissions(context: Context) = true

        /**
         * Any code other than SUCCESS counts as unavailable, including codes the user could
         * resolve by updating Play services.
         */
        fun isAvailable(context: Context): Boolean {
            val code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context)
            return code == ConnectionResult.SUCCESS
        }

        fun getGeofenceExitLocation(intent: Intent): Location? {
            // Only an error-free exit yields a location; enter or dwell events and errors all give
            // null, and only errors are logged.
            val event = GeofencingEvent.fromIntent(intent) ?: return null

            if (!event.hasError() && event.geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                return event.triggeringLocation
            }

            if (event.hasError()) {
                Logger.logW("GEOFENCE -> error: ${event.errorCode}")
            }

            return null
        }

        fun isActivityInVehicleEnteredResult(intent: Intent): Boolean {
            if (ActivityTransitionResult.hasResult(intent)) {
                ActivityTransitionResult.extractResult(intent)?.let {
                    // Only the last transition event counts: for events [IN_VEHICLE enter, STILL
                    // enter] this returns false, even though a vehicle entry was delivered.
                    it.transitionEvents
                            .lastOrNull()
                            ?.let {
                                if (it.activityType == DetectedActivity.IN_VEHICLE &&
                                        it.transitionType == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                                    return true
                                }
                            }
                }
            }

            return false
        }

        fun getMotionActivityResult(intent: Intent): MotionActivityResult? {
            if (ActivityRecognitionResult.hasResult(intent)) {
                ActivityRecognitionResult.extractResult(intent)?.let {
                    // Each value is the confidence for that type, from 0 to 100, and 0 when the
                    // type is absent from the result.
                    val vehicle = it.getActivityConfidence(DetectedActivity.IN_VEHICLE)
                    val bicycle = it.getActivityConfidence(DetectedActivity.ON_BICYCLE)
                    val onFoot = it.getActivityConfidence(DetectedActivity.ON_FOOT)
                    val running = it.getActivityConfidence(DetectedActivity.RUNNING)
                    val still = it.getActivityConfidence(DetectedActivity.STILL)
                    val tilting = it.getActivityConfidence(DetectedActivity.TILTING)
                    val walking = it.getActivityConfidence(DetectedActivity.WALKING)
                    val unknown = it.getActivityConfidence(DetectedActivity.UNKNOWN)
                    // The result time is in milliseconds; millisToSec converts it to match
                    // timeInSec.
                    return MotionActivityResult(it.time.millisToSec(), vehicle, bicycle, onFoot, running, still,
                            tilting, walking, unknown)
                }
            }

            return null
        }

        fun getLocations(intent: Intent): List<Location>? {
            // Null covers three cases the caller cannot tell apart: no location result in the
            // intent, a result without locations (logged), and any exception while reading it (not
            // logged).
            return try {
                if (LocationResult.hasResult(intent)) {
                    val locations = LocationResult.extractResult(intent)?.locations

                    if (locations == null) {
                        Logger.logE("Failed to extract locations from intent.")
                    }

                    locations
                } else {
                    null
                }
            } catch (e: Exception) {
                null
            }

        }

        const val PACKAGE_NAME = "com.google.android.gms"
    }
}
