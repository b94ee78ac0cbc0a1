/*
 * Checks the driving feature that BrilabexMain hands out in three ways. Its compatibility follows
 * the accelerometer and gyroscope. An init whose licence the SDK refuses leaves every later
 * operation doing nothing. SDK events reach MapEngine as coded strings. Each test gets a fresh
 * feature because the field initialiser cleans BrilabexMain and initialises it again on a
 * main-looper handler, and cleanUp clears it once the test ends.
 */
package com.brilabex.aura.feature.driving

import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper
import com.brilabex.aura.BrilabexMain
import com.brilabex.aura.clazz.DrivingConfig
import com.brilabex.aura.engine.MapEngine
import com.brilabex.driving.Driving
import com.brilabex.driving.data.TripEvent
import com.brilabex.driving.data.TripEventType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSensor
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DrivingFeatureTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * JUnit builds a new test object for each test, so clean and then initInstance run before
     * every test; getFeature must be non-null right after initInstance or the !! throws.
     */
    private val feature = BrilabexMain.clean().let { BrilabexMain.initInstance(activity, Handler(Looper.getMainLooper())) }
        .let { BrilabexMain.getFeature()!!.drivingFeature }

    @After
    fun cleanUp() = BrilabexMain.clean()

    /**
     * The shadow sensor manager starts with no sensors, and compatibility needs both of these.
     */
    private fun addSensors() {
        val sensors = shadowOf(activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
    }

    @Test
    fun compatibilityFollowsTheSensors() {
        assertFalse(feature.checkCompatibility())
        addSensors()
        assertTrue(feature.checkCompatibility())
    }

    @Test
    fun initEndsInTheLicenceRefusalAndTheOperationsDoNothing() {
        addSensors()
        feature.init(DrivingConfig(), "user", "client", "eyJhbGciOiJSUzI1NiJ9.e30.c2ln")
        // Runs whatever init posted to the main looper before the checks below.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(Driving.isInitialized())
        assertTrue(ShadowLog.getLogsForTag(LowDrivingFeature.TAG).any { it.msg.contains("Invalid license") })
        // After the refusal these calls must neither create a Driving instance nor start a
        // service, which the two asserts below check.
        feature.startTrip()
        feature.endTrip()
        feature.updateConfig(DrivingConfig())
        feature.deinit()
        assertNull(Driving.getNullableInstance())
        assertNull(shadowOf(activity.application).nextStartedService)
    }

    @Test
    fun sdkEventReachesTheEngineWithItsCode() {
        val engine = MapEngine.ENGINE
        // ENGINE is shared by all tests, so its recorded events are cleared first.
        engine.events.clear()
        for (type in listOf(TripEventType.Braking, TripEventType.CarCrash, TripEventType.Traffic)) {
            feature.onEventStarted(TripEvent(0, type, Date(), Date(), 0.0, 0.0, 0.0))
        }
        shadowOf(Looper.getMainLooper()).idle()
        // The order follows the loop: Braking maps to code 2, CarCrash to 10 and Traffic to 0.
        assertEquals(listOf("driving 2", "driving 10", "driving 0"), engine.events)
    }
}
