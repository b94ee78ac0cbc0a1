/*
 * Stores finished trip reports on disk and schedules their upload with WorkManager. addTrip runs
 * on a background coroutine. It refreshes the user's activity timestamp, then, unless uploads are
 * disabled, saveTrip writes a per-trip directory holding trip.zip and trip.info and links it to
 * the trip's meta record. sendReports then enqueues the single UploadTripWorker job. Both entry
 * points check dontUploadTrips, and sendReports cancels pending work when it is set.
 */
package com.brilabex.driving.core.report

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.gson.Gson
import com.brilabex.driving.Configuration
import com.brilabex.driving.Driving
import com.brilabex.driving.LibSettings
import com.brilabex.driving.core.common.FileManager
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.TripDataHash
import com.brilabex.driving.core.common.deleteDir
import com.brilabex.driving.core.common.getWorkManagerNetworkType
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.data.TripReport
import com.brilabex.driving.trips.LocalTripsPolicy
import com.brilabex.driving.trips.TripFileReader
import com.brilabex.driving.trips.TripPlatformData
import com.brilabex.driving.trips.TripUploadStatus
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TripReporter(val context: Context) {
    private val config: Configuration = Configuration.getOrCreate(context)
    private val libSettings: LibSettings by lazy { LibSettings.get(context) }
    /**
     * Read once at construction, so later changes to the config or to test mode do not reach this
     * instance.
     */
    private val dontUploadTrips =
        config.dontUploadTrips || Driving.isTestModeEnabled

    private fun createJson(report: TripReport): String {
        return report.toJson(context, libSettings).toString()
    }

    /**
     * When no meta file exists the path is an empty string rather than null, and saveTrip passes
     * that string on to getTripRecord.
     */
    private fun createTripReportInfo(report: TripReport, json: String): TripReportInfo {
        val stringTimeStamp = timestampSecString(report.startTime)
        val tripMetaFile = TripFileReader.getTripMetaFile(stringTimeStamp, context)

        val tripMetaFilePath = tripMetaFile?.canonicalPath ?: ""
        // The hash is taken over the same JSON string that is stored in trip.zip.
        val hash = TripDataHash.INSTANCE.getHash(json)
        return TripReportInfo(
            metaFilePath = tripMetaFilePath,
            hash = hash
        )
    }

    private suspend fun saveTrip(report: TripReport) {
        // The file and zip writes block, so they run on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val json = createJson(report)
            val reportsDir = File(FileManager.getUserDir(context), "reports")
            reportsDir.mkdirs()

            // Each trip gets its own directory under reports, named by the save time in
            // milliseconds.
            val tripDir = File(reportsDir, System.currentTimeMillis().toString())
            tripDir.mkdirs()
            // mkdirs returns false for a directory that already exists, so existence is checked
            // instead of its result.
            if (!tripDir.exists()) {
                Logger.logE("Failed to create trip directory: ${tripDir.canonicalPath}!")
                return@withContext
            }

            try {
                val tripZipFile = File(tripDir, "trip.zip")
                // The nested use blocks close the zip, buffer and file streams in that order,
                // which flushes the archive before trip.info is written.
                FileOutputStream(tripZipFile).use { fos ->
                    BufferedOutputStream(fos).use { bos ->
                        ZipOutputStream(bos).use { zip ->
                            val tripJsonEntry = ZipEntry("trip.json")
                            zip.putNextEntry(tripJsonEntry)
                            // String.toByteArray() encodes as UTF-8.
                            zip.write(json.toByteArray())
                            zip.closeEntry()
                        }
                    }
                }

                val tripReportInfo = createTripReportInfo(report, json)
                FileWriter(File(tripDir, "trip.info")).use { writer ->
                    writer.write(Gson().toJson(tripReportInfo))
                }

                // When a meta record is found, its platform file stores NotUploaded and this trip
                // directory, which ties the record to the pending upload.
                val tripRecord = TripFileReader.getTripRecord(tripReportInfo.metaFilePath)
                if (tripRecord != null) {
                    TripFileReader.writePlatformFile(
                        tripRecord,
                        TripPlatformData(
                            TripUploadStatus.NotUploaded,
                            tripDir.canonicalPath
                        )
                    )
                } else {
                    // A missing meta file is only reported as an error when local trips are
                    // enabled.
                    if (config.localTripsPolicy is LocalTripsPolicy.Enabled)
                        Logger.logE("Trip meta file was not found, but local trips are enabled.")
                }
                Logger.logD("New trip stored: ${tripZipFile.canonicalPath}")
            } catch (e: Exception) {
                // Any failure removes the whole trip directory, so no half-written trip.zip or
                // trip.info is left behind.
                Logger.logE("Failed to save trip. Error: ${e.message}")
                tripDir.deleteDir()
            }
        }
    }

    fun addTrip(tripReport: TripReport) {
        // Fire-and-forget: the call returns at once, and each call launches in a new scope that is
        // not tied to any lifecycle.
        CoroutineScope(Dispatchers.Default).launch {
            // Runs even when uploads are disabled.
            UserManager.INSTANCE.updateCurrentUserActivityTimestamp()

            if (dontUploadTrips)
                return@launch

            // saveTrip suspends until the files are written, so the upload is only scheduled
            // afterwards.
            saveTrip(tripReport)
            sendReports()
        }
    }

    fun cancelUpload() {
        // Uses the same unique work name that sendReports enqueues.
        WorkManager.getInstance(context).cancelUniqueWork("UploadTripWorker")
    }

    fun sendReports() {
        if (dontUploadTrips) {
            cancelUpload()
            return
        }

        val networkRequirements = config.getWorkManagerNetworkType()

        // Send all reports.
        val workManager = WorkManager.getInstance(context)
        val tripUploadWorkConstraints = Constraints.Builder()
            .setRequiredNetworkType(networkRequirements)
            .build()
        // If the worker asks for a retry, the delay grows exponentially from 1 minute.
        val tripUploadWorkerRequest = OneTimeWorkRequest.Builder(UploadTripWorker::class.java)
            .setConstraints(tripUploadWorkConstraints)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
            .build()
        // REPLACE drops any queued or running UploadTripWorker, so repeated calls leave exactly
        // one upload job.
        workManager.enqueueUniqueWork("UploadTripWorker", ExistingWorkPolicy.REPLACE, tripUploadWorkerRequest)
    }
}
