package com.brilabex.aura.notification.fcm

import android.app.NotificationManager
import android.content.Context
import com.brilabex.aura.utils.GuiUtils

/**
 * Shows notification about the promo campaign built from the "title" and "message" data properties.
 * Action address is sent inside the push message as "action_url" data property, defaulting to DEFAULT_ACTION_URL.
 * Property "campaign_id" is passed to the notification as well.
 */
class PromoMessageHandler(
    data: Map<String, String>,
    context: Context
) : MessageHandler(data, context) {

    override fun handleReceived() {
        // A missing campaign id becomes an empty string. Title and message pass on as they are,
        // possibly null.
        val campaignId = data["campaign_id"] ?: ""
        val actionUrl = data["action_url"] ?: DEFAULT_ACTION_URL
        // Without a notification service nothing can be shown, so the push is dropped.
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        // The fixed id makes a newer promo replace the one still shown, rather than stacking.
        manager.notify(
            NOTIFICATION_ID,
            GuiUtils.getPromoNotification(context, data["title"], data["message"], campaignId, actionUrl)
        )
    }

    companion object {
        private const val NOTIFICATION_ID = 2
        const val PUSH_TYPE = "Promo_notification"

        const val EXTRA_CAMPAIGN_ID = "promo.campaign_id"
        const val PARAM_CAMPAIGN_ID = "Campaign id"

        const val ACTION_OPENED = "opened"
        const val ACTION_DISMISSED = "dismissed"

        const val DEFAULT_ACTION_URL = "com.brilabex.aura://mysygic"
    }
}
