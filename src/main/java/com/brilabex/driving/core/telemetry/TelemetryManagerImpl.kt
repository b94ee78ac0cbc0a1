/*
 * Records daily per-user usage flags in a local Room database and schedules a daily background
 * upload of them. Each activity call resolves the signed-in user to a database row id, loads or
 * creates today's entry, applies a flag change, and writes only when needed. The cached user, row
 * id and entry are shared mutable state that is reset whenever the signed-in user changes.
 * Scheduling runs on an IO coroutine, brings the stored network settings in line with the
 * configuration, and then enqueues one unique periodic work request.
 */
package com.brilabex.driving.core.telemetry

import android.content.Context
import android.os.Build
import androidx.room.Room
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import com.brilabex.driving.Configuration
import com.brilabex.driving.core.common.Utils
import com.brilabex.driving.core.common.getAppVersion
import com.brilabex.driving.core.common.getWorkManagerNetworkType
import com.brilabex.driving.core.telemetry.db.ClientInfo
import com.brilabex.driving.core.telemetry.db.DeviceInfo
import com.brilabex.driving.core.telemetry.db.TelemetryDatabase
import com.brilabex.driving.core.telemetry.db.TelemetryEntry
import com.brilabex.driving.core.telemetry.db.TelemetrySettings
import com.brilabex.driving.core.telemetry.db.UserTelemetryEntries
import com.brilabex.driving.core.telemetry.util.DateUtil
import com.brilabex.driving.core.user.User
import com.brilabex.driving.core.user.UserManager
import java.util.concurrent.TimeUnit
import com.brilabex.driving.core.telemetry.db.User as DbUser

internal class TelemetryManagerImpl(context: Context) : TelemetryManager {
    private val database = Room.databaseBuilder(
        context.applicationContext,
        TelemetryDatabase::class.java,
        "telemetry_db"
    ).build()

    private val clientInfo = ClientInfo(
        "2.3.3",
        context.getAppVersion(),
        DeviceInfo(
            Utils.INSTANCE.getDeviceName(),
            "Android",
            Build.VERSION.SDK_INT.toString()
        )
    )

    private var currentUser: User? = null
    /**
     * Holds -1 until checkCurrentUser has resolved the signed-in user to a database row.
     */
    private var currentUserId: Long = -1
    private var currentEntry: TelemetryEntry? = null
    /**
     * Set after a successful enqueue, so a later call with unchanged settings can skip enqueuing
     * again.
     */
    internal var uploadScheduled = false

    private var scheduleUploadJob: Job? = null

    /**
     * Returns false when no user is set, and callers then drop the event. On a user change it
     * finds or inserts the user's row and clears the cached entry, so the previous user's entry is
     * never modified.
     */
    private suspend fun checkCurrentUser(): Boolean {
        if (!UserManager.INSTANCE.isCurrentUserSet()) {
            return false
        }

        val user = UserManager.INSTANCE.currentUser
        if (currentUser == null || currentUser != user) {
            currentUser = user
            currentUserId = database.userDao().getUser(user.userId, user.clientId)?.id
                ?: database.userDao().insert(DbUser(0, user.userId, user.clientId))
            currentEntry = null
        }
        return true
    }

    /**
     * The action mutates the entry and returns true if it changed anything. A cached entry is
     * reused only while its date is today, so an entry cached yesterday is replaced by a fresh
     * default one.
     */
    private suspend fun modifyCurrentEntry(action: (TelemetryEntry) -> Boolean) {
        if (!checkCurrentUser()) {
            return
        }

        var entry = currentEntry
        var exists = true
        if (entry == null) {
            entry = database.telemetryDao().getLatestUserTelemetryEntry(currentUserId, DateUtil.INSTANCE.today())
            if (entry == null) {
                exists = false
                entry = TelemetryEntry.createDefault(currentUserId, clientInfo)
            }
            currentEntry = entry
        } else if (!DateUtil.INSTANCE.isToday(entry.date)) {
            exists = false
            entry = TelemetryEntry.createDefault(currentUserId, clientInfo)
            currentEntry = entry
        }

        val isModified = action(entry)

        // Existing rows are updated only when the action reports a change. New rows are always
        // inserted, and the generated id is stored so that later calls update the same row.
        if (exists) {
            if (isModified) {
                database.telemetryDao().update(entry)
            }
        } else {
            entry.id = database.telemetryDao().insert(entry)
        }
    }

    override suspend fun addBackgroundActivity() {
        // Reports a change only on the first set: if the flag was already true, !true gives false
        // and no update happens.
        modifyCurrentEntry { !it.backgroundActivity.also { _ -> it.backgroundActivity = true } }
    }

    override suspend fun addForegroundActivity() {
        modifyCurrentEntry { !it.foregroundActivity.also { _ -> it.foregroundActivity = true } }
    }

    override suspend fun addTripActivity() {
        // Reports a change unless both flags were already true; for example, background true and
        // trip false gives !false, which is true.
        modifyCurrentEntry { !(it.tripRecorded && it.backgroundActivity).also { _ ->
            it.tripRecorded = true
            it.backgroundActivity = true
        } }
    }

    override suspend fun getUser(userId: String, clientId: String): DbUser? {
        return database.userDao().getUser(userId, clientId)
    }

    override suspend fun getCompletedUserTelemetryEntries(user: DbUser): UserTelemetryEntries {
        return UserTelemetryEntries(
            user,
            database.telemetryDao().getCompletedUserTelemetryEntries(user.id, DateUtil.INSTANCE.today())
        )
    }

    override suspend fun delete(list: List<TelemetryEntry>) {
        database.telemetryDao().delete(list)
    }

    override fun scheduleUploading(context: Context) {
        // Cancels any scheduling still in progress, so that only the most recent call enqueues
        // work.
        scheduleUploadJob?.cancel()
        scheduleUploadJob = CoroutineScope(Dispatchers.IO).launch {
            val configuration = Configuration.getOrCreate(context)

            // On the first run the settings are inserted from the configuration. Settings that no
            // longer conform are overwritten, which forces a re-enqueue. The job returns early
            // only when the settings match and an upload is already scheduled.
            val existingSettings = database.telemetryDao().getSettings()
            if (existingSettings == null) {
                database.telemetryDao().insert(
                    TelemetrySettings(
                        sendOnMobileData = configuration.sendOnMobileData,
                        sendInRoaming = configuration.sendInRoaming
                    )
                )
            } else {
                if (!TelemetryManagerImplKt.conforms(existingSettings, configuration)) {
                    existingSettings.sendOnMobileData = configuration.sendOnMobileData
                    existingSettings.sendInRoaming = configuration.sendInRoaming
                    database.telemetryDao().update(existingSettings)
                } else if (uploadScheduled) {
                    return@launch
                }
            }

            val networkType = configuration.getWorkManagerNetworkType()
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(networkType)
                .build()

            // Runs once a day, the first time after one hour. Failed runs retry with linear
            // backoff based on one hour.
            val uploadWorkRequest = PeriodicWorkRequestBuilder<UploadTelemetryWorker>(
                1, TimeUnit.DAYS)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1, TimeUnit.HOURS)
                .setInitialDelay(1, TimeUnit.HOURS)
                .build()

            // Stops here if a newer call has cancelled this job, so a stale request cannot replace
            // the newer one.
            ensureActive()
            // REPLACE swaps out any request under the same unique name, so changed network
            // constraints take effect.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "UploadTelemetryWorker",
                ExistingPeriodicWorkPolicy.REPLACE,
                uploadWorkRequest)
            uploadScheduled = true
            scheduleUploadJob = null
        }
    }
}
