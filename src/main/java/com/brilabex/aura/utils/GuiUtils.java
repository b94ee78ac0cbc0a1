package com.brilabex.aura.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.brilabex.aura.FlavorSpecific;
import com.brilabex.aura.R;
import com.brilabex.aura.notification.fcm.NotificationLoggingReceiver;
import com.brilabex.aura.notification.fcm.PromoMessageHandler;
import com.brilabex.aura.notification.fcm.PushRouteMessageHandler;

public class GuiUtils {
    /** The running navigation: the service's and the route's notifications. */
    private static final String CHANNEL_NAVIGATION = "navigation";
    /** Pushed messages: promos and routes. */
    private static final String CHANNEL_MESSAGES = "messages";

    private static volatile Notification sRouteNotification = null;

    public static void setupNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null)
            return;
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_NAVIGATION,
                context.getString(R.string.com_brilabex_channel_navigation), NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_MESSAGES,
                context.getString(R.string.com_brilabex_channel_messages), NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static int immutable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private static NotificationCompat.Builder builder(Context context, String channel, String title) {
        setupNotificationChannels(context);
        return new NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name));
    }

    /**
     * Logs the user dismissing the notification through NotificationLoggingReceiver.
     */
    private static PendingIntent dismissIntent(Context context, String pushType, String campaignId, int requestCode) {
        Intent intent = new Intent(context, NotificationLoggingReceiver.class)
                .putExtra(NotificationLoggingReceiver.EXTRA_EVENT_TYPE, pushType)
                .putExtra(NotificationLoggingReceiver.EXTRA_ACTION, PromoMessageHandler.ACTION_DISMISSED);
        if (campaignId != null)
            intent.putExtra(PromoMessageHandler.EXTRA_CAMPAIGN_ID, campaignId);
        return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutable());
    }

    /**
     * The foreground notification of the navigation service; a tap opens the app.
     */
    public static Notification getDefaultNotification(Context context) {
        return navigationBuilder(context, null).build();
    }

    private static NotificationCompat.Builder navigationBuilder(Context context, String title) {
        NotificationCompat.Builder builder = builder(context, CHANNEL_NAVIGATION, title).setOngoing(true);
        Intent main = FlavorSpecific.getMainActivityIntent(context);
        if (main != null)
            builder.setContentIntent(PendingIntent.getActivity(context, 0, main, PendingIntent.FLAG_UPDATE_CURRENT | immutable()));
        return builder;
    }

    /**
     * The notification of the route being guided, null while none is.
     */
    public static Notification getCurrentRouteNotification() {
        return sRouteNotification;
    }

    /**
     * Shows the instruction in the route's notification; null: no route is guided.
     */
    public static void setCurrentRouteNotification(Context context, String instruction) {
        sRouteNotification = instruction == null ? null : navigationBuilder(context, instruction).build();
    }

    /**
     * The screen was opened with intent (running: it was there already); a tapped message's
     * notification had put in what NotificationLoggingReceiver logs.
     */
    public static void logNotificationOpened(Context context, Intent intent, boolean running) {
        String pushType = intent != null ? intent.getStringExtra(NotificationLoggingReceiver.EXTRA_EVENT_TYPE) : null;
        if (pushType == null)
            return;
        Intent log = new Intent(context, NotificationLoggingReceiver.class).putExtras(intent);
        if (pushType.equals(PushRouteMessageHandler.PUSH_TYPE))
            log.putExtra(NotificationLoggingReceiver.EXTRA_ACTION, running
                    ? PushRouteMessageHandler.ACTION_OPENED_FOREGROUND : PushRouteMessageHandler.ACTION_OPENED_BACKGROUND);
        context.sendBroadcast(log);
    }

    public static Notification getPromoNotification(Context context, String title, String message, String campaignId, String actionUrl) {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)).setPackage(context.getPackageName())
                .putExtra(NotificationLoggingReceiver.EXTRA_EVENT_TYPE, PromoMessageHandler.PUSH_TYPE)
                .putExtra(NotificationLoggingReceiver.EXTRA_ACTION, PromoMessageHandler.ACTION_OPENED)
                .putExtra(PromoMessageHandler.EXTRA_CAMPAIGN_ID, campaignId);
        return builder(context, CHANNEL_MESSAGES, title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 1, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable()))
                .setDeleteIntent(dismissIntent(context, PromoMessageHandler.PUSH_TYPE, campaignId, 1))
                .build();
    }

    /**
     * Opens the app with the route url; null when the app has no screen to open it with.
     */
    public static Notification getPushRouteNotification(Context context, String title, String url) {
        Intent open = FlavorSpecific.getMainActivityIntent(context);
        if (open == null)
            return null;
        open.setAction(Intent.ACTION_VIEW).setData(Uri.parse(url))
                .putExtra(NotificationLoggingReceiver.EXTRA_EVENT_TYPE, PushRouteMessageHandler.PUSH_TYPE);
        return builder(context, CHANNEL_MESSAGES, title)
                .setContentText(url)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 2, open, PendingIntent.FLAG_UPDATE_CURRENT | immutable()))
                .setDeleteIntent(dismissIntent(context, PushRouteMessageHandler.PUSH_TYPE, null, 2))
                .build();
    }
}
