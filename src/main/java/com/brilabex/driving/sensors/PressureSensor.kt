/*
 * Turns barometer readings into an altitude relative to the first reading and sends each sample,
 * with a scaled pressure, to the native interface. start registers this object as the listener on
 * the native handler thread, and only while that thread runs, so onSensorChanged runs on that
 * thread. stop unregisters it. firstAltitude is not cleared by stop, so after a restart altitudes
 * stay relative to the very first reading.
 */
package com.brilabex.driving.sensors

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.jni.DrivingNative

class PressureSensor(context: Context, nativeInterface: DrivingNative): SensorBase(context, nativeInterface), SensorEventListener {

    /**
     * Comes only from the package feature flag, so pressureSensor may still be null; start and
     * stop check for that separately.
     */
    val isSupported: Boolean
    private val sensorManager: SensorManager?
    private val pressureSensor: Sensor?
    private var firstAltitude: Float? = null

    init {
        isSupported = context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER)

        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        pressureSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_PRESSURE)

        if (!isSupported) {
            Logger.logD("Pressure sensor is not supported")
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        //do nothing
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null) {
            return
        }
        setReferenceTime(event.timestamp)
        val pressure = event.values[0]
        // The raw value is pressure in hPa, and getAltitude converts it against standard sea-level
        // pressure.
        val altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure)
        // For example, 1013.25 is sent as 101.325.
        val pressureDaPa = (pressure * 0.1)
        val firstAltitudeLocal = firstAltitude
        val eventTimestamp = correctTime(event.timestamp)
        // The first event sends 0 and stores its altitude as the baseline. Later events send the
        // difference: a baseline of 120.0 m and a reading of 123.5 m give 3.5.
        if (null == firstAltitudeLocal) {
            //we want to start values from zero
            nativeInterface.inputAltitudeData(eventTimestamp, 0.0, pressureDaPa)
            firstAltitude = altitude
        } else {

            val relativeAltitude = altitude - firstAltitudeLocal
            nativeInterface.inputAltitudeData(eventTimestamp, relativeAltitude.toDouble(), pressureDaPa)
        }
    }

    override fun start() {
        if (isDisabled) {
            return
        }
        if (!isSupported) {
            return
        }

        val nativeHandlerThreadLocal = nativeInterface.nativeHandlerThread
        // The isRunning check and the registration run under the thread object's lock. When the
        // thread is not running, nothing is registered and nothing retries.
        synchronized(nativeHandlerThreadLocal) {
            if (nativeHandlerThreadLocal.isRunning) {
                val pressureSensorLocal = pressureSensor ?: return
                sensorManager?.registerListener(
                        this,
                        pressureSensorLocal,
                        SENSOR_DELAY_1_SEC,
                        nativeHandlerThreadLocal.handler)

            }
        }
    }

    override fun stop() {
        if (!isSupported) {
            return
        }
        if (null == pressureSensor) {
            return
        }
        sensorManager?.unregisterListener(this)
    }

    companion object {
        /**
         * Sampling period in microseconds for registerListener, which gives one reading per
         * second.
         */
        internal const val SENSOR_DELAY_1_SEC: Int = 1000000
    }
}
