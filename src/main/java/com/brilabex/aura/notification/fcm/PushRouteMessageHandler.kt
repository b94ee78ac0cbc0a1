package com.brilabex.aura.notification.fcm

import android.app.NotificationManager
import android.content.Context
import android.preference.PreferenceManager
import com.brilabex.aura.utils.GuiUtils

/**
 * Shows notification about a pushed route.
 * Route url is sent as "url" data property.
 * Each notification gets the next id stored in the default shared preferences.
 */
class PushRouteMessageHandler(
    data: Map<String, String>,
    context: Context
) : MessageHandler(data, context) {

    override fun handleReceived() {
        // A route push without a url is ignored and does not use up an id.
        val url = data["url"] ?: return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager? ?: return
        val notification = GuiUtils.getPushRouteNotification(context, data["title"], url) ?: return

        val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The first route gets 15001 and each later one 15002, 15003 and so on, so route
        // notifications stack instead of replacing each other.
        val lastId = sharedPrefs.getInt("pref.push_route_notif_id", NOTIFICATION_ID)
        val id = lastId + 1
        manager.notify(id, notification)
        // The id is stored only after notify. apply() writes in the background.
        sharedPrefs.edit().putInt("pref.push_route_notif_id", id).apply()
    }

    companion object {
        const val PUSH_TYPE = "Push_route"

        const val ACTION_OPENED_BACKGROUND = "opened_background"
        const val ACTION_OPENED_FOREGROUND = "opened_foreground"
        const val ACTION_DISMISSED = "dismissed"

        private const val NOTIFICATION_ID = 15000
    }
}
