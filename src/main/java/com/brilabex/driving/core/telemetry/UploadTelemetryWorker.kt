/*
 * Gathers a user's completed telemetry entries, serializes them to JSON, zips that JSON into a
 * single-entry archive in the user's directory and uploads it along with a hash of the JSON.
 * doWork drives the path: fetch the entries, stop with success if there are none or the archive
 * can't be written, then send. Stored entries are deleted only after a successful upload or an
 * HTTP 410. The archive is deleted after every send attempt.
 */
package com.brilabex.driving.core.telemetry

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.brilabex.driving.core.common.ExtensionsKt
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.TripDataHash
import com.brilabex.driving.core.common.UploadDataWorker
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.common.headerString
import com.brilabex.driving.core.telemetry.api.TelemetryUploadApi
import com.brilabex.driving.core.telemetry.db.UserTelemetryEntries
import com.brilabex.driving.core.user.User
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.await
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

internal class UploadTelemetryWorker(context: Context, params: WorkerParameters) :
    UploadDataWorker(context, params) {

    /**
     * Dates use the ISO_8601_FORMAT pattern, and null fields are written as explicit JSON nulls
     * rather than omitted.
     */
    private val gson: Gson = GsonBuilder()
        .setDateFormat(ExtensionsKt.ISO_8601_FORMAT)
        .serializeNulls()
        .create()

    private val telemetryManager: TelemetryManager = TelemetryManager.getInstance(context)
    override val dataDescription = "telemetry"

    override suspend fun doWork(user: User): ListenableWorker.Result {
        // A missing telemetry user counts as success, so WorkManager does not rerun this work.
        val userTelemetryEntries = getUserTelemetryEntries(user) ?: return ListenableWorker.Result.success()
        Logger.debug("Found ${userTelemetryEntries.entries.size} telemetry entries for user ${user.userId}.")

        if (userTelemetryEntries.entries.isEmpty()) {
            return ListenableWorker.Result.success()
        }

        val json = createTelemetryJson(userTelemetryEntries)
        // The hash is taken over the uncompressed JSON string, not over the zip bytes that are
        // uploaded.
        val hash = TripDataHash.INSTANCE.getHash(json)
        // A failed write also returns success, and the entries stay stored for a later run.
        val telemetryFile = createTelemetryFile(json, user) ?: return ListenableWorker.Result.success()

        return sendTelemetryFile(telemetryFile, hash, user, userTelemetryEntries)
    }

    private fun createTelemetryJson(userTelemetryEntries: UserTelemetryEntries): String {
        return gson.toJson(userTelemetryEntries)
    }

    private suspend fun getUserTelemetryEntries(user: User): UserTelemetryEntries? {
        val telemetryUser = telemetryManager.getUser(user.userId, user.clientId)
        if (telemetryUser == null) {
            Logger.logD("Couldn't obtain telemetry user.")
            return null
        }

        return telemetryManager.getCompletedUserTelemetryEntries(telemetryUser)
    }

    private suspend fun createTelemetryFile(json: String, user: User): File? {
        // The fixed name means each run overwrites any archive left in the same directory.
        val telemetryFile = File(user.dirPath, "telemetry.zip")

        val fileCreated = withContext(Dispatchers.IO) {
            try {
                // The nested use blocks close the zip, buffer and file streams in reverse order.
                // Closing the zip stream finishes the archive before true is returned.
                FileOutputStream(telemetryFile).use { fileOutputStream ->
                    BufferedOutputStream(fileOutputStream).use { bufferedOutputStream ->
                        ZipOutputStream(bufferedOutputStream).use { zipOutputStream ->
                            val entry = ZipEntry("telemetry.json")
                            zipOutputStream.putNextEntry(entry)
                            // Kotlin's toByteArray encodes as UTF-8.
                            zipOutputStream.write(json.toByteArray())
                            zipOutputStream.closeEntry()
                        }
                    }
                }
                true
            } catch (e: Exception) {
                Logger.logE("Failed to create telemetry file: ${e.message}")
                e.printStackTrace()
                false
            }
        }

        return if (fileCreated) telemetryFile else null
    }

    private suspend fun sendTelemetryFile(
        telemetryFile: File,
        hash: String,
        user: User,
        userTelemetryEntries: UserTelemetryEntries
    ): ListenableWorker.Result {
        // A new Retrofit instance is built on each call, with a default base URL used when the
        // configuration has none.
        val retrofit = Retrofit.Builder()
            .baseUrl(configuration.drivingServerUrl ?: "https://device-gateway.example/")
            .client(Utils.INSTANCE.httpClient)
            .build()

        val service = retrofit.create(TelemetryUploadApi::class.java)
        val body = RequestBody.create(MediaType.parse("application/zip"), telemetryFile)

        val result = withContext(Dispatchers.IO) {
            try {
                service.sendTelemetry(
                    getAuthHeaders(),
                    hash,
                    user.userId,
                    user.userType.headerString(),
                    body = body
                ).await()
                Logger.logD("Telemetry file uploaded successfully.")
                // Entries are removed only after await returns without throwing. Only the exact
                // entries read earlier are deleted, so rows added since then survive.
                telemetryManager.delete(userTelemetryEntries.entries)
                ListenableWorker.Result.success()
            } catch (e: HttpException) {
                e.printStackTrace()
                Logger.logW("Error while sending telemetry. Code:${e.code()} Message:${e.message()}")
                // A 410 drops the entries so they are never resent, yet still reports failure. Any
                // other HTTP code keeps them.
                if (e.code() == 410) {
                    telemetryManager.delete(userTelemetryEntries.entries)
                }
                ListenableWorker.Result.failure()
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logW("Error while sending telemetry. Message:${e.message}")
                // Result.failure ends this work without a WorkManager retry.
                ListenableWorker.Result.failure()
            }
        }

        // Every exception is caught inside withContext, so this cleanup runs after both success
        // and failure.
        telemetryFile.delete()
        return result
    }
}
