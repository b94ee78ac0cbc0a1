/*
 * Starts and stops activity recognition and passes its results to the engine. start registers two
 * PendingIntents of DrivingService: one for vehicle transitions and one for confidences every 10
 * s. Results come back through the service and reach onActivityRecognition.
 */
package com.brilabex.driving.sensors

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.brilabex.driving.DrivingService
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.jni.DrivingNative
import com.brilabex.driving.mobile_services.MobileServicesWrapper
import com.brilabex.driving.mobile_services.MotionActivityResult

/**
 * Activity recognition of mobile services: entering a vehicle, and every 10 s the confidences,
 * which reach the engine as fractions of 1.
 */
internal class ActivityRecognitionSensor(context: Context, nativeInterface: DrivingNative) : SensorBase(context, nativeInterface) {
    /**
     * Prevents registering twice and prevents stopping updates that were never started.
     */
    private var started = false

    /**
     * Checked only once, when the sensor is created.
     */
    val isSupported: Boolean = Utils.INSTANCE.isMobileServicesAvailable(context)

    /**
     * From Android 10 on, the user can refuse the permission.
     */
    val isDisabledByUser: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACTIVITY_RECOGNITION) != PackageManager.PERMISSION_GRANTED

    override fun start() {
        // Any of these conditions leaves the sensor unstarted, so a later start can try again, for
        // example after the user grants the permission.
        if (started || isDisabled || !isSupported || isDisabledByUser) return
        MobileServicesWrapper.startVehicleActivityRecognition(
            context,
            DrivingService.getActivityTransitionPendingIntent(context),
            DrivingService.getActivityRecognitionPendingIntent(context),
            DETECTION_INTERVAL_MS
        )
        started = true
    }

    override fun stop() {
        if (!started) return
        MobileServicesWrapper.stopActivityRecognition(
            context,
            DrivingService.getActivityTransitionPendingIntent(context),
            DrivingService.getActivityRecognitionPendingIntent(context)
        )
        started = false
    }

    fun onActivityRecognition(result: MotionActivityResult) {
        // Confidences arrive as percentages and are scaled to fractions: a vehicle confidence of
        // 75 reaches the engine as 0.75.
        nativeInterface.inputMotionActivityData(
            result.timeInSec,
            result.still / 100.0,
            result.walking / 100.0,
            result.running / 100.0,
            result.vehicle / 100.0,
            result.bicycle / 100.0
        )
    }

    private companion object {
        const val DETECTION_INTERVAL_MS = 10_000L
    }
}
