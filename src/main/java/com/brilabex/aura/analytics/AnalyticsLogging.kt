/*
 * Fans every analytics call out to a list of loggers that is chosen once, at construction. The
 * init block reads SettingsShared and either builds an ExponeaLogger followed by a
 * CrashlyticsHelper, or leaves the list empty so that every call does nothing. Later settings
 * changes have no effect unless loggers is reassigned. logEvent also writes a debug log line when
 * SettingsIni enables Android debugging.
 */
package com.brilabex.aura.analytics

import android.content.Context
import android.util.Log
import com.brilabex.aura.helpers.CrashlyticsHelper
import com.brilabex.aura.settings.SettingsIni
import com.brilabex.aura.settings.SettingsShared

class AnalyticsLogging(context: Context) : AnalyticsLogger(context) {

    companion object {
        const val TAG = "AnalyticsLogging"
    }

    var loggers: List<AnalyticsLogger>

    init {
        // The loggers are active when the shared settings are not available, or when both
        // settings flags 3 and 0 are set.
        val remoteConfigAvailable = with(SettingsShared.getInstance()) {
            if (this != null) {
                if (getBoolean(3)) {
                    getBoolean(0)
                } else false
            } else {
                true
            }
        }
        // Example: flag 3 set and flag 0 clear gives false, so the list is empty; with the list
        // filled, each call reaches Exponea before Crashlytics.
        loggers = if (remoteConfigAvailable) listOf(ExponeaLogger(context), CrashlyticsHelper(context)) else emptyList()
    }

    override fun onStartSession() {
        loggers.forEach { it.onStartSession() }
    }

    override fun onEndSession() {
        loggers.forEach { it.onEndSession() }
    }

    override fun setCustomKey(key: String, value: String) {
        loggers.forEach { it.setCustomKey(key, value) }
    }

    override fun logException(throwable: Throwable) {
        loggers.forEach { it.logException(throwable) }
    }

    override fun logEvent(event: String, params: Map<String, String>?, eventType: EventType) {
        if (SettingsIni.getInstance().androidDebug) {
            Log.d(TAG, "Logging event:'$event' type:$eventType params:$params")
        }

        loggers.forEach {
            it.logEvent(event, params, eventType)
        }
    }
}
