package com.brilabex.aura.helpers

import android.content.Context
import com.brilabex.aura.analytics.AnalyticsLogger

/**
 * Every override is empty, so calls routed here are accepted and dropped.
 */
class CrashlyticsHelper(context: Context) : AnalyticsLogger(context) {

    override fun setCustomKey(key: String, value: String) {
    }

    override fun logException(throwable: Throwable) {
    }

    override fun logEvent(event: String, params: Map<String, String>?, eventType: AnalyticsLogger.EventType) {
    }

    override fun onStartSession() {
    }

    override fun onEndSession() {
    }
}
