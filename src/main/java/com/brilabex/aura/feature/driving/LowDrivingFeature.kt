/*
 * Wraps the Driving SDK singleton for the app. init converts a DrivingConfig through the
 * LowDrivingFeatureKt helpers into an Initializer, then posts the initialization to the handler.
 * On success it enables trip detection and registers this object as the event listener. Trip,
 * config and teardown calls check Driving.isInitialized, so they do nothing until the posted
 * initialization has succeeded. Trip events come back through onEventStarted and are handed to
 * BrilabexMain on the handler thread.
 */
package com.brilabex.aura.feature.driving

import android.content.Context
import android.os.Handler
import android.util.Log
import com.brilabex.aura.BrilabexMain
import com.brilabex.aura.clazz.DrivingConfig
import com.brilabex.driving.Driving
import com.brilabex.driving.data.TripEvent
import com.brilabex.driving.licensing.BrilabexLicense

/**
 * The constructor is private, so instances come from createInstance.
 */
class LowDrivingFeature private constructor(private val context: Context, private val handler: Handler) : Driving.EventListener {
    // Returns a bit mask of missing sensors: 1 = accelerometer, 2 = gyroscope
    private fun processCompatibilityResult(result: Driving.CompatibilityResult): Int {
        var missingSensors = 0
        if (!result.isCompatible) {
            // The "Reason" detail lines below appear only for missing sensors.
            Log.e(TAG, "Driving feature is not compatible with this device. Reason: ")
        }
        if (result.isAccelerometerMissing) {
            Log.e(TAG, "- accelerometer is missing")
            missingSensors += 1
        }
        if (result.isGyroscopeMissing) {
            Log.e(TAG, "- gyroscope is missing")
            missingSensors += 2
        }

        // Both sensors missing gives 1 + 2 = 3.
        return missingSensors
    }

    private fun checkMinSdkVersion(): Boolean {
        // Returns true unconditionally, so the early returns in checkCompatibility and init are
        // not taken.
        return true
    }

    fun checkCompatibility(): Boolean {
        if (!checkMinSdkVersion()) {
            return false
        }

        val compatibilityResult = Driving.checkCompatibility(context)
        // Called for its log output; the returned mask is discarded and only isCompatible decides
        // the result.
        processCompatibilityResult(compatibilityResult)
        return compatibilityResult.isCompatible
    }

    fun deinit() {
        if (Driving.isInitialized()) {
            // Trip detection is turned off through the instance before the SDK is deinitialized.
            Driving.getInstance().disableTripDetection()
            Driving.deinitialize()
        }
    }

    fun endTrip() {
        if (Driving.isInitialized()) {
            Driving.getInstance().endTrip()
        }
    }

    fun init(drivingConfig: DrivingConfig, userId: String, clientId: String, license: String) {
        if (!checkMinSdkVersion()) {
            return
        }

        // The Initializer gets the application context, while the notification provider keeps the
        // context passed in.
        val appContext = context.applicationContext
        val key = BrilabexLicense.KeyString(license)
        val userType = getUserType(drivingConfig)
        val vehicle = toVehicleSettings(drivingConfig)
        val configuration = toConfiguration(drivingConfig)
        val countryIso = drivingConfig.countryIso
        val notificationProvider = DrivingNotificationProvider(context)
        val initializer = Driving.Initializer(appContext, clientId, userId, key, userType, notificationProvider, configuration, vehicle, countryIso)

        // Initialization runs later, on the handler's thread, so init returns before it finishes
        // and any isInitialized-guarded call made right afterwards may do nothing.
        handler.post{
            val initStatus = Driving.initialize(initializer)

            when {
                initStatus is Driving.InitState.Initialized -> {
                    val driving = Driving.getInstance()
                    driving.enableTripDetection()
                    driving.addEventListener(this)
                    return@post
                }
                initStatus == Driving.InitState.Uninitialized -> throw NotImplementedError()
                else -> {
                    // Builds a readable failure reason; an invalid license also reports the SDK's
                    // error value.
                    val result = if (initStatus is Driving.InitState.IncompatibleHardware)
                        "Hardware not compatible"
                    else if (initStatus is Driving.InitState.InvalidLicense) "Invalid license (${initStatus.error})"
                    else "Other error ($initStatus)"

                    Log.d(TAG, "Driving initialization failed: $result")
                }
            }
        }
    }

    fun requestStatistics() {
    }

    fun startTrip() {
        if (Driving.isInitialized()) {
            Driving.getInstance().startTrip()
        }
    }

    /**
     * Events are posted to the handler, mapped through toInt and dropped if BrilabexMain does not
     * exist.
     */
    override fun onEventStarted(event: TripEvent) {
        handler.post {
            if (BrilabexMain.exists()) {
                BrilabexMain.getInstance().OnDrivingEventStarted(toInt(event.eventType))
            }
        }
    }

    fun updateConfig(config: DrivingConfig) {
        // Before initialization succeeds, a new config is ignored here and only reaches the SDK
        // through init.
        if (Driving.isInitialized()) {
            Driving.getInstance().apply {
                setConfiguration(toConfiguration(config))
                setVehicleSettings(toVehicleSettings(config))
            }
        }
    }

    companion object {
        const val TAG = "LowDrivingFeature"

        /**
         * JvmStatic lets Java call LowDrivingFeature.createInstance without going through
         * Companion.
         */
        @JvmStatic
        fun createInstance(context: Context, handler: Handler): LowDrivingFeature {
            return LowDrivingFeature(context, handler)
        }
    }
}
