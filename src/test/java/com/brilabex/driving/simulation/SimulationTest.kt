/*
 * Runs the driving service under Robolectric and replays a trip written to disk through the
 * service's simulation start action. The tests check the callback's simulation states, the single
 * report it gets, and how a stop ends the replay early. recordedTrip writes six big-endian files,
 * all named trip.<ext> in one cache folder, and the start intent names that trip and folder. Each
 * test instance builds and creates its own service, and tearDown destroys it.
 */
package com.brilabex.driving.simulation

import android.content.Intent
import com.brilabex.driving.Configuration
import com.brilabex.driving.DrivingService
import com.brilabex.driving.IDriverBehaviourService
import com.brilabex.driving.RecordingCallback
import com.brilabex.driving.TestSdk
import com.brilabex.driving.TripValidityCriteria
import com.brilabex.driving.await
import com.brilabex.driving.core.common.hertzToMillis
import com.brilabex.driving.jni.DrivingNative
import com.brilabex.driving.trips.TripStartReason
import java.io.DataOutputStream
import java.io.File
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Needs the engine library. */
@RunWith(RobolectricTestRunner::class)
class SimulationTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly logged-in SDK, a
     * saved configuration whose validity criteria are both zero, and a newly created service.
     */
    private val controller = run {
        TestSdk.loggedIn()
        Configuration(tripValidityCriteria = TripValidityCriteria(0, 0)).save(TestSdk.context)
        Robolectric.buildService(DrivingService::class.java).create()
    }

    @After
    fun tearDown() {
        controller.destroy()
    }

    /** The six files of a recorded trip, big-endian: 1 s of motion data and three fixes 111 m apart. */
    private fun recordedTrip(dir: File) {
        fun write(ext: String, block: DataOutputStream.() -> Unit) =
            DataOutputStream(File(dir, "trip.$ext").outputStream()).use(block)
        for (ext in listOf("acc", "gyro")) write(ext) {
            repeat(50) { listOf(1000 + it * 0.02, 0.1, 0.2, 9.8).forEach(::writeDouble) }
        }
        write("gps") {
            // The second value steps by 0.001 degree of latitude, about 111.2 m, so the three
            // fixes span about 222.4 m. Both reports are checked against that distance, with 1 m
            // of slack.
            repeat(3) { listOf(1000 + it * 0.45, 48.1 + it * 0.001, 17.1, 5.0, 200.0, 3.0, 15.0, 0.0).forEach(::writeDouble) }
        }
        write("pedo") { writeInt(12); writeDouble(1000.5) }
        write("ma") { listOf(1000.3, 0.0, 0.0, 0.0, 1.0, 0.0).forEach(::writeDouble) }
        write("alti") { listOf(1000.4, 1.5, 101.3).forEach(::writeDouble) }
    }

    @Test
    fun replaysTheRecordedTripIntoTheEngineAndStops() {
        val service = controller.get()
        val dir = File(TestSdk.context.cacheDir, "recorded").apply { mkdirs() }
        recordedTrip(dir)
        val speed = 2f
        service.onStartCommand(Intent(TestSdk.context, DrivingService::class.java)
            .setAction(DrivingService.ACTION_START_SIMULATION)
            .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_NAME, "trip")
            .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_DIR, dir.canonicalPath)
            .putExtra(DrivingService.EXTRA_SIMULATION_SPEED, speed), 0, 1)

        // The replay waits for a client to hear its state.
        val callback = RecordingCallback()
        await { true }
        Thread.sleep(100)
        await { true }
        assertEquals(emptyList<Boolean>(), callback.simulationStates)
        // startedAt is read just before registering, so the elapsed-time check below fails if the
        // replay had already played its samples during the pause above.
        val startedAt = System.currentTimeMillis()
        (service.onBind(null) as IDriverBehaviourService).registerCallback(callback)

        await { callback.simulationStates == listOf(true, false) && callback.reports.size == 1 }
        // 50 accelerometer samples, 19 ms apart as recorded (51 Hz), at twice the speed: 9 ms each.
        assertTrue(System.currentTimeMillis() - startedAt >= 50 * (19 / speed).toLong())
        // At 50 Hz the helper gives 1000 / 50 = 20 ms per sample.
        assertEquals(20L, hertzToMillis(50))
        val report = callback.reports.single()
        assertEquals(222.4, report.traveledDistance, 1.0)
        assertEquals(TripStartReason.Manual, report.startReason)
        assertEquals(listOf("started", "detector1", "detector2", "ended"), callback.events)
        await { TestSdk.storedReports().size == 1 }
    }

    @Test
    fun partialLastRecordsEndTheirStreams() {
        val service = controller.get()
        val dir = File(TestSdk.context.cacheDir, "recorded").apply { mkdirs() }
        recordedTrip(dir)
        // Four zero bytes leave a partial last record in the gps, pedo, ma and alti files, whose
        // whole records are 64, 12, 48 and 24 bytes; the acc and gyro files stay whole.
        for (ext in listOf("gps", "pedo", "ma", "alti")) File(dir, "trip.$ext").appendBytes(ByteArray(4))
        val callback = RecordingCallback()
        (service.onBind(null) as IDriverBehaviourService).registerCallback(callback)
        service.onStartCommand(Intent(TestSdk.context, DrivingService::class.java)
            .setAction(DrivingService.ACTION_START_SIMULATION)
            .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_NAME, "trip")
            .putExtra(DrivingService.EXTRA_SIMULATION_TRIP_DIR, dir.canonicalPath), 0, 1)
        await { callback.simulationStates == listOf(true, false) && callback.reports.size == 1 }
        assertEquals(222.4, callback.reports.single().traveledDistance, 1.0)
    }

    @Test
    fun stopRightAfterStartEndsTheReplay() {
        val dir = File(TestSdk.context.cacheDir, "recorded").apply { mkdirs() }
        recordedTrip(dir)
        // Reflection reads the service's private nativeInterface, so the player below shares the
        // service's DrivingNative and its handler thread.
        val native = DrivingService::class.java.getDeclaredField("nativeInterface")
            .apply { isAccessible = true }.get(controller.get()) as DrivingNative
        val player = SimulationPlayer(native) {}
        // The worker waits for this lock before its loop; stop() is asked for meanwhile.
        val stopping = synchronized(native.nativeHandlerThread) {
            player.start("trip", dir.canonicalPath, 0.5f)
            // WAITING means the stopping thread sits in a wait, join or park with no timeout,
            // while the worker is still held at the test's lock.
            thread { player.stop() }.also { await { it.state == Thread.State.WAITING } }
        }
        // The whole replay would take 2 s.
        stopping.join(1000)
        // join(1000) allows half the full replay time; a thread still alive then means stop() did
        // not cut the replay short.
        assertFalse(stopping.isAlive)
    }
}
