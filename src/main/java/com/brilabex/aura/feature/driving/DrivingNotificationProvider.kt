/*
 * Supplies the driving SDK's notifications. Trip detection uses the app's default notification
 * under the fixed id 4275, and no trip-started notification is given: it returns null with id -1.
 */
package com.brilabex.aura.feature.driving

import android.app.Notification
import android.content.Context
import com.brilabex.aura.utils.GuiUtils
import com.brilabex.driving.notification.NotificationProvider

class DrivingNotificationProvider(val context: Context) : NotificationProvider {

    override fun getTripDetectionNotification(): Notification {
        return GuiUtils.getDefaultNotification(context)
    }

    override fun getTripDetectionNotificationId(): Int {
        return 4275
    }

    override fun getTripStartedNotification(): Notification? {
        return null
    }

    override fun getTripStartedNotificationId(): Int {
        return -1
    }
}
