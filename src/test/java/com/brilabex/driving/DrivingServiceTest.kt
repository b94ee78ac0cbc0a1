/*
 * Drives a real DrivingService through Robolectric. Start commands go straight to onStartCommand,
 * GPS fixes arrive as ACTION_LOCATION_UPDATE intents, and the AIDL binder plus RecordingCallback
 * show what the engine did. setUp logs a user in, grants fine location, saves a configuration
 * whose validity criteria accept these short trips, then creates one service that newService can
 * replace. The engine works on its own thread, so every check of its results waits through await.
 * tearDown destroys every service built.
 */
package com.brilabex.driving

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.common.TripDataHash
import com.brilabex.driving.data.TripEventType
import com.brilabex.driving.trips.LocalTripsManager
import com.brilabex.driving.trips.TripDetails
import com.brilabex.driving.trips.TripEndReason
import com.brilabex.driving.trips.TripRecord
import com.brilabex.driving.trips.TripStartReason
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSensor

/** Needs the engine library. */
@RunWith(RobolectricTestRunner::class)
class DrivingServiceTest {
    private val services = mutableListOf<ServiceController<DrivingService>>()
    private lateinit var service: DrivingService
    private val callback = RecordingCallback()
    /** Short test trips count as trips. */
    private val shortTrips = TripValidityCriteria(0, 0)
    /**
     * Asks the current service for its binder on each use, so it always follows the service
     * newService built last.
     */
    private val binder get() = service.onBind(null) as IDriverBehaviourService
    /**
     * Lists the PendingIntents registered for GPS updates; the tests count them to see whether the
     * service is listening.
     */
    private val gpsRequests
        get() = shadowOf(TestSdk.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER)

