/*
 * Defines the rows of the telemetry store and the user-and-entries pair that is handed to upload.
 * An entry's activity flags are var, so an existing day's row can be changed in place and written
 * back with update.
 */
package com.brilabex.driving.core.telemetry.db

import java.util.Date

/**
 * One user's activity on one day: row of telemetry_entries, with ClientInfo and its DeviceInfo
 * kept in the same row.
 */
data class TelemetryEntry(
    var id: Long,
    val userId: Long,
    val date: Date,
    var tripRecorded: Boolean,
    var foregroundActivity: Boolean,
    var backgroundActivity: Boolean,
    val clientInfo: ClientInfo?
) {
    companion object {
        /**
         * Starts an entry at the current moment with every flag false. Its id is 0 until the row
         * is inserted.
         */
        fun createDefault(userId: Long, clientInfo: ClientInfo) =
            TelemetryEntry(0, userId, Date(), false, false, false, clientInfo)
    }
}

data class ClientInfo(val libVersion: String?, val appVersion: String?, val device: DeviceInfo?)

data class DeviceInfo(val deviceModel: String?, val osPlatform: String?, val osVersion: String?)

/**
 * The network settings the upload work was scheduled with: the single row of telemetry_settings.
 */
data class TelemetrySettings(
    val id: Long = 1,
    var sendOnMobileData: Boolean,
    var sendInRoaming: Boolean
)

/**
 * Row of users: a userId and clientId pair and the id its entries refer to.
 */
data class User(val id: Long, val userId: String, val clientId: String)

data class UserTelemetryEntries(val user: User, val entries: List<TelemetryEntry>)
