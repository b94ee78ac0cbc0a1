/*
 * Connects the native driving engine to the Android sensor classes. One instance of each sensor is
 * built with the same DrivingNative, so that sensor data can reach native code while native calls
 * here start and stop the sensors. Most start and stop requests are posted to the main looper.
 * stop, startLocationSensor, pushLastKnownLocation and disableSensors run on the caller's thread
 * instead. serviceHandler passes platform service callbacks straight to the matching sensor.
 * Motion sensor streaming and activity recognition are switched in opposite directions.
 */
package com.brilabex.driving.jni

import android.content.Context
import android.location.Location
import android.os.Handler
import com.brilabex.driving.LibSettings
import com.brilabex.driving.LogSeverity
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.endingWithFileSeparator
import com.brilabex.driving.core.common.toDate
import com.brilabex.driving.core.report.TripReporter
import com.brilabex.driving.data.TripReport
import com.brilabex.driving.mobile_services.MotionActivityResult
import com.brilabex.driving.sensors.ActivityRecognitionSensor
import com.brilabex.driving.sensors.LocationSensor
import com.brilabex.driving.sensors.MagnetometerSensor
import com.brilabex.driving.sensors.MotionSensors
import com.brilabex.driving.sensors.PedometerSensor
import com.brilabex.driving.sensors.PressureSensor
import java.io.File

