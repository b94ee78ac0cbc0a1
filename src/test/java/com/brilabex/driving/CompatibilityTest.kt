/*
 * Checks what Driving.checkCompatibility reports as sensors are added to Robolectric's sensor
 * manager. The result is compatible only with both an accelerometer and a gyroscope, with a
 * missing flag for each absent one.
 */
package com.brilabex.driving

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompatibilityTest {
    private val context = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)

    /**
     * Flattens the result into isCompatible, isAccelerometerMissing and isGyroscopeMissing, so
     * each step is a single list comparison.
     */
    private fun check() = Driving.checkCompatibility(context).run {
        listOf(isCompatible, isAccelerometerMissing, isGyroscopeMissing)
    }

    @Test
    fun reportsMissingAccelerometerOrGyroscope() {
        // An empty sensor manager is incompatible, with both sensors missing.
        assertEquals(listOf(false, true, true), check())
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        assertEquals(listOf(false, false, true), check())
        // A gyroscope the system computes from other sensors does not count.
        val virtual = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { shadowOf(it).setName("gyroscope") }
        sensors.addSensor(virtual)
        assertEquals(listOf(false, false, true), check())
        // The named gyroscope is removed so the next one added is the only gyroscope.
        sensors.removeSensor(virtual)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        assertEquals(listOf(true, false, false), check())
    }
}
