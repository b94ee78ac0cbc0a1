/*
 * Implemented by the host app. Each notification is paired with the id it is shown under.
 */
package com.brilabex.driving.notification

import android.app.Notification

/**
 * The host app's notifications for the service's foreground state: one while trips are being
 * detected, and optionally one while a trip runs (null when there is none).
 */
interface NotificationProvider {
    fun getTripDetectionNotification(): Notification
    fun getTripDetectionNotificationId(): Int
    fun getTripStartedNotification(): Notification?
    fun getTripStartedNotificationId(): Int
}
