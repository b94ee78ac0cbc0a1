/*
 * Gives Room access to telemetry entries and the upload settings row. The two dated queries split
 * a user's entries at a single date. Entries before that date count as completed and are returned
 * for upload. The newest entry on or after it is the one returned as latest.
 */
package com.brilabex.driving.core.telemetry.db

import java.util.Date

interface TelemetryDao {

    /**
     * Returns null until the settings row has been inserted for the first time.
     */
    suspend fun getSettings(): TelemetrySettings?

    suspend fun insert(telemetrySettings: TelemetrySettings)

    suspend fun insert(telemetryEntry: TelemetryEntry): Long

    suspend fun update(telemetryEntry: TelemetryEntry)

    suspend fun update(telemetrySettings: TelemetrySettings)

    /**
     * Resolves to the newest entry for the user dated on or after date, or null if there is none.
     */
    suspend fun getLatestUserTelemetryEntry(userId: Long, date: Date): TelemetryEntry?

    /**
     * Resolves to the user's entries dated strictly before date, so no entry is in both this
     * result and the latest-entry query.
     */
    suspend fun getCompletedUserTelemetryEntries(userId: Long, date: Date): List<TelemetryEntry>

    suspend fun delete(telemetryEntry: TelemetryEntry)

    suspend fun delete(telemetryEntries: List<TelemetryEntry>)
}
