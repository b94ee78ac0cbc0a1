/*
 * Follows the trip upload path: TripReporter.addTrip stores a report under the user's reports
 * folder, and the unique UploadTripWorker sends it. Each HTTP outcome decides four things: whether
 * the report is deleted, which result is added to the list from TestSdk.drivingInstance, which
 * upload status is written among the trip's native files, and whether the work finishes or waits
 * to retry. trip() and done() make each step wait for the worker before the assertions run.
 */
package com.brilabex.driving.core

import androidx.work.WorkInfo
import androidx.work.WorkInfo.State.ENQUEUED
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import auth.AuthErrorCode
import com.brilabex.driving.TestSdk
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.UploadTripResult.TripUploadFailed
import com.brilabex.driving.UploadTripResult.TripUploaded
import com.brilabex.driving.UserType
import com.brilabex.driving.await
import com.brilabex.driving.core.auth.AuthBuildHeadersException
import com.brilabex.driving.core.auth.PreferencesStorage
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.report.TripReporter
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.data.TripReport
import com.brilabex.driving.trips.TripEndReason
import com.brilabex.driving.trips.TripStartReason
import com.brilabex.driving.trips.TripUploadStatus
import com.brilabex.driving.trips.readTripUploadStatus
import com.google.common.io.LittleEndianDataInputStream
import java.io.File
import java.util.Date
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.gateway.GatewayServer

/** Trips go to the gateway through UploadTripWorker as WorkManager runs it. */
@RunWith(RobolectricTestRunner::class)
class UploadTripTest {
    private val context get() = TestSdk.context
    private val reports get() = File(FileManager.getUserDir(context), "reports")
    private val native get() = File(FileManager.getUserDir(context), "native")

    private fun work(): WorkInfo = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadTripWorker").get().single()

    /**
     * True once the work has finished, or has gone back to ENQUEUED after at least one attempt,
     * which is how a retry shows; && binds before ||.
     */
    private fun done() = work().run { state.isFinished || state == ENQUEUED && runAttemptCount > 0 }

    /** The engine ends a trip (with its local meta file) and TripReporter stores it; waits for the upload run. */
    private fun trip(start: Long, results: List<Any>) {
        // The trip's meta file is created in the native folder, where the upload status is later
        // read from the .os file of the same start time.
        File(native.apply { mkdirs() }, "$start.meta").createNewFile()
        val before = results.size
        // The start is in seconds and is scaled to milliseconds; the end is 600 000 ms later, so
        // the trip lasts ten minutes.
        TripReporter(context).addTrip(TripReport(Date(start * 1000), Date(start * 1000 + 600_000), 5400.0,
            TripStartReason.Manual, TripEndReason.Automatic, arrayOf(), arrayOf(), 0.9))
        // Waits both for a new result and for the worker run to settle, so the assertions see
        // both.
        await { results.size > before && done() }
    }

    private fun status(start: Long) =
        LittleEndianDataInputStream(File(native, "$start.os").inputStream()).use { it.readTripUploadStatus() }

    @Test
    fun storedTripIsUploadedWithAFreshTokenAndMarkedUploaded() = GatewayServer(0, 3600, "client").use { server ->
        TestSdk.uploadingTo(server.url())
        val results = TestSdk.drivingInstance()
        trip(1_700_000_000, results)

        // A single client_credentials grant, so the token was fetched once for this upload.
        assertEquals(listOf("client_credentials"), server.grants)
        assertEquals(1, server.trips.size)
        val tripId = (results.single() as TripUploaded).tripId
        assertEquals(tripId, (status(1_700_000_000) as TripUploadStatus.Uploaded).tripId)
        assertEquals(0, reports.list()!!.size)
        assertEquals(SUCCEEDED, work().state)
    }

    @Test
    fun outcomesDeleteOrKeepTheReport() = MockWebServer().use { server ->
        TestSdk.uploadingTo(server.url("/").toString())
        // A stored token that never expires: no token request.
        PreferencesStorage(context, "Driving.Auth.client").apply { setString("access_token", "AT"); setString("token_type", "bearer") }
        val results = TestSdk.drivingInstance()
        // A report folder holding only trip.zip: the run deletes it and sends nothing, yet the
        // work succeeds.
        val noHash = File(reports, "1").apply { mkdirs() }
        File(noHash, "trip.zip").writeText("zip")
        TripReporter(context).sendReports()
        await { done() }
        assertFalse(noHash.exists())
        assertEquals(SUCCEEDED to 0, work().state to server.requestCount)

        var start = 1_700_000_000L
        // Each triple gives the status, whether the report is deleted, and the work state. 409,
        // 410 and 422 delete the report and succeed, 400 deletes it and fails, and the rest keep
        // it and leave the work enqueued for a retry.
        for ((code, deleted, state) in listOf(Triple(409, true, SUCCEEDED), Triple(410, true, SUCCEEDED),
            Triple(422, true, SUCCEEDED), Triple(400, true, FAILED), Triple(401, false, ENQUEUED),
            Triple(403, false, ENQUEUED), Triple(429, false, ENQUEUED), Triple(503, false, ENQUEUED))) {
            server.enqueue(MockResponse().setResponseCode(code).setBody("""{"errorCode":"UserNotFound"}"""))
            trip(++start, results)
            // Every response carries errorCode UserNotFound, but only statuses from 409 to 422
            // report it; the others report UploadFailed.
            val error = if (code in 409..422) UploadTripError.UserNotFound else UploadTripError.UploadFailed
            val failed = results.last() as TripUploadFailed
            assertEquals("$code", listOf(code, error, deleted, state, !deleted),
                listOf(failed.code, failed.error, failed.tripWasDeleted, work().state, reports.list()!!.isNotEmpty()))
            val recorded = status(start) as TripUploadStatus.UploadFailed
            assertEquals("$code", error to deleted, recorded.error to recorded.tripWasDeleted)
            assertEquals("Bearer AT", server.takeRequest().getHeader("Authorization"))
            // Cleared so that the next round's check on kept reports starts from an empty folder.
            reports.deleteRecursively()
        }

        // With the server shut down, no response arrives; the report is kept and the work fails.
        server.shutdown()
        trip(++start, results)
        assertEquals(-2 to FAILED, (results.last() as TripUploadFailed).code to work().state)
        assertEquals(1, reports.list()!!.size)
    }

    @Test
    fun storedTokenIsReusedExpiredOneRefreshedAndRefusalKeepsTheReport() = GatewayServer(0, 3600, "client").use { server ->
        TestSdk.uploadingTo(server.url())
        val results = TestSdk.drivingInstance()
        trip(1_700_000_001, results)
        trip(1_700_000_002, results)
        assertEquals(listOf("client_credentials"), server.grants)
        // Ages the stored token so that the next upload renews it with a refresh_token grant.
        PreferencesStorage(context, "Driving.Auth.client").setInt("expires_in", 1)
        trip(1_700_000_003, results)
        assertEquals(listOf("client_credentials", "refresh_token"), server.grants)
        assertEquals(3, server.trips.size)

        // A client the server does not know.
        UserManager.INSTANCE.setCurrentUser(context, "stranger", "user", UserType.User)
        // The gateway refuses this client, so buildHeaders fails with NotAuthenticated before any
        // trip is sent.
        trip(1_700_000_004, results)
        val refused = (results.last() as TripUploadFailed).exception as AuthBuildHeadersException
        assertEquals(AuthErrorCode.NotAuthenticated, refused.errorCode)
        assertEquals(FAILED, work().state)
        assertEquals(1, TestSdk.storedReports().size)
        assertTrue(server.trips.size == 3)
    }
}
