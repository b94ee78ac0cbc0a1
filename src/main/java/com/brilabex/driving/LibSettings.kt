/*
 * SharedPreferences file "Driving.LibSettings" stores the user identity, the country and the
 * detection, developer and logging switches. Every property goes straight to the preferences:
 * getters read each time, and setters write with apply, which updates memory at once and writes to
 * disk in the background.
 */
package com.brilabex.driving

import android.content.Context
import android.content.SharedPreferences
import com.brilabex.driving.core.common.ExtensionsKt

/**
 * The SDK's own state, kept in SharedPreferences so the service finds it after a restart. Every
 * instance reads and writes the preferences directly, so instances never disagree.
 */
class LibSettings private constructor(private val prefs: SharedPreferences) {
    /**
     * This is null until a value has been stored; storing null removes the key.
     */
    var clientId: String?
        get() = prefs.getString(KEY_CLIENT_ID, null)
        set(value) = prefs.edit().putString(KEY_CLIENT_ID, value).apply()

    var userId: String?
        get() = prefs.getString(KEY_USER_ID, null)
        set(value) = prefs.edit().putString(KEY_USER_ID, value).apply()

    /**
     * The ordinal is stored; a missing key reads as 0, the first UserType.
     */
    var userType: UserType
        get() = ExtensionsKt.toUserType(prefs.getInt(KEY_USER_TYPE, 0))
        set(value) = prefs.edit().putInt(KEY_USER_TYPE, value.ordinal).apply()

    var countryIso: String?
        get() = prefs.getString(KEY_COUNTRY_ISO, null)
        set(value) = prefs.edit().putString(KEY_COUNTRY_ISO, value).apply()

    var automaticTripDetectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTOMATIC_DETECTION, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTOMATIC_DETECTION, value).apply()

    var developerMode: Boolean
        get() = prefs.getBoolean(KEY_DEVELOPER_MODE, false)
        set(value) = prefs.edit().putBoolean(KEY_DEVELOPER_MODE, value).apply()

    /**
     * The default is Warning; a stored ordinal outside LogSeverity reads back as Info through
     * fromInt.
     */
    var loggingLevel: LogSeverity
        get() = LogSeverity.fromInt(prefs.getInt(KEY_LOGGING_LEVEL, LogSeverity.Warning.toInt()))
        set(value) = prefs.edit().putInt(KEY_LOGGING_LEVEL, value.toInt()).apply()

    companion object {
        private const val PREFS_NAME = "Driving.LibSettings"
        private const val KEY_CLIENT_ID = "clientId"
        private const val KEY_USER_ID = "userId"
        private const val KEY_USER_TYPE = "userType"
        private const val KEY_COUNTRY_ISO = "countryIso"
        private const val KEY_AUTOMATIC_DETECTION = "automaticTripDetectionEnabled"
        private const val KEY_DEVELOPER_MODE = "developerMode"
        private const val KEY_LOGGING_LEVEL = "loggingLevel"

        // Each call makes a cheap wrapper, but within a process getSharedPreferences returns the
        // same object for a given name, so every wrapper sees the same values.
        fun get(context: Context): LibSettings =
            LibSettings(context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE))
    }
}
