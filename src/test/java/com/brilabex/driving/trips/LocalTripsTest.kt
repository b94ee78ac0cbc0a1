/*
 * Writes trips in the engine's little-endian file layout into the user's native folder. It then
 * checks that LocalTripsManager lists them newest first, reads headers and details from them,
 * takes an upload status from the platform file, and deletes a trip together with its report
 * folder. setUp resets the SDK and fixes the user folder name before every test, so dir is the
 * folder the manager reads. result turns the manager's callback answers into blocking calls. The
 * second test checks that a wrong meta version or a partial event record yields no header or
 * details.
 */
package com.brilabex.driving.trips

import com.brilabex.driving.TestSdk
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.VehicleType
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.data.TripEventType
import com.google.common.io.LittleEndianDataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalTripsTest {
    private lateinit var dir: File
    /**
     * lazy delays building the manager until its first use in a test body, after setUp has reset
     * the SDK and named the user folder.
     */
    private val manager by lazy { LocalTripsManager(TestSdk.context, CoroutineScope(Dispatchers.Default)) }

    @Before
    fun setUp() {
        TestSdk.reset()
        FileManager.userDirName = "someone"
        dir = File(FileManager.getUserDir(TestSdk.context), "native").apply { mkdirs() }
    }

    private fun write(name: String, block: LittleEndianDataOutputStream.() -> Unit) =
        LittleEndianDataOutputStream(FileOutputStream(File(dir, name))).use(block)

    private fun LittleEndianDataOutputStream.fix(time: Double, latitude: Double) =
        listOf(time, latitude, 17.1, 5.0, 200.0, -1.0, 12.0, 90.0).forEach { writeDouble(it) }

    /** A trip in the engine's layout: meta (version 3), events, segment, GPS and the .os file. */
    private fun trip(start: Long, version: Int = 3, reportDir: File? = null) {
        // The meta record holds an int version, then start and end times in seconds (the end 600 s
        // later), two ints, eight ints, four fixes and four doubles. The header test reads 18000
        // back as the weight, and 5400, 600.4, 95 and 2 as distance, duration, top speed and event
        // count.
        write("$start.meta") {
            writeInt(version)
            writeDouble(start.toDouble())
            writeDouble(start + 600.0)
            writeInt(1)
            writeInt(0)
            listOf(2, 1, 3, 0, 12000, 90, 1, 18000).forEach { writeInt(it) }
            repeat(4) { fix(start + it.toDouble(), 48.1 + it / 100.0) }
            listOf(5400.0, 600.4, 95.0, 2.0).forEach { writeDouble(it) }
        }
        write("$start.gps") { repeat(3) { fix(start + it * 10.0, 48.1 + it / 1000.0) } }
        write("$start.segment") {
            // The last two ints, 1 and 2, match the indices of the two GPS fixes the details test
            // expects in this segment.
            writeDouble(start.toDouble()); writeDouble(start + 20.0); writeDouble(222.0); writeInt(1); writeInt(2)
        }
        write("$start.events") {
            // Each event record is 44 bytes, an int and five doubles; the test reads codes 2 and
            // 10 back as Braking and CarCrash.
            for (code in listOf(2, 10)) {
                writeInt(code); writeDouble(start + 5.0); writeDouble(start + 7.0)
                writeDouble(48.1); writeDouble(17.1); writeDouble(4.5)
            }
        }
        if (reportDir != null) {
            runBlockingIo { TripFileReader.writePlatformFile(TripRecord(Date(), "$start", dir),
                TripPlatformData(TripUploadStatus.UploadFailed(Date(9000), UploadTripError.DuplicateTrip, false), reportDir.path)) }
        }
    }

    private fun <T> runBlockingIo(block: suspend () -> T) = kotlinx.coroutines.runBlocking { block() }

    /**
     * Hands a fresh future to a manager call whose callback completes it, then blocks for up to 10
     * s; a callback that never fires ends in a TimeoutException.
     */
    private fun <T> result(call: (CompletableFuture<T>) -> Unit): T =
        CompletableFuture<T>().also(call).get(10, TimeUnit.SECONDS)

    @Test
    fun listsReadsAndDeletesTrips() {
        val reportDir = File(dir.parentFile, "reports/1").apply { mkdirs() }
        trip(1_700_000_000, reportDir = reportDir)
        trip(1_700_100_000)

        val records = result<List<TripRecord>> { f -> manager.getTripRecords { f.complete(it) } }
        assertEquals(listOf("1700100000", "1700000000"), records.map { it.fileName })
        // dateCreated comes from the file name: 1_700_000_000 seconds times 1000.
        assertEquals(Date(1_700_000_000_000), records[1].dateCreated)
        assertEquals(records[1], manager.getTripRecordByFileName("1700000000"))

        val header = result<TripHeader?> { f -> manager.getTripHeader(records[1]) { f.complete(it) } }!!
        assertEquals(TripUploadStatus.UploadFailed(Date(9000), UploadTripError.DuplicateTrip, false), header.uploadStatus)
        assertEquals(Date(1_700_000_600_000), header.endTime)
        assertEquals(TripStartReason.Manual to TripEndReason.Automatic, header.startReason to header.endReason)
        assertEquals(VehicleType.Truck, header.vehicleSettings.vehicleType)
        assertEquals(18000, header.vehicleSettings.weightKg)
        // The four meta fixes have latitudes 48.10 to 48.13, so the north-east bound takes the
        // largest.
        assertEquals(48.13, header.northEastBound.latitude, 1e-9)
        // The duration of 600.4 comes back as 600 seconds.
        assertEquals(listOf(5400, 600, 95, 2), listOf(header.distanceMeters, header.durationSeconds, header.maxSpeedKph, header.eventsCount))
        // The first header is the newer trip, which has no platform file, so its status is
        // Unknown.
        assertEquals(TripUploadStatus.Unknown, result<List<TripHeader>> { f -> manager.getTripHeaders { f.complete(it) } }[0].uploadStatus)

        val details = result<TripDetails?> { f -> manager.getTripDetails(records[1]) { f.complete(it) } }!!
        assertEquals(listOf(TripEventType.Braking, TripEventType.CarCrash), details.events.map { it.eventType })
        assertEquals(listOf(0, 1), details.events.map { it.index })
        // Times come back in milliseconds, at start + 10 s and start + 20 s; the fix at the start
        // itself is not among the segment's locations.
        assertEquals(listOf(1_700_000_010_000, 1_700_000_020_000), details.segments.single().locations.map { it.time })
        assertEquals(222.0, details.segments.single().distance, 0.0)

        manager.deleteTrip(records[1])
        assertFalse(reportDir.exists())
        // Every file of the deleted trip is gone, whatever its extension, and only the other
        // trip's stem remains.
        assertEquals(listOf("1700100000"), dir.list()!!.map { it.substringBefore('.') }.distinct())
        assertNull(manager.getTripRecordByFileName("1700000000"))
    }

    @Test
    fun unreadableTripsGiveNoHeaderOrDetails() {
        trip(1_700_000_000, version = 2)
        trip(1_700_100_000)
        // Three extra bytes leave a partial last 44-byte event record.
        File(dir, "1700100000.events").appendBytes(byteArrayOf(1, 2, 3))
        val records = result<List<TripRecord>> { f -> manager.getTripRecords { f.complete(it) } }
        // Only the version-3 trip has a header; the version-2 meta is left out rather than failing
        // the whole list.
        assertEquals(listOf(1_700_100_000_000), result<List<TripHeader>> { f -> manager.getTripHeaders { f.complete(it) } }.map { it.startTime.time })
        // records[0] is the newer trip, whose events end in a partial record, so its details are
        // null.
        assertNull(result<TripDetails?> { f -> manager.getTripDetails(records[0]) { f.complete(it) } })
        // A trip that cannot be read stays on disk.
        assertTrue(File(dir, "1700100000.meta").exists())
    }
}
