package com.brilabex.driving.notification;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import kotlin.Pair;

/**
 * Singleton for saving a notification to shared preferences and restoring it as a backup
 * notification.
 */
public final class BackupNotification {
    public static final BackupNotification INSTANCE = new BackupNotification();

    private BackupNotification() {}

    private static final String DEFAULT_NOTIFICATION_TITLE = "Driving";
    private static final String DEFAULT_NOTIFICATION_TEXT = "Recording trips";
    /**
     * Used only by restore when no ID was saved.
     */
    private static final int DEFAULT_NOTIFICATION_ID = 456;

    private static final String PREF_NOTIFICATION_ID = "Notification.ID";
    private static final String PREF_NOTIFICATION_TITLE = "Notification.Title";
    private static final String PREF_NOTIFICATION_TEXT = "Notification.Text";
    private static final String PREF_NOTIFICATION_CHANNEL = "Notification.Channel";

    /**
     * Restores backup notification saved in shared preferences. Returns null if no backup
     * notification can be found
     *
     * @param context context used for reading the preferences and building the notification
     * @return pair of notification together with its ID
     */
    public Pair<Notification, Integer> restore(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A saved channel marks that a backup exists. Without it nothing is restored, even if a
        // title, text or ID were stored.
        String notificationChannel = sharedPreferences.getString(PREF_NOTIFICATION_CHANNEL, null);

        if (notificationChannel == null) {
            return null;
        }

        // A null passed to putString removes the key, so a missing title or text falls back to the
        // defaults here.
        Notification restoredNotification = new NotificationCompat.Builder(context, notificationChannel)
            .setSmallIcon(context.getApplicationInfo().icon)
            .setContentTitle(sharedPreferences.getString(PREF_NOTIFICATION_TITLE, DEFAULT_NOTIFICATION_TITLE))
            .setContentText(sharedPreferences.getString(PREF_NOTIFICATION_TEXT, DEFAULT_NOTIFICATION_TEXT))
            .build();

        int notificationId = sharedPreferences.getInt(PREF_NOTIFICATION_ID, DEFAULT_NOTIFICATION_ID);

        return new Pair<>(restoredNotification, notificationId);
    }


    /**
     * Writes notification with its ID to shared preferences
     *
     * @param context application context
     * @param notification notification object to be saved
     * @param notificationId backing notification ID
     */
    public void save(Context context, Notification notification, int notificationId) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        CharSequence title;
        CharSequence text;

        // Channel IDs exist only from Android O. On older versions no channel is written, so
        // restore returns null unless a channel was saved earlier.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            editor.putString(PREF_NOTIFICATION_TITLE, title == null ? null : title.toString());
            text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            editor.putString(PREF_NOTIFICATION_TEXT, text == null ? null : text.toString());
            editor.putString(PREF_NOTIFICATION_CHANNEL, notification.getChannelId());
        } else {
            title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            editor.putString(PREF_NOTIFICATION_TITLE, title == null ? null : title.toString());
            text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
            editor.putString(PREF_NOTIFICATION_TEXT, text == null ? null : text.toString());
        }
        // The ID is written on every version, even when no channel is saved.
        editor.putInt(PREF_NOTIFICATION_ID, notificationId);
        // apply updates the in-memory values at once and writes to disk in the background, so an
        // immediate restore sees them.
        editor.apply();
    }
}
