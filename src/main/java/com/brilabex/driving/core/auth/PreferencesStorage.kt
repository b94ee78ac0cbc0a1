/*
 * The auth library's Storage interface is backed by one SharedPreferences file per name;
 * UploadDataWorker names one per client, so every client keeps its own session.
 */
package com.brilabex.driving.core.auth

import android.content.Context
import auth.Storage

/**
 * The token library's session kept in the SharedPreferences file of the given name.
 */
internal class PreferencesStorage(context: Context, name: String) : Storage {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    override fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    override fun setString(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * SharedPreferences cannot report a missing int, so contains decides between the stored value
     * and the caller's default, which may be null.
     */
    override fun getInt(key: String, defaultValue: Int?): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else defaultValue

    override fun setInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    override fun getLong(key: String, defaultValue: Long?): Long? =
        if (prefs.contains(key)) prefs.getLong(key, 0) else defaultValue

    override fun setLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()
}
