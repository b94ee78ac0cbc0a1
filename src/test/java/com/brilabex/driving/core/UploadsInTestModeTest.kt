/*
 * Checks that with Driving.isTestModeEnabled set, the SDK stores and sends nothing. Telemetry
 * comes from TelemetryManagerFake, Auth refuses to build headers, addTrip writes no report, and
 * sendReports enqueues no work. Even a direct worker run leaves the older report in place and
 * sends no request to the GatewayServer.
 */
package com.brilabex.driving.core

import androidx.work.WorkInfo
import androidx.work.WorkManager
import auth.Auth
import auth.AuthCallback
import auth.AuthErrorCode
import com.brilabex.driving.Driving
import com.brilabex.driving.TestSdk
import com.brilabex.driving.await
import com.brilabex.driving.core.auth.AuthHttpImpl
import com.brilabex.driving.core.auth.PreferencesStorage
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.report.TripReporter
import com.brilabex.driving.core.report.UploadTripWorker
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.telemetry.TelemetryManagerFake
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.data.TripReport
import com.brilabex.driving.trips.TripEndReason
import com.brilabex.driving.trips.TripStartReason
import com.brilabex.lib.auth.data.Client
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.gateway.GatewayServer

@RunWith(RobolectricTestRunner::class)
class UploadsInTestModeTest {

    @Test
    fun testModeSavesAndSendsNothing() = GatewayServer(0, 3600, "client").use { server ->
        val context = TestSdk.uploadingTo(server.url())
        // A report stored before test mode was switched on.
        val reports = File(FileManager.getUserDir(context), "reports")
        // Planted before the switch, so a later listing showing only folder 1 proves that nothing
        // new was written.
        File(reports, "1").apply { mkdirs() }.resolve("trip.json").writeText("{}")
        Driving.isTestModeEnabled = true

        assertTrue(TelemetryManager.getInstance(context) is TelemetryManagerFake)
        val auth = Auth(Client("client", null, "app", ""), server.url() + "oauth/token", PreferencesStorage(context, "Driving.Auth.client"), AuthHttpImpl())
        // In test mode, buildHeaders throws IllegalStateException itself instead of reporting an
        // error through the callback.
        assertThrows(IllegalStateException::class.java) {
            auth.buildHeaders(object : AuthCallback {
                override fun onSuccess(values: Map<String, String>) {}
                override fun onError(errorCode: AuthErrorCode, errorMessage: String) {}
            })
        }

        // Zeroed so that the await below can tell when addTrip has updated the user.
        val user = UserManager.INSTANCE.currentUser.apply { lastUpdatedTimestamp = 0 }
        TripReporter(context).addTrip(TripReport(Date(), Date(), 1.0, TripStartReason.Manual, TripEndReason.Manual, arrayOf(), arrayOf(), 1.0))
        await { user.lastUpdatedTimestamp!! > 0 }
        // A short grace period for any report write that would follow the user update.
        Thread.sleep(200)
        assertEquals(listOf("1"), reports.list()!!.toList())

        TripReporter(context).sendReports()
        assertEquals(emptyList<WorkInfo>(), WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadTripWorker").get())
        // Even when run directly, the worker succeeds and deletes nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, TestSdk.runWorker(UploadTripWorker::class.java).state)
        assertEquals(listOf("1"), reports.list()!!.toList())
        assertEquals(0 to 0, server.grants.size to server.trips.size)
    }
}
