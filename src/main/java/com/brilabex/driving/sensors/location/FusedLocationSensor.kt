/*
 * Drives location updates and a geofence through the mobile services client, and keeps an in-app
 * copy of the geofence in BrilabexGeofencing. start either connects, and then onConnected calls
 * initialize, or calls initialize at once. initialize requests high-accuracy updates and places a
 * geofence at the last known position. Each valid fix in onNewLocations first checks the in-app
 * geofence for an exit, then may start or continue a search for an accurate spot for the next
 * geofence. Failed or unpermitted creations retry on the handler through one shared Runnable, and
 * stop cancels that Runnable.
 */
package com.brilabex.driving.sensors.location

import android.app.PendingIntent
import android.content.Context
import android.location.Location
import com.brilabex.driving.Configuration
import com.brilabex.driving.DrivingService
import com.brilabex.driving.ObservableConfiguration
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.PermissionsUtils
import com.brilabex.driving.core.common.isValid
import com.brilabex.driving.core.common.toLogString
import com.brilabex.driving.jni.DrivingNative
import com.brilabex.driving.mobile_services.ApiConnectionListener
import com.brilabex.driving.mobile_services.MobileServicesWrapper
import com.brilabex.driving.sensors.LocationSensor
import java.util.Date

internal class FusedLocationSensor(context: Context, nativeInterface: DrivingNative):
        LocationSensor(context, nativeInterface),
        ApiConnectionListener {
    private val mobileServices: MobileServicesWrapper = MobileServicesWrapper(context, this)

    /**
     * Uses one fixed intent, so removeGeofences clears whatever createGeofences registered with
     * it, and at most one geofence stays registered.
     */
    private val geofencePendingIntent: PendingIntent
            = DrivingService.getGeofencingPendingIntent(context)
    // Fetched at each use: stop() cancels it, and a cancelled one would deliver nothing after a
    // restart.
    private val locationUpdatesPendingIntent: PendingIntent
            get() = DrivingService.getLocationUpdatesPendingIntent(context)


    private var geofenceSearchStartTime: Long = 0
    private var bestCandidateForGeofence: Location? = null
    /**
     * Stays true from the first fix that is too inaccurate until a spot is chosen. While it is
     * set, in-app exit checks are skipped and every valid fix feeds the search.
     */
    private var searchingForGoodGpsForGeofence: Boolean = false
    private var currentGeofenceLocation: Location? = null //current geofence location
    /**
     * Set by either kind of exit, so the next valid fix starts a new search for a geofence spot.
     */
    private var geofenceWasTriggered = false
    private var disableGeofences: Boolean = ObservableConfiguration.value?.disableGeofences ?: false

    /**
     * Does nothing once stopped. Otherwise it rebuilds the geofence at the stored spot, or fetches
     * the last known position when no spot has been chosen yet.
     */
    private val retryCreateGfRunnable: () -> Unit = {
        if (started) {
            removeGeofences()
            val currentGeofenceLocationLocal = currentGeofenceLocation
            if (null != currentGeofenceLocationLocal) {
                createGeofenceIfNeeded(currentGeofenceLocationLocal, isRetry = true)
            } else {
                createGeofenceAtCurrentPosition()
            }
        }
    }

    // one shared instance, so that removeCallbacks can cancel what postDelayed scheduled
    private val retryCreateGfTask = Runnable { retryCreateGfRunnable.invoke() }

    private fun createGeofenceAtCurrentPosition() {
        // Without permission nothing is fetched, and the attempt repeats every 30 seconds until
        // stop cancels it.
        if (!PermissionsUtils.checkLocationPermission(context)) {
            retryCreateGeofence()
            return
        }
        // The fetched location goes through the normal checks, so an inaccurate one only starts
        // the search.
        mobileServices.getLastLocation {
            createGeofenceIfNeeded(it)
        }
    }

    private fun removeGeofences() {
        mobileServices.removeGeofences(geofencePendingIntent)
    }

    private fun retryCreateGeofence() {
        handler.postDelayed(retryCreateGfTask, RETRY_CREATE_GEOFENCE_DELAY)
    }

    private val brilabexGeofencing = BrilabexGeofencing(context)

    init {
        ObservableConfiguration.addObserver({_, o ->
            disableGeofences = (o as? Configuration)?.disableGeofences ?: false})
    }

    /**
     * For example, a 40 m fix is taken at once. A 150 m fix at t=0 starts a search as the
     * candidate, a 90 m fix at 20 s replaces it, and a 120 m fix at 55 s ends the search with the
     * 90 m fix chosen. The limits are strict, so a fix of exactly 70 m does not qualify.
     */
    private fun searchGoodPositionForGeofence(location: Location): Boolean {
        if (location.accuracy < MAX_ACCURACY_FOR_GOOD_GEOFENCE) {
            Logger.logD("BrilabexGeofence -> create ${location.toLogString()}", true)
            searchingForGoodGpsForGeofence = false
            currentGeofenceLocation = location
            return true
        }
        if (!searchingForGoodGpsForGeofence) {
            searchingForGoodGpsForGeofence = true
            geofenceSearchStartTime = Date().time
            bestCandidateForGeofence = location
        } else {
            val bestCandidateForGeofenceLocal = bestCandidateForGeofence
            if (bestCandidateForGeofenceLocal == null ||
                    location.accuracy < bestCandidateForGeofenceLocal.accuracy) {
                bestCandidateForGeofence = location
            }
            // Elapsed time is checked only when a fix arrives, so the spot is picked at the first
            // fix after 50 seconds, and that fix counts as a candidate too.
            if (Date().time - geofenceSearchStartTime > GOOD_GEOFENCE_SEARCH_TIME) {
                currentGeofenceLocation = bestCandidateForGeofence
                bestCandidateForGeofence = null
                searchingForGoodGpsForGeofence = false
                return true
            }
        }
        return false
    }

    private fun shouldCreateGeofence(location: Location): Boolean {
        if (!isAutomaticTripDetection || disableGeofences || !location.isValid) {
            return false
        }

        // Once a spot exists and no exit has been seen, no new geofence is made. The trigger flag
        // is cleared as soon as a new search begins.
        if (null == currentGeofenceLocation || searchingForGoodGpsForGeofence || geofenceWasTriggered) {
            geofenceWasTriggered = false
            return searchGoodPositionForGeofence(location)
        }
        return false
    }

    /**
     * A retry recreates the geofence at the chosen spot, which is already set, so it skips the
     * check.
     */
    fun createGeofenceIfNeeded(location: Location, isRetry: Boolean = false) {
        if (!isRetry && !shouldCreateGeofence(location)) {
            return
        }

        val currentGeofenceLocationLocal = currentGeofenceLocation

        if (null == currentGeofenceLocationLocal) {
            Logger.logE("Geofence location was not set!")
            return
        }

        removeGeofences()

        if (PermissionsUtils.checkLocationPermission(context)) {
            // Cancels any queued retry so it does not rebuild the geofence a second time.
            handler.removeCallbacks(retryCreateGfTask)
            Logger.logD("GEOFENCE -> create ${currentGeofenceLocationLocal.toLogString()}", true)
            mobileServices.createGeofences(currentGeofenceLocationLocal, geofencePendingIntent) { success ->
                if (!success) {
                    retryCreateGeofence()
                }
            }
            // The in-app copy is set at once, without waiting for the service to confirm.
            brilabexGeofencing.setGeofence(currentGeofenceLocationLocal)

        } else {
            retryCreateGeofence()
        }
    }

    override fun requestLocationUpdatesImpl(type: LocationRequestType): Boolean {
        // When disconnected, it starts a reconnect, schedules a retry of the same request and
        // reports false.
        if (!mobileServices.isConnected()) {
            Logger.logD("Not connected to Mobile services. Trying to reconnect.")
            mobileServices.connect()
            retryRequestLocationUpdates(type)
            return false
        }

        // None requests nothing and still counts as success. Any other type clears the pending
        // request before it is sent.
        if (type != LocationRequestType.None) {
            pendingLocationUpdate = LocationRequestType.None
            mobileServices.requestLocationUpdates(type, locationUpdatesPendingIntent)
        }
        return true
    }

    fun initialize() {
        // A request left pending from a disconnected period takes precedence and uses
        // locationRequestTimeout instead of the switch-to-balanced delay.
        var pendingRequestType: LocationRequestType = LocationRequestType.HighAccuracy
        var delay = SWITCH_TO_BALANCED_POWER_DELAY
        if (pendingLocationUpdate != LocationRequestType.None) {
            pendingRequestType = pendingLocationUpdate
            delay = locationRequestTimeout
        }
        requestLocationUpdates(pendingRequestType, delay)
        createGeofenceAtCurrentPosition()
    }

    override fun start() {
        super.start()
        if (!mobileServices.isConnected()) {
            mobileServices.connect()
        } else {
            initialize()
        }
    }

    override fun stop() {
        super.stop()
        handler.removeCallbacks(retryCreateGfTask)
        removeGeofences()
        mobileServices.removeLocationUpdates(locationUpdatesPendingIntent)
        locationUpdatesPendingIntent.cancel()
        if (mobileServices.isConnected()) {
            mobileServices.disconnect()
        }
    }

    override fun onConnected() {
        //after when client is connected start everything what was blocked
        initialize()
    }

    override fun onNewLocations(locations: List<Location>) {
        super.onNewLocations(locations)
        for (location in locations) {
            if (!location.isValid)
                continue
            // An in-app exit raises accuracy and sets the trigger flag, so the
            // createGeofenceIfNeeded call below starts a new search with this same fix.
            if (!searchingForGoodGpsForGeofence && brilabexGeofencing.checkGeofenceExit(location)) {
                Logger.logD("BrilabexGeofence -> exit event: ${location.toLogString()}", true)
                requestLocationUpdates(LocationRequestType.HighAccuracy, SWITCH_TO_BALANCED_POWER_DELAY)
                geofenceWasTriggered = true
            }

            createGeofenceIfNeeded(location)
        }
    }

    /**
     * Exit reported by the platform geofence. No geofence is rebuilt here; the next valid fix in
     * onNewLocations does that.
     */
    override fun onGeofenceExit(location: Location) {
        requestLocationUpdates(LocationRequestType.HighAccuracy, SWITCH_TO_BALANCED_POWER_DELAY)
        geofenceWasTriggered = true
        Logger.logD("GEOFENCE -> exit event: ${location.toLogString()}", true)
    }

    companion object {
        /**
         * Milliseconds, compared with differences of Date().time, so 50 seconds.
         */
        internal const val GOOD_GEOFENCE_SEARCH_TIME: Int = 1000 * 50
        internal const val NEW_GEOFENCE_DISPLACEMENT: Float = 200f
        internal const val MAX_ACCURACY_FOR_GOOD_GEOFENCE: Float = 70f//m
        internal const val GEOFENCE_REQUEST_ID = "DriverBehaviour.Geofence"
        internal const val GEOFENCE_RADIUS = 100.0//m
        /**
         * Milliseconds, so 30 seconds between geofence creation attempts.
         */
        internal const val RETRY_CREATE_GEOFENCE_DELAY: Long = 1000 * 30
    }
}
