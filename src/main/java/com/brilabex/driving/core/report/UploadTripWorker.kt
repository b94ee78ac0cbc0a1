/*
 * Uploads a user's stored trip reports to the driving server as a background work job and decides,
 * per trip, whether its files are kept or deleted. doWork collects the entries under the user's
 * "reports" folder, and sendFiles handles them one at a time in the order the directory listing
 * gives. For each entry it picks trip.zip over trip.json, finds the trip hash, posts the report
 * and maps the outcome to a worker Result. It then writes an upload status beside the trip's
 * metadata and notifies the Driving instance. The loop stops at the first attempt whose worker
 * result is not success, so the remaining directories wait for a later run.
 */
package com.brilabex.driving.core.report

import android.content.Context
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import com.google.gson.Gson
import com.brilabex.driving.Driving
import com.brilabex.driving.UploadTripError
import com.brilabex.driving.UploadTripResult
import com.brilabex.driving.core.common.Logger
import com.brilabex.driving.core.common.TripDataHash
import com.brilabex.driving.core.common.UploadDataWorker
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.common.deleteDir
import com.brilabex.driving.core.common.headerString
import com.brilabex.driving.core.user.User
import com.brilabex.driving.core.user.UserManager
import com.brilabex.driving.trips.TripFileReader
import com.brilabex.driving.trips.TripPlatformData
import com.brilabex.driving.trips.TripUploadStatus
import java.io.File
import java.io.FileReader
import java.util.ArrayList
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.await
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Worker that ties the per-user upload run from UploadDataWorker to the report directories kept on
 * disk.
 */
internal class UploadTripWorker(context: Context, workerParams: WorkerParameters) : UploadDataWorker(context, workerParams) {

    override val dataDescription = "trips"


    /**
     * A user counts as stale when lastUpdatedTimestamp is at least 90 days old; a null timestamp
     * makes the let yield null, so the user is treated as fresh. A stale current user still
     * uploads. A stale other user, for example last updated 91 days ago, has its whole sandbox
     * deleted and nothing is sent.
     */
    private fun getFilesToSend(user: User): List<File> =
        if (user.lastUpdatedTimestamp?.let { Date().time - it >= TimeUnit.DAYS.toMillis(90) } == true) {
            if (user == UserManager.INSTANCE.currentUser) {
                getReports(user.dirPath)
            } else {
                Logger.logE("Deleting sandbox for clientId:${user.clientId} userId:${user.userId}")
                UserManager.INSTANCE.deleteUser(user)
                listOf()
            }
        } else {
            getReports(user.dirPath)
        }

    /**
     * Returns every entry of the reports folder, files and directories alike, with no filtering.
     * It returns an empty list when the folder is missing or cannot be listed. sendFiles treats
     * each entry as a trip directory.
     */
    private fun getReports(rootPath: String): List<File> {
        val result = ArrayList<File>(0)

        val reportsDirectory = File(rootPath, "reports")
        if (reportsDirectory.exists() && reportsDirectory.isDirectory) {
            reportsDirectory.listFiles()?.let {
                if (it.isNotEmpty()) {
                    result.addAll(it)
                }
            }
        }

        return result
    }

    /**
     * Fallback hash for trips that have no readable trip.info. A zip report uses the text of a
     * sibling trip.hash file as is, while a JSON report hashes its own content. Any read error is
     * logged and gives null, which makes sendFiles delete the trip.
     */
    private fun getTripHashOld(reportFile: File, type: ReportFileType): String? {
        try {
            return when (type) {
                ReportFileType.Zip -> {
                    reportFile.parentFile?.let { File(it, "trip.hash") }?.let {
                        FileReader(it).use { reader -> reader.readText() }
                    }
                }
                ReportFileType.Json -> {
                    val text = FileReader(reportFile).use { it.readText() }
                    TripDataHash.INSTANCE.getHash(text)
                }
                ReportFileType.None -> null
            }
        } catch (e: Exception) {
            Logger.logD("Error while getting trip hash old: ${e.message}")
        }

        return null
    }

    /**
     * Parses the trip.info file that sits next to the report file. A parse or read failure is
     * logged as an error, and a missing file is logged as a warning. Both return null, so the
     * caller falls back to the old hash and skips writing the upload status.
     */
    private fun getTripReportInfo(tripReportFile: File): TripReportInfo? {

        val parentDir = tripReportFile.parentFile
        if (parentDir == null) {
            return null
        } else {
            val fileInfo = File(parentDir, "trip.info")
            if (fileInfo.exists()) {
                try {
                    val json = FileReader(fileInfo).use { it.readText() }
                    return Gson().fromJson(json, TripReportInfo::class.java)

                } catch (e: Exception) { }

                Logger.logE("Error while reading trip report info '${fileInfo.canonicalPath}'.")
                return null
            }

            Logger.logW("Trip report info '${fileInfo.canonicalPath}' does not exist.")
            return null
        }
    }