    @Before
    fun setUp() {
        TestSdk.loggedIn()
        shadowOf(TestSdk.context as Application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Saved before the service is created; later changes in the tests go through
        // ObservableConfiguration.value instead.
        Configuration(tripValidityCriteria = shortTrips).save(TestSdk.context)
        newService()
    }

    @After
    fun tearDown() = services.forEach { it.destroy() }

    private fun newService() {
        services.forEach { it.destroy() }
        services += Robolectric.buildService(DrivingService::class.java).create()
        service = services.last().get()
    }

    private fun command(action: String, extras: Intent.() -> Unit = {}) {
        // Calls onStartCommand directly with start id 1, then awaits a condition that already
        // holds, which idles the main looper once so the work the command posted there runs.
        service.onStartCommand(Intent(TestSdk.context, DrivingService::class.java).setAction(action).apply(extras), 0, 1)
        await { true }
    }

    /**
     * A 5 m accurate GPS fix, dated secondsFromNow ahead, at longitude 17.1. Each 0.001 degree
     * step of latitude is about 111.2 m, so the distance checks below are multiples of that.
     */
    private fun fix(secondsFromNow: Int, latitude: Double, speed: Float) = command(DrivingService.ACTION_LOCATION_UPDATE) {
        putExtra(LocationManager.KEY_LOCATION_CHANGED, Location("gps").apply {
            time = System.currentTimeMillis() + secondsFromNow * 1000L
            this.latitude = latitude
            longitude = 17.1
            accuracy = 5f
            this.speed = speed
        })
    }

    @Test
    fun startTripWithManualAndAutomaticEndReachesTheEngine() {
        binder.registerCallback(callback)
        // The manual-end extra keeps the trip running until endTrip, even when the fixes show the
        // car stopped.
        command(DrivingService.ACTION_START_TRIP) { putExtra(DrivingService.EXTRA_START_TRIP_IS_MANUAL_END, true) }
        await { binder.isTripRunning && callback.events == listOf("started") }
        // 88 is RecordingCallback's trip-started notification id, so the service went to the
        // foreground with the client's notification.
        assertEquals(88, shadowOf(service).lastForegroundNotificationId)
        assertEquals(2, binder.tripState)
        assertEquals(System.currentTimeMillis() / 1000.0, binder.tripStartTime, 5.0)
        assertEquals(1, gpsRequests.size)

        fix(0, 48.1000, 10f)
        fix(60, 48.1010, 0f)
        // 48.1000 to 48.1010 is 0.001 degrees of latitude, about 111.2 m, which is what the report
        // below must carry.
        await { binder.tripDrivenDistance > 100 }
        assertTrue(binder.isTripRunning)
        binder.endTrip()
        await { callback.reports.size == 1 }
        assertEquals(TripEndReason.Manual, callback.reports[0].endReason)
        assertEquals(111.2, callback.reports[0].traveledDistance, 0.5)
        assertFalse(binder.isTripRunning)
        // With automatic detection off, nothing keeps the service after the trip.
        assertTrue(shadowOf(service).isStoppedBySelf)

        // The live configuration now gives a 30 s end timeout and no manual end, so the next trip
        // ends by itself.
        ObservableConfiguration.value = Configuration(tripValidityCriteria = shortTrips, tripEndTimeoutSeconds = 30.0)
        command(DrivingService.ACTION_START_TRIP)
        await { binder.isTripRunning }
        fix(0, 48.1, 10f)
        fix(20, 48.1001, 0f)
        // This stop fix comes 20 s after the last moving fix at 0 s, below the 30 s timeout, so
        // the trip goes on.
        assertTrue(binder.isTripRunning)
        // At 40 s the stop has lasted 40 s past the last moving fix, beyond 30 s, so the trip ends
        // as Automatic.
        fix(40, 48.1002, 0f)
        await { callback.reports.size == 2 }
        assertEquals(TripEndReason.Automatic, callback.reports[1].endReason)
        assertEquals(listOf("started", "ended", "started", "ended"), callback.events)
        await { TestSdk.storedReports().size == 2 }
    }

    @Test
    fun tripEndIsStoredByTheReporter() {
        command(DrivingService.ACTION_START_TRIP) { putExtra(DrivingService.EXTRA_START_TRIP_IS_MANUAL_END, true) }
        await { binder.isTripRunning }
        fix(0, 48.1, 10f)
        fix(10, 48.101, 10f)
        binder.endTrip()
        await { TestSdk.storedReports().size == 1 }

        // One report folder, named by a time in milliseconds, holding trip.zip with trip.json
        // inside and trip.info beside it.
        val dir = TestSdk.storedReports().single()
        assertTrue(dir.name.toLong() <= System.currentTimeMillis())
        val json = ZipFile(File(dir, "trip.zip")).use { zip -> zip.getInputStream(zip.getEntry("trip.json")).reader().readText() }
        val trip = JsonParser.parseString(json).asJsonObject
        assertEquals(111.2, trip["distance"].asDouble, 0.5)
        assertEquals("Manual", trip["endReason"].asString)
        assertEquals("user", trip["user"].asJsonObject["userId"].asString)
        val info = JsonParser.parseString(File(dir, "trip.info").readText()).asJsonObject
        // trip.info carries the TripDataHash of the exact JSON text in the zip.
        assertEquals(TripDataHash.INSTANCE.getHash(json), info["hash"].asString)
        // Local trips are on: the report points at the trip's meta file.
        assertTrue(File(info["metaFilePath"].asString).isFile)
    }

    @Test
    fun detectedTripRunsTheSensorsRecordsSpeedingAndIsKeptLocally() {
        val sensorManager = shadowOf(TestSdk.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Sensors are added before newService so the service created here sees them; the setUp
        // service had none.
        listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE).forEach { sensorManager.addSensor(ShadowSensor.newInstance(it)) }
        newService()
        binder.registerCallback(callback)
        ObservableConfiguration.value = Configuration(tripValidityCriteria = shortTrips, tripEndTimeoutSeconds = 30.0)
        command(DrivingService.ACTION_START_AUTOMATIC_DETECTION)
        // A 20 m/s road limit. The 25 m/s fix below goes over it and the 10 m/s fix after it comes
        // back under, which opens and closes one Speeding event.
        binder.setRoadLimit(20.0)
        fix(0, 48.100, 3f)
        fix(10, 48.101, 10f)
        // The trip starts from the fixes alone, and registered sensor listeners show the sensors
        // run while the trip does.
        await { callback.events == listOf("started") && sensorManager.listeners.isNotEmpty() }
        fix(20, 48.102, 25f)
        fix(30, 48.103, 10f)
        // The 70 s stop fix comes 40 s after the last moving fix at 30 s, past the 30 s timeout,
        // and no sensor listener may be left afterwards.
        fix(70, 48.103, 0f)
        await { callback.reports.size == 1 && sensorManager.listeners.isEmpty() }
        assertEquals(listOf("started", "Speeding started", "Speeding ended", "ended"), callback.events)
        val report = callback.reports[0]
        assertEquals(TripStartReason.Automatic to TripEndReason.Automatic, report.startReason to report.endReason)
        // Ended at the last moving fix, 20 s after the start.
        assertEquals(20_000.0, (report.endTime.time - report.startTime.time).toDouble(), 500.0)

        val manager = LocalTripsManager(TestSdk.context, CoroutineScope(Dispatchers.Default))
        val record = CompletableFuture<List<TripRecord>>().also { f -> manager.getTripRecords { f.complete(it) } }.get(10, TimeUnit.SECONDS).single()
        val details = CompletableFuture<TripDetails?>().also { f -> manager.getTripDetails(record) { f.complete(it) } }.get(10, TimeUnit.SECONDS)!!
        assertEquals(4, details.segments.single().locations.size)
        assertEquals(TripEventType.Speeding, details.events.single().eventType)
        assertEquals(25.0, details.events.single().value, 0.0)
        // 222 m is two 0.001 degree steps of latitude, 48.101 to 48.103, so the trip's distance
        // starts at the 10 s fix.
        assertEquals(222, details.header.distanceMeters)
    }

    @Test
    fun tripBelowTheValidityCriteriaIsDiscarded() {
        binder.registerCallback(callback)
        // The default configuration's validity criteria reject a trip of a single fix, so it is
        // discarded with reason 0 and neither reported nor stored.
        ObservableConfiguration.value = Configuration()
        command(DrivingService.ACTION_START_TRIP) { putExtra(DrivingService.EXTRA_START_TRIP_IS_MANUAL_END, true) }
        await { binder.isTripRunning }
        fix(0, 48.1, 10f)
        binder.endTrip()
        await { callback.events == listOf("started", "discarded0") }
        assertTrue(callback.reports.isEmpty())
        assertTrue(TestSdk.storedReports().isEmpty())
    }

    @Test
    fun startCommandsStartDetectionSensorsAndForeground() {
        // The observers present before this test's services; the count must return to this once
        // the services are destroyed.
        val observers = ObservableConfiguration.countObservers()
        binder.registerCallback(callback)
        command(DrivingService.ACTION_START_AUTOMATIC_DETECTION)
        // Detection alone requests GPS and goes to the foreground with the detection notification
        // id 77.
        assertEquals(1, gpsRequests.size)
        assertEquals(77, shadowOf(service).lastForegroundNotificationId)
        assertFalse(shadowOf(service).isStoppedBySelf)

        // The binder without an engine gives neutral values.
        binder.stopService()
        assertEquals(0, binder.tripState)
        assertEquals(-1.0, binder.tripDrivenDistance, 0.0)

        for (action in listOf(DrivingService.ACTION_GEOFENCE, DrivingService.ACTION_PHONE_BOOT)) {
            // Each fresh service starts with no GPS request, so the single request counted next is
            // this action's own.
            newService()
            assertEquals(0, gpsRequests.size)
            command(action)
            assertEquals(action, 1, gpsRequests.size)
            // No client is bound: the notification saved from the first service is shown.
            assertEquals(77, shadowOf(service).lastForegroundNotificationId)
        }

        newService()
        command(DrivingService.ACTION_WAKE_UP)
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertEquals(77, shadowOf(service).lastForegroundNotificationId)

        newService()
        // A location update reaching a service that is neither detecting nor in a trip makes it
        // stop itself.
        fix(0, 48.1, 0f)
        assertTrue(shadowOf(service).isStoppedBySelf)
        // Destroyed services leave no configuration observer behind.
        assertEquals(observers, ObservableConfiguration.countObservers())
    }

    @Test
    fun startCommandsAfterAFailedLoginDoNotCrashTheService() {
        // A file stands where the user's folder goes, so the login in onCreate fails.
        val userDir = FileManager.getUserDir(TestSdk.context)
        TestSdk.reset()
        userDir.deleteRecursively()
        userDir.createNewFile()
        newService()
        // The failed login makes the new service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf)
        val crashes = mutableListOf<Throwable>()
        // Errors that reach this thread's uncaught handler are collected instead of ending the
        // test, and the handler is removed in finally.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            command(DrivingService.ACTION_WAKE_UP)
            command(DrivingService.ACTION_START_TRIP)
        } finally {
            Thread.currentThread().uncaughtExceptionHandler = null
        }
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
