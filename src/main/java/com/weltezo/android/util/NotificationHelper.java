/*
 * Builds and posts notifications on the channel named by the notification_channel string, and
 * cancels them by the same integer id. Posting twice with one id replaces the earlier
 * notification. showNotification builds through buildNotification and hands the result to
 * postNotification. The only shared state is a lazily built sound URI used on pre-O devices.
 */
package com.weltezo.android.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.weltezo.android.R;

public class NotificationHelper {
    /**
     * Built once on first use and reused for every later notification on pre-O devices.
     */
    private static Uri soundUri;

    public static void showNotification(Context context, int id, String title, String content, Bitmap largeIcon, PendingIntent pendingIntent) {
        NotificationCompat.Builder n = buildNotification(context, title, content, largeIcon, pendingIntent);
        postNotification(context, n.build(), id);
    }

    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(id);
    }

    private static void postNotification(Context context, Notification notification, int notificationId) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, notification);
    }

    /**
     * setOnlyAlertOnce keeps updates to a still-visible notification with the same id from
     * sounding again, and setAutoCancel removes it when the user taps it.
     */
    private static NotificationCompat.Builder buildNotification(Context context, String title, String content, Bitmap largeIcon, PendingIntent pendingIntent) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel))
                .setSmallIcon(R.drawable.ic_notification)
                .setLargeIcon(largeIcon)
                .setOnlyAlertOnce(true)
                .setContentTitle(title)
                .setContentText(content)
                .setContentIntent(pendingIntent)
                .setPriority(2)
                .setAutoCancel(true);
        // Before Android O the sound is set on the notification itself rather than on the channel
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            if (soundUri == null) {
                soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131623936");
            }
            nb.setSound(soundUri);
        }
        return nb;
    }
}