internal class PlatformInterface(
    val context: Context,
    nativeInterface: DrivingNative
) {
    /**
     * nativeInterface is not kept as a field. It is only handed to each sensor when that sensor is
     * built.
     */
    private val motionSensors: MotionSensors = MotionSensors(context, nativeInterface)
    private val pedometerSensor: PedometerSensor = PedometerSensor(context, nativeInterface)
    private val pressureSensor: PressureSensor = PressureSensor(context, nativeInterface)
    private val magnetometerSensor: MagnetometerSensor = MagnetometerSensor(context, nativeInterface)
    private val locationSensor: LocationSensor = LocationSensor.getLocationSensor(context, nativeInterface)
    private val activityRecognitionSensor: ActivityRecognitionSensor = ActivityRecognitionSensor(context, nativeInterface)

    /**
     * Blocks posted here run on the main thread in the order they were posted, so a start followed
     * by a stop keeps that order.
     */
    private val mainHandler = Handler(context.mainLooper)
    /**
     * These callbacks are not posted to mainHandler; each one reaches its sensor on whatever
     * thread delivers it.
     */
    val serviceHandler: ServiceHandler = object : ServiceHandler {
        override fun onActivityRecognition(motionActivityResult: MotionActivityResult) {
            activityRecognitionSensor.onActivityRecognition(motionActivityResult)
        }

        override fun onLocations(locations: List<Location>) {
            locationSensor.onNewLocations(locations)
        }

        override fun onActivityInVehicleDetected() {
            locationSensor.onActivityInVehicleDetected()
        }

        override fun onGeofenceExit(location: Location) {
            locationSensor.onGeofenceExit(location)
        }
    }
    /**
     * Built when the object is constructed, and the directory is created if it is missing. The
     * path ends with a separator so file names can be appended to it directly.
     */
    val writableStoragePath = File(FileManager.getUserDir(context), "native").apply { if (!exists()) mkdirs() }.path.endingWithFileSeparator()

    /**
     * With true, each sensor is flagged and then stopped. With false, the flags are cleared, but
     * only trip-detection location is restarted, and only if automatic trip detection is enabled
     * in LibSettings. Other sensors stay off until they are started again.
     */
    fun disableSensors(disable: Boolean) {
        locationSensor.disable(disable)
        motionSensors.disable(disable)
        pedometerSensor.disable(disable)
        activityRecognitionSensor.disable(disable)
        pressureSensor.disable(disable)
        magnetometerSensor.disable(disable)

        if (disable) {
            stop()
        } else if (LibSettings.get(context).automaticTripDetectionEnabled) {
            startTripDetectionSensors()
        }
    }

    fun isPedometerSupported(): Boolean {
        return pedometerSensor.isSupported
    }

    fun isAltitudeSupported(): Boolean {
        return pressureSensor.isSupported
    }

    fun isAccelerometerSupported(): Boolean {
        return motionSensors.isAccelerometerSupported
    }

    fun isGyroscopeSupported(): Boolean {
        return motionSensors.isGyroscopeSupported
    }

    /**
     * Unlike the other checks, this also needs the user not to have disabled activity recognition.
     */
    fun isMotionActivitySupported(): Boolean {
        return activityRecognitionSensor.isSupported && !activityRecognitionSensor.isDisabledByUser
    }

    fun isMagnetometerSupported(): Boolean {
        return magnetometerSensor.isSupported
    }

    fun startSendingMotionActivityData() {
        mainHandler.post { activityRecognitionSensor.start() }
    }

    fun stopSendingMotionActivityData() {
        mainHandler.post { activityRecognitionSensor.stop() }
    }

    /**
     * Automatic trip detection is switched on before start in the same posted block, so start
     * already sees the flag.
     */
    fun startTripDetectionSensors() {
        mainHandler.post {
            locationSensor.setAutomaticTripDetection(true)
            locationSensor.start()
        }
    }

    /**
     * A new TripReporter is built for every report.
     */
    fun sendReport(tripReport: TripReport) {
        TripReporter(context).addTrip(tripReport)
    }

    /**
     * Motion streaming and activity recognition are kept exclusive: starting motion data stops
     * recognition. stopSendingSensorData restarts recognition even if it was not running before.
     */
    fun startSendingSensorData() {
        mainHandler.post {
            motionSensors.start()
            activityRecognitionSensor.stop()
        }
    }

    fun stopSendingSensorData() {
        mainHandler.post {
            motionSensors.stop()
            activityRecognitionSensor.start()
        }
    }

    fun startSendingAltitudeData() {
        mainHandler.post {
            pressureSensor.start()
        }
    }

    fun stopSendingAltitudeData() {
        mainHandler.post {
            pressureSensor.stop()
        }
    }

    fun startSendingMagnetometerData() {
        mainHandler.post {
            magnetometerSensor.start()
        }
    }

    fun stopSendingMagnetometerData() {
        mainHandler.post {
            magnetometerSensor.stop()
        }
    }

    fun startSendingSteps() {
        mainHandler.post {
            pedometerSensor.start()
        }
    }

    fun stopSendingSteps() {
        mainHandler.post {
            pedometerSensor.stop()
        }
    }

    fun setLowPrecisionGps() {
        mainHandler.post {
            locationSensor.requestLocationUpdates(LocationSensor.LocationRequestType.BalancedPower)
        }
    }

    fun setHighPrecisionGps() {
        mainHandler.post {
            locationSensor.requestLocationUpdates(LocationSensor.LocationRequestType.HighAccuracy)
        }
    }

    /**
     * Runs at once on the caller's thread, not through mainHandler, so any start still queued on
     * the main looper runs after this stop.
     */
    fun stop() {
        locationSensor.stop()
        motionSensors.stop()
        pedometerSensor.stop()
        activityRecognitionSensor.stop()
        pressureSensor.stop()
        magnetometerSensor.stop()
    }

    /**
     * The native severity int is mapped through LogSeverity.fromInt, and the Double timestamp is
     * turned into a Date by toDate.
     */
    fun log(severity: Int, message: String, timestamp: Double) {
        Logger.log(LogSeverity.fromInt(severity), message, timestamp.toDate())
    }

    /**
     * Unlike startTripDetectionSensors, this is not posted and leaves the automatic trip detection
     * setting unchanged.
     */
    fun startLocationSensor() {
        locationSensor.start()
    }

    fun pushLastKnownLocation() {
        locationSensor.pushLastKnownLocation()
    }
}