    private suspend fun sendFiles(files: List<File>, user: User) = withContext(Dispatchers.IO) {

        // A fixed gateway is used when the configuration gives no server URL.
        val baseUrl = configuration.drivingServerUrl ?: "https://device-gateway.example/"
        val retrofit = Retrofit.Builder().baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .client(Utils.INSTANCE.getHttpClient())
            .build()
        val api = retrofit.create(ReportingApi::class.java)


        for (reportDirectory in files) {
            // When both report files exist, only trip.zip is uploaded.
            var reportFile = File(reportDirectory, "trip.zip")
            val type: ReportFileType
            if (reportFile.exists()) {
                type = ReportFileType.Zip
            } else {
                reportFile = File(reportDirectory, "trip.json")
                type = if (reportFile.exists()) ReportFileType.Json else ReportFileType.None
            }

            if (type == ReportFileType.None) {
                // no trip files
                Logger.logE("No trip files found in the directory ${reportDirectory.canonicalPath}")
                // A directory with neither report file can never be uploaded, so it is removed.
                reportDirectory.deleteDir()
                continue
            }

            val reportFileExt = when (type) {
                ReportFileType.Zip -> "zip"
                ReportFileType.Json -> "json"
                // Cannot be reached, because the None case has already continued above; it only
                // makes the when exhaustive.
                ReportFileType.None -> ""
            }

            // The content type follows the file kind, for example "application/zip".
            val requestBodyReport = RequestBody.create(MediaType.parse("application/$reportFileExt"), reportFile)

            val tripReportInfo = getTripReportInfo(reportFile)

            // The hash stored in trip.info takes precedence over the old lookup.
            val tripHash = tripReportInfo?.hash?: getTripHashOld(reportFile, type)
            if (tripHash == null) {
                Logger.logE("Failed to get trip hash for report: ${reportFile.canonicalPath}")
                reportDirectory.deleteDir()
                continue
            }

            val result = try {
                val response =
                    api.sendTrip(getAuthHeaders(), tripHash, user.userId, user.userType.headerString(), report = requestBodyReport).await()
                // The trip is deleted only after the server confirms the upload.
                reportDirectory.deleteDir()
                Logger.logD("Report sent successfully. TripID=${response.tripId}")
                RequestResult(UploadTripResult.TripUploaded(response.tripId), Result.success())
            }catch (e: HttpException) {
                when (e.code()) {
                    // These codes mean the server refuses this trip for good. The error detail is
                    // parsed from the response, the files are dropped, and success lets the loop
                    // move on to the next trip.
                    409,
                    410,
                    422 -> {
                        val uploadTripError = retrofit.getUploadTripError(e)
                        Logger.logW("Failed to send report. Trip will be deleted. HTTP error: ${e.code()} error code: $uploadTripError")
                        reportDirectory.deleteDir()
                        RequestResult(
                            UploadTripResult.TripUploadFailed(uploadTripError, e.code(), "Failed to send report. HTTP error: ${e.code()}", e, true),
                            Result.success()
                        )
                    }
                    // These are transient failures such as auth, rate limits or server errors. The
                    // files are kept and a retry is requested, which also stops this run.
                    401,
                    403,
                    429,
                    499,
                    in HttpError.ERROR_5XX_RANGE -> {
                        Logger.logW("Failed to send report (will be sent later again). HTTP error: ${e.code()}")
                        RequestResult(
                            UploadTripResult.TripUploadFailed(UploadTripError.UploadFailed, e.code(), "Failed to send report. HTTP error: ${e.code()}", e, false),
                            Result.retry()
                        )
                    }
                    else -> {
                        // Any other HTTP code drops the trip and fails the run.
                        Logger.logW("Failed to send report. Trip will be deleted. HTTP error: ${e.code()}")
                        reportDirectory.deleteDir()
                        RequestResult(
                            UploadTripResult.TripUploadFailed(UploadTripError.UploadFailed, e.code(), "Failed to send report. HTTP error: ${e.code()}", e, true),
                            Result.failure()
                        )
                    }
                }
            } catch (e: Exception) {
                // Non-HTTP errors such as network failures keep the files and report code -2, but
                // the run fails rather than retries.
                Logger.logW("Failed to send report. Exception: ${e.message}")
                RequestResult(
                    UploadTripResult.TripUploadFailed(UploadTripError.UploadFailed, -2, e.message ?: "", e, false),
                    Result.failure()
                )
            }

            // The status can only be recorded when trip.info was read, since it supplies the
            // metadata path.
            if (tripReportInfo != null) {
                TripFileReader.getTripRecord(tripReportInfo.metaFilePath)?.also { tripRecord ->
                    val uploadStatus = TripUploadStatus.fromUploadTripResult(result.uploadTripResult, Date())
                    val tripPlatformData = TripPlatformData(uploadStatus, reportDirectory.canonicalPath)
                    TripFileReader.writePlatformFile(tripRecord, tripPlatformData)
                }
            }

            // The listener hears about every attempt, including failures, and nothing happens when
            // no Driving instance exists.
            Driving.getNullableInstance()?.onTripUploaded(result.uploadTripResult)

            // Ends the run early, leaving the remaining directories untouched.
            if (result.workerResult != Result.success()) {
                return@withContext result.workerResult
            }
        }

        // Reached only when every trip was uploaded or permanently discarded.
        Result.success()
    }

    /**
     * Runs the file selection first, since it may delete a stale user before any upload.
     */
    override suspend fun doWork(user: User): Result = sendFiles(getFilesToSend(user), user)

    enum class ReportFileType {
        None, Zip, Json
    }

    /**
     * Pairs the outcome reported to listeners with the Result that controls the loop and the
     * worker.
     */
    class RequestResult(val uploadTripResult: UploadTripResult, val workerResult: Result)
}
