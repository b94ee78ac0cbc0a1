/*
 * Drives the engine's platform interface through Robolectric shadows. The start calls register
 * sensor listeners and GPS updates, and shadow sensor events feed the trip detector. Injected
 * locations add driven distance to a manually started trip, and the stop calls unregister
 * everything. Fine location permission and the step counter and barometer features are granted
 * first, and all five sensor types are added to the shadow SensorManager.
 */
package com.brilabex.driving.sensors

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import com.brilabex.driving.TestSdk
import com.brilabex.driving.await
import com.brilabex.driving.jni.DrivingNative
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

/** Needs the engine library. */
@RunWith(RobolectricTestRunner::class)
class SensorsTest {

    @Test
    fun sensorsStartStopAndFeedTheEngine() {
        val context = TestSdk.loggedIn()
        shadowOf(context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_SENSOR_STEP_COUNTER, true)
            setSystemFeature(PackageManager.FEATURE_SENSOR_BAROMETER, true)
        }
        val sensorManager = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val types = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_STEP_COUNTER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE)
        // Keeps each shadow sensor by type so that events can be sent from the right one.
        val sensors = types.associateWith { ShadowSensor.newInstance(it).also(sensorManager::addSensor) }
        val locationManager = shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        val engine = DrivingNative(context)
        val platform = engine.platformInterface
        try {
            platform.startSendingSensorData()
            platform.startSendingSteps()
            platform.startSendingMagnetometerData()
            platform.startSendingAltitudeData()
            platform.startTripDetectionSensors()
            // Counts distinct listener objects, not sensors; four are expected after the five
            // start calls.
            await { sensorManager.listeners.distinct().size == 4 }
            // Location updates go to the GPS provider through one PendingIntent.
            assertEquals(1, locationManager.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size)

            for (type in listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)) {
                // A gravity-sized reading on the z axis from both the accelerometer and the
                // gyroscope, after which the detector state is checked.
                sensorManager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensors.getValue(type)).setValues(floatArrayOf(0f, 0.1f, 9.8f)).setTimestamp(1_000_000).build())
            }
            assertEquals(2, engine.detectorState)

            engine.manualStartTrip()
            await { engine.isTripStarted }
            // Three GPS fixes one second apart, each 0.001° of latitude north of the last: about
            // 111 m per step, so the trip passes 222 m.
            platform.serviceHandler.onLocations((0..2).map { i ->
                Location("gps").apply { latitude = 48.1 + i * 0.001; longitude = 17.1; time = System.currentTimeMillis() + i * 1000L; speed = 10f }
            })
            await { engine.tripDrivenDistance > 222 }

            // Stopping sensor data removes one listener and leaves three.
            platform.stopSendingSensorData()
            await { sensorManager.listeners.distinct().size == 3 }
            platform.stop()
            assertEquals(0, sensorManager.listeners.size)
            assertEquals(0, locationManager.getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).size)
        } finally {
            // Runs even when an assertion fails, so the native engine is always destroyed.
            engine.destroy()
        }
    }
}
