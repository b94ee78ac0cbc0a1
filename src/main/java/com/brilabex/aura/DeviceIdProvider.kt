/*
 * Shares two device IDs with other apps through a content provider, backed by the default shared
 * preferences. A query returns a one-column cursor holding the app device ID, or the Android ID
 * when none is stored. An insert checks that the value parses as a UUID and then stores it as the
 * customer ID, while delete and update are refused. The companion functions read and write the
 * same preference keys, so in-process code and other apps see the same values.
 */
package com.brilabex.aura

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log
import com.brilabex.aura.utils.Utils
import java.util.UUID
import androidx.preference.PreferenceManager

/**
 * Content provider for reading the App device ID and setting the Customer device ID.
 * Both IDs are kept in the default shared preferences.
 */
class DeviceIdProvider : ContentProvider() {

    companion object {
        private const val TAG = "DeviceIdProvider"
        private const val KEY_APP_DEVICE_ID = "AppDeviceId"
        private const val KEY_CUSTOMER_DEVICE_ID = "CustomerDeviceId"

        @JvmStatic
        fun getCustomerId(context: Context): String? {
            return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_CUSTOMER_DEVICE_ID, null)
        }

        @JvmStatic
        fun setAppId(id: String, context: Context) {
            setId(id, KEY_APP_DEVICE_ID, context)
        }

        @JvmStatic
        fun setCustomerId(id: String, context: Context) {
            setId(id, KEY_CUSTOMER_DEVICE_ID, context)
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background,
         * so a later getCustomerId in this process sees the new value right away.
         */
        private fun setId(id: String, key: String, context: Context) {
            PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(key, id)
                .apply()
        }
    }

    /**
     * Both authorities map path "id" to code 1. Any other URI matches NO_MATCH and falls into the
     * else branches below.
     */
    private val uriMatcher = UriMatcher(UriMatcher.NO_MATCH).apply {
        addURI("com.brilabex.fleet.provider", "id", 1)
        addURI("com.brilabex.truck.provider", "id", 1)
    }

    /**
     * Always reports 0 rows deleted; the stored IDs can only be replaced through insert.
     */
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        Log.e(TAG, "Delete not supported")
        return 0
    }

    override fun getType(uri: Uri): String? {
        return when (uriMatcher.match(uri)) {
            1 -> {
                "vnd.android.cursor.item/vnd.com.brilabex.aura.provider.id"
            }
            else -> {
                null
            }
        }
    }

    /**
     * Returns the same uri on success, or null when the URI doesn't match, the "id" value is
     * missing, or the value doesn't parse. For example, {"id": "abc"} makes UUID.fromString throw,
     * so null is returned and nothing is stored.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        when (uriMatcher.match(uri)) {
            1 -> {
                val newId = values?.getAsString("id")
                if (newId == null) {
                    Log.e(TAG, "No value found for key 'id' or value is null.")
                    return null
                }
                try {
                    UUID.fromString(newId)
                } catch (ex: IllegalArgumentException) {
                    Log.e(TAG, "Inserted ID is not in UUIDv4 format")
                    return null
                }
                setCustomerId(newId, context!!)
            }
            else -> {
                return null
            }
        }
        return uri
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {
        var cursor: MatrixCursor? = null
        when (uriMatcher.match(uri)) {
            1 -> {
                // If no app device ID has been stored, the Android ID is returned instead, so a
                // matched query always yields exactly one row in column "ID".
                val appId = PreferenceManager.getDefaultSharedPreferences(context!!).getString(KEY_APP_DEVICE_ID, null)
                    ?: Utils.getAndroidId(context)
                cursor = MatrixCursor(arrayOf("ID"))
                cursor.addRow(arrayOf(appId))
            }
            else -> Log.e(TAG, "Invalid URI! Use com.brilabex.aura.provider/id")
        }
        // Null for an unmatched URI.
        return cursor
    }

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int {
        Log.e(TAG, "Update not supported, use insert()")
        return 0
    }

    /**
     * Nothing to set up: each call fetches the preferences itself.
     */
    override fun onCreate(): Boolean {
        return true
    }
}
