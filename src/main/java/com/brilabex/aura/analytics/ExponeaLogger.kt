/*
 * Accepts every AnalyticsLogger call and discards it, since all five overrides have empty bodies,
 * so the AnalyticsLogging fan-out to it has no effect.
 */
package com.brilabex.aura.analytics

import android.content.Context

class ExponeaLogger(context: Context) : AnalyticsLogger(context) {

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
