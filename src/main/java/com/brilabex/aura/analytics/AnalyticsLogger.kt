/*
 * Base type for analytics back ends: each subclass is built with a Context and implements custom
 * keys, exception reporting, typed event logging, and session start and end, while EventType
 * labels each logged event.
 */
package com.brilabex.aura.analytics

import android.content.Context

abstract class AnalyticsLogger(val context: Context) {

    abstract fun setCustomKey(key: String, value: String)
    abstract fun logException(throwable: Throwable)
    abstract fun logEvent(event: String, params: Map<String, String>?, eventType: EventType)
    abstract fun onStartSession()
    abstract fun onEndSession()

    enum class EventType {
        Event,
        TimedStart,
        TimedEnd,
        UserId,
        UserDetails,
        SessionStart,
        SessionEnd,
        CrashlyticsLog,
        EventFlurry,
        Unknown
    }
}
