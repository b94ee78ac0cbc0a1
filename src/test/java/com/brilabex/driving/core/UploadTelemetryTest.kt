/*
 * Runs UploadTelemetryWorker first against a MockWebServer and then against a GatewayServer,
 * checking how completed telemetry days are sent and when they are removed. scheduleUploading must
 * enqueue a unique periodic work, whose spec is read back from the WorkManager database. The
 * worker is then run directly through TestSdk.runWorker. The request body is a zip whose single
 * entry holds the JSON, and its X-REQ-CHCK header carries TripDataHash of that JSON. A failure
 * keeps the entries, while a 410 or a success removes them, and today's entry is left alone.
 */
package com.brilabex.driving.core

import androidx.room.Room
import androidx.work.NetworkType
import androidx.work.WorkInfo.State.FAILED
import androidx.work.WorkInfo.State.SUCCEEDED
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import com.brilabex.driving.Configuration
import com.brilabex.driving.TestSdk
import com.brilabex.driving.await
import com.brilabex.driving.core.auth.PreferencesStorage
import com.brilabex.driving.core.common.TripDataHash
import com.brilabex.driving.core.telemetry.TelemetryManager
import com.brilabex.driving.core.telemetry.UploadTelemetryWorker
import com.brilabex.driving.core.telemetry.db.TelemetryDatabase
import com.brilabex.driving.core.telemetry.db.TelemetryEntry
import com.google.gson.JsonParser
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.gateway.GatewayServer

@RunWith(RobolectricTestRunner::class)
class UploadTelemetryTest {
    private val context get() = TestSdk.context

    /**
     * Reads only the first zip entry and returns its name and its bytes decoded as UTF-8.
     */
    private fun unzip(body: ByteArray) = ZipInputStream(body.inputStream()).use { it.nextEntry!!.name to it.readBytes().decodeToString() }

    @Test
    fun completedDaysAreSentAndDeletedOnlyAfterSuccessOr410() = GatewayServer(0, 3600, "client").use { gateway ->
        MockWebServer().use { failing ->
            TestSdk.uploadingTo(failing.url("/").toString())
            // sendOnMobileData(false) is what makes the scheduled work require an UNMETERED
            // network below.
            Configuration.Builder().sendOnMobileData(false).drivingServerUrl(failing.url("/").toString()).build().save(context)
            val telemetry = TelemetryManager.getInstance(context)
            telemetry.scheduleUploading(context)
            await { WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadTelemetryWorker").get().isNotEmpty() }
            val id = WorkManager.getInstance(context).getWorkInfosForUniqueWork("UploadTelemetryWorker").get().single().id
            val spec = WorkManagerImpl.getInstance(context).workDatabase.workSpecDao().getWorkSpec(id.toString())
            assertEquals(NetworkType.UNMETERED, spec.constraints.requiredNetworkType)
            // The periodic work repeats daily and first runs one hour after scheduling.
            assertEquals(listOf(TimeUnit.DAYS.toMillis(1), TimeUnit.HOURS.toMillis(1)), listOf(spec.intervalDuration, spec.initialDelay))

            // Recording activity creates the telemetry user for the current client and user, which
            // getUser then finds.
            runBlocking { telemetry.addForegroundActivity() }
            val user = runBlocking { telemetry.getUser("user", "client") }!!
            val dao = Room.databaseBuilder(context, TelemetryDatabase::class.java, "telemetry_db").build().telemetryDao()
            // Each call plants one completed entry, dated one day back, with tripRecorded true.
            fun yesterday() = runBlocking { dao.insert(TelemetryEntry(0, user.id, Date(System.currentTimeMillis() - 86_400_000), true, false, true, null)) }
            fun completed() = runBlocking { telemetry.getCompletedUserTelemetryEntries(user).entries.size }

            yesterday()
            // A stored bearer token with no expiry lets the worker upload without asking this
            // server for a token, so the first request taken is the upload itself.
            PreferencesStorage(context, "Driving.Auth.client").apply { setString("access_token", "AT"); setString("token_type", "bearer") }
            failing.enqueue(MockResponse().setResponseCode(503))
            assertEquals(FAILED to 1, TestSdk.runWorker(UploadTelemetryWorker::class.java).state to completed())
            val request = failing.takeRequest()
            val (name, json) = unzip(request.body.readByteArray())
            assertEquals("telemetry.json" to TripDataHash.INSTANCE.getHash(json), name to request.getHeader("X-REQ-CHCK"))
            failing.enqueue(MockResponse().setResponseCode(410))
            // A 410 still ends the run as FAILED, but the entry is deleted.
            assertEquals(FAILED to 0, TestSdk.runWorker(UploadTelemetryWorker::class.java).state to completed())

            yesterday()
            Configuration.Builder().drivingServerUrl(gateway.url()).build().save(context)
            // Dropping the stored token makes the worker fetch a new one from the gateway.
            context.getSharedPreferences("Driving.Auth.client", 0).edit().clear().commit()
            assertEquals(SUCCEEDED to 0, TestSdk.runWorker(UploadTelemetryWorker::class.java).state to completed())
            val sent = JsonParser.parseString(unzip(gateway.telemetry.single()).second).asJsonObject
            assertEquals("user", sent["user"].asJsonObject["userId"].asString)
            // Only the planted day is sent, not today's.
            assertEquals(listOf(true), sent["entries"].asJsonArray.map { it.asJsonObject["tripRecorded"].asBoolean })
            // Today's entry is not complete and stays.
            assertEquals(true, runBlocking { dao.getLatestUserTelemetryEntry(user.id, Date(0)) }!!.foregroundActivity)
        }
    }
}
