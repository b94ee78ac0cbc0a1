/*
 * Turns a broadcast carrying a notification event type into one analytics event. The event type
 * extra names the event, and the optional action and campaign id extras become its parameters.
 * Broadcasts without the event type extra are dropped.
 */
package com.brilabex.aura.notification.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.brilabex.aura.analytics.AnalyticsLogger
import com.brilabex.aura.analytics.AnalyticsLogging

class NotificationLoggingReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (context != null && intent != null) {
            if (!intent.hasExtra(EXTRA_EVENT_TYPE)) return
            val params = hashMapOf<String, String>()
            if (intent.hasExtra(EXTRA_ACTION)) {
                // An extra that is present but not a string still gives an empty value rather than
                // being skipped.
                params[PARAM_ACTION] = intent.getStringExtra(EXTRA_ACTION) ?: ""
            }
            if (intent.hasExtra(PromoMessageHandler.EXTRA_CAMPAIGN_ID)) {
                params[PromoMessageHandler.PARAM_CAMPAIGN_ID] = intent.getStringExtra(PromoMessageHandler.EXTRA_CAMPAIGN_ID) ?: ""
            }
            AnalyticsLogging(context).logEvent(intent.getStringExtra(EXTRA_EVENT_TYPE) ?: "", params, AnalyticsLogger.EventType.Event)
        }
    }

    companion object {
        const val EXTRA_EVENT_TYPE = "notification.event_type"
        const val EXTRA_ACTION = "notification.action"
        const val PARAM_ACTION = "action"
    }
}
