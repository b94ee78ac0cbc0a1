/*
 * Declares the telemetry operations the library uses and hands out one shared implementation.
 * Callers record trip, foreground and background activity, read a user's completed entries, delete
 * entries once they are handled, and schedule the upload work. getInstance chooses a recording
 * implementation, or a fake in test mode.
 */
package com.brilabex.driving.core.telemetry

import android.content.Context
import com.brilabex.driving.Driving
import com.brilabex.driving.core.telemetry.db.TelemetryEntry
import com.brilabex.driving.core.telemetry.db.User
import com.brilabex.driving.core.telemetry.db.UserTelemetryEntries

/**
 * Records app and trip activity for telemetry and schedules its uploading.
 */
interface TelemetryManager {

    suspend fun getCompletedUserTelemetryEntries(user: User): UserTelemetryEntries

    fun scheduleUploading(context: Context)

    suspend fun delete(entries: List<TelemetryEntry>)

    /**
     * Returns null when this pair of ids has no row yet.
     */
    suspend fun getUser(userId: String, clientId: String): User?

    suspend fun addTripActivity()

    suspend fun addBackgroundActivity()

    suspend fun addForegroundActivity()

    companion object {
        /**
         * Volatile so a thread that reads a non-null value also sees a fully constructed manager.
         */
        @Volatile
        private var INSTANCE: TelemetryManager? = null

        /**
         * Returns the process-wide manager and creates it on the first call. Once it is set, the
         * same instance is returned even if test mode changes later.
         */
        fun getInstance(context: Context): TelemetryManager {
            // The volatile field is read once, so the fast path costs a single read once the
            // manager exists.
            var instance = INSTANCE
            if (instance == null) {
                synchronized(this) {
                    // Test mode gets the no-op fake, so nothing is recorded, deleted or scheduled.
                    instance = if (Driving.isTestModeEnabled) {
                        TelemetryManagerFake()
                    } else {
                        TelemetryManagerImpl(context)
                    }
                    INSTANCE = instance
                }
            }

            // The value is non-null here: it was either read as already set or assigned inside the
            // lock.
            return instance!!
        }
    }
}
