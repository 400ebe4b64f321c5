/*
 * Posts and removes status bar notifications through a single, lazily created instance.
 * createNotification builds a notification whose tap opens the given intent and posts it under
 * eventId. cancel removes a notification by the same kind of id.
 */
package ru.lanmeno.shtrafy.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import ru.lanmeno.shtrafy.R;

/**
 * Helper for managing status bar notifications.
 */
@SuppressWarnings({"deprecation"})
public class NotificationsHelper {

    // volatile lets the double-checked locking in getInstance publish a fully built instance to
    // other threads without locking on every call.
    private static volatile NotificationsHelper sInstance;

    /**
     * Create instance. No need to synchronize.
     */
    private NotificationsHelper() {

    }

    /**
     * Get instance. No need to synchronize.
     *
     * @return {@link ru.lanmeno.shtrafy.helper.NotificationsHelper} instance.
     */
    public static NotificationsHelper getInstance() {
        if (sInstance == null) {
            synchronized (NotificationsHelper.class) {
                if (sInstance == null) {
                    sInstance = new NotificationsHelper();
                }
            }
        }
        return sInstance;
    }

    public void createNotification(Context context, int eventId,
                          CharSequence title, CharSequence message, Intent intent) {

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setTicker(message)
                .setContentText(message)
                .setContentIntent(PendingIntent
                        .getActivity(context, eventId, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(title)
                .setVibrate(new long[]{0L, 1000L})
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);

        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = nb.build();
        manager.notify(eventId, notification);
    }

    public void cancel(Context context, int orderId) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes only the notification posted with this id, which must be the eventId given to
        // createNotification; an id with no notification does nothing.
        notificationManager.cancel(orderId);
    }
}
