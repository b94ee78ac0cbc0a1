/*
 * Base class of the location sensors. Subclasses send the actual requests to a location provider,
 * while this class decides which request to send when and passes fixes on to the engine. All
 * timing runs through one main-looper Handler. A pending switch to balanced power and a pending
 * retry are each posted at most once, are cancelled and posted again as requests change, and are
 * both removed on stop. Fixes, whether delivered by a provider or taken from the last known
 * location, reach the engine through onNewLocations.
 */
package com.brilabex.driving.sensors

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.PermissionsUtils
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.common.isValid
import com.brilabex.driving.jni.DrivingNative
import com.brilabex.driving.sensors.location.FusedLocationSensor

/**
 * Feeds GPS fixes to the engine. While trips are detected automatically, high accuracy is asked
 * for only for a while (after a geofence exit or an in-vehicle activity) and then balanced power
 * again, unless a trip has started by then.
 */
abstract class LocationSensor(context: Context, nativeInterface: DrivingNative) : SensorBase(context, nativeInterface) {

    enum class LocationRequestType { None, HighAccuracy, BalancedPower }

    /**
     * Both scheduled tasks check this flag, so a task still queued after stop does nothing.
     */
    protected var started = false

    /**
     * The handler uses the main looper, so both scheduled tasks run on the main thread.
     */
    protected val handler = Handler(Looper.getMainLooper())

    private var automaticTripDetection = false

    protected val isAutomaticTripDetection: Boolean
        get() = automaticTripDetection

    /**
     * A request that could not be sent yet; it is sent again after RETRY_DELAY.
     */
    protected var pendingLocationUpdate = LocationRequestType.None

    /**
     * How long the last high-accuracy request was to last.
     */
    protected var locationRequestTimeout = SWITCH_TO_BALANCED_POWER_DELAY
        private set

    private val switchToBalancedPower = Runnable {
        // Once a trip has started, high accuracy is kept instead of being switched off.
        if (started && !nativeInterface.isTripStarted) {
            requestLocationUpdatesImpl(LocationRequestType.BalancedPower)
        }
    }

    private val retryTask = Runnable {
        // Sends the held request again, with the timeout of the last timed request.
        if (started && pendingLocationUpdate != LocationRequestType.None) {
            requestLocationUpdates(pendingLocationUpdate, locationRequestTimeout)
        }
    }

    /**
     * Returns whether the request was sent. Only a successful high-accuracy request schedules the
     * switch to balanced power.
     */
    protected abstract fun requestLocationUpdatesImpl(type: LocationRequestType): Boolean

    fun setAutomaticTripDetection(enabled: Boolean) {
        automaticTripDetection = enabled
    }

    /**
     * Asks for type now and, in automatic detection, for balanced power after delayMs.
     */
    fun requestLocationUpdates(type: LocationRequestType, delayMs: Long) {
        // Removing the old switch first means the newest request decides when it happens. For
        // example, an in-vehicle detection two minutes after a geofence exit restarts the
        // five-minute window.
        handler.removeCallbacks(switchToBalancedPower)
        locationRequestTimeout = delayMs
        // The switch is scheduled only when the request went out, detection is automatic and high
        // accuracy was asked for. A balanced-power request, or any request while detection is not
        // automatic, schedules nothing.
        if (requestLocationUpdatesImpl(type) && isAutomaticTripDetection && type == LocationRequestType.HighAccuracy) {
            handler.postDelayed(switchToBalancedPower, delayMs)
        }
    }

    fun requestLocationUpdates(type: LocationRequestType) {
        // Also cancels a pending switch, so high accuracy requested this way stays on until
        // another request changes it.
        handler.removeCallbacks(switchToBalancedPower)
        requestLocationUpdatesImpl(type)
    }

    protected fun retryRequestLocationUpdates(type: LocationRequestType) {
        pendingLocationUpdate = type
        // Only one retry waits at a time. A newer failed request replaces the type and restarts
        // the 5 s delay.
        handler.removeCallbacks(retryTask)
        handler.postDelayed(retryTask, RETRY_DELAY)
    }

    override fun start() {
        started = true
    }

    override fun stop() {
        started = false
        // Clearing the pending type and both tasks ensures nothing more is requested after stop.
        pendingLocationUpdate = LocationRequestType.None
        handler.removeCallbacks(switchToBalancedPower)
        handler.removeCallbacks(retryTask)
    }

    open fun onNewLocations(locations: List<Location>) {
        for (location in locations) {
            // Fixes that fail isValid are dropped and never reach the engine.
            if (!location.isValid) continue
            // Time is sent in seconds with the fraction kept, so 1,500 ms becomes 1.5. A missing
            // accuracy, vertical accuracy, speed or bearing is sent as -1.0.
            nativeInterface.inputGPSData(
                location.time / 1000.0,
                location.latitude,
                location.longitude,
                location.altitude,
                if (location.hasAccuracy()) location.accuracy.toDouble() else -1.0,
                if (location.hasVerticalAccuracy()) location.verticalAccuracyMeters.toDouble() else -1.0,
                if (location.hasSpeed()) location.speed.toDouble() else -1.0,
                if (location.hasBearing()) location.bearing.toDouble() else -1.0
            )
        }
    }

    open fun onGeofenceExit(location: Location) {
        // Asks for five minutes of high accuracy, then balanced power unless a trip has started by
        // then.
        requestLocationUpdates(LocationRequestType.HighAccuracy, SWITCH_TO_BALANCED_POWER_DELAY)
    }

    fun onActivityInVehicleDetected() {
        requestLocationUpdates(LocationRequestType.HighAccuracy, SWITCH_TO_BALANCED_POWER_DELAY)
    }

    /**
     * Gives the engine the newest fix the device already has, from any provider.
     */
    fun pushLastKnownLocation() {
        // Without location permission, nothing is pushed.
        if (!PermissionsUtils.checkLocationPermission(context)) return
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return
        try {
            // Only enabled providers are asked. Providers without a cached fix are skipped, and
            // the fix with the latest time wins. If no provider has a fix, nothing is sent.
            manager.getProviders(true)
                .mapNotNull { manager.getLastKnownLocation(it) }
                .maxByOrNull { it.time }
                ?.let { onNewLocations(listOf(it)) }
        } catch (e: SecurityException) {
            // The permission can be revoked between the check and the call. In that case the
            // failure is logged and nothing is sent.
            Logger.logE("Failed to get last known location: ${e.message}")
        }
    }

    companion object {
        /**
         * 300,000 ms, which is five minutes.
         */
        const val SWITCH_TO_BALANCED_POWER_DELAY: Long = 5 * 60 * 1000L
        /**
         * 5,000 ms between a failed request and its retry.
         */
        private const val RETRY_DELAY: Long = 5 * 1000L

        /**
         * The fused location of mobile services where they are available, else the platform's
         * LocationManager.
         */
        fun getLocationSensor(context: Context, nativeInterface: DrivingNative): LocationSensor =
            if (Utils.INSTANCE.isMobileServicesAvailable(context)) {
                FusedLocationSensor(context, nativeInterface)
            } else {
                PlatformLocationSensor(context, nativeInterface)
            }
    }
}
