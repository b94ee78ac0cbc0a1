/*
 * Feeds motion, step and magnetic readings from SensorManager to the native engine. Each class
 * looks up its sensor once, at construction, and registers itself as listener on the engine's
 * handler thread through the shared register extension. In onSensorChanged it first passes the
 * event timestamp to setReferenceTime, then sends correctTime of that timestamp with the values to
 * the matching nativeInterface input. stop unregisters the listener from all its sensors at once.
 */
package com.brilabex.driving.sensors

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.jni.DrivingNative

/**
 * Registers listener for sensor with callbacks on the engine's thread, as PressureSensor does;
 * nothing is registered once that thread has quit.
 */
private fun SensorBase.register(sensorManager: SensorManager?, listener: SensorEventListener, sensor: Sensor?, periodUs: Int) {
    // A disabled sensor, a missing manager or a missing sensor registers nothing, so start then
    // has no effect.
    if (isDisabled || sensorManager == null || sensor == null) return
    val thread = nativeInterface.nativeHandlerThread
    // The running check and the registration happen under the thread's lock, so code that quits
    // the thread while holding that same lock cannot come between them.
    synchronized(thread) {
        if (thread.isRunning) {
            sensorManager.registerListener(listener, sensor, periodUs, thread.handler)
        }
    }
}

/**
 * Accelerometer and gyroscope, sampled about 50 times a second. A gyroscope the system computes
 * from other sensors does not count.
 */
internal class MotionSensors(context: Context, nativeInterface: DrivingNative) : SensorBase(context, nativeInterface), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val accelerometer = findAccelerometer(sensorManager)
    private val gyroscope = findGyroscope(sensorManager)

    val isAccelerometerSupported: Boolean get() = accelerometer != null
    val isGyroscopeSupported: Boolean get() = gyroscope != null

    override fun start() {
        // Both sensors share this listener, and onSensorChanged tells them apart by sensor type.
        register(sensorManager, this, accelerometer, SensorManager.SENSOR_DELAY_GAME)
        register(sensorManager, this, gyroscope, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The timestamp goes to setReferenceTime before correctTime, the same order all three
        // listeners keep.
        setReferenceTime(event.timestamp)
        val time = correctTime(event.timestamp)
        val v = event.values
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> nativeInterface.inputAccData(time, v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
            Sensor.TYPE_GYROSCOPE -> nativeInterface.inputGyroData(time, v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    companion object {
        fun findAccelerometer(sensorManager: SensorManager?): Sensor? =
            sensorManager?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)

        fun findGyroscope(sensorManager: SensorManager?): Sensor? =
            sensorManager?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)?.takeUnless { Utils.INSTANCE.isVirtualGyroscope(it) }
    }
}

/**
 * The step counter: the steps counted since the device started.
 */
internal class PedometerSensor(context: Context, nativeInterface: DrivingNative) : SensorBase(context, nativeInterface), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val stepCounter = sensorManager?.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)

    /**
     * Needs both the sensor and the declared system feature. Either one alone leaves it false, and
     * start then registers nothing.
     */
    val isSupported: Boolean =
        stepCounter != null && context.packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER)

    override fun start() {
        if (isSupported) register(sensorManager, this, stepCounter, SensorManager.SENSOR_DELAY_NORMAL)
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        setReferenceTime(event.timestamp)
        // The float count is truncated to Int. Here the corrected time comes after the count,
        // unlike the other inputs.
        nativeInterface.inputPedometerData(event.values[0].toInt(), correctTime(event.timestamp))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}

/**
 * Three-axis magnetic field in microtesla, as Android reports it, sent with the corrected time at
 * the SENSOR_DELAY_GAME rate.
 */
internal class MagnetometerSensor(context: Context, nativeInterface: DrivingNative) : SensorBase(context, nativeInterface), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val magnetometer = sensorManager?.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)

    val isSupported: Boolean get() = magnetometer != null

    override fun start() {
        register(sensorManager, this, magnetometer, SensorManager.SENSOR_DELAY_GAME)
    }

    override fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        setReferenceTime(event.timestamp)
        val v = event.values
        nativeInterface.inputMagnetometerData(correctTime(event.timestamp), v[0].toDouble(), v[1].toDouble(), v[2].toDouble())
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
