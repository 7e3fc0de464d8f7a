/*
 * Creates the high-importance "default" notification channel whenever it is constructed, then
 * builds and posts notifications on that channel. Building a NotificationChannel needs API 26, and
 * the only construction shown sits inside an SDK O check.
 */
package com.garvevik.alarm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.garvevik.habitx.R;

class NotificationHelper extends ContextWrapper {

    public static final String PRIMARY_CHANNEL = "default";

    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);

        // Recreating a channel with an existing id leaves the user's settings for it in place.
        NotificationChannel channel = new NotificationChannel(PRIMARY_CHANNEL,
                getString(R.string.todo_064), NotificationManager.IMPORTANCE_HIGH);
        channel.enableLights(true);
        channel.setLightColor(Color.BLUE);
        channel.enableVibration(true);
        // The pattern alternates wait and vibrate in milliseconds: wait 1000, vibrate 1000, then
        // wait 1000.
        channel.setVibrationPattern(new long[]{
                1000, 1000, 1000});
        // Private visibility hides the notification's content on a secure lock screen.
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        getManager().createNotificationChannel(channel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getNotification1(String title, String body
            , PendingIntent contentIntent) {
        return new Notification.Builder(getApplicationContext(), PRIMARY_CHANNEL)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(getSmallIcon())
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
    }

    /**
     * Posting again with the same id replaces the earlier notification, so each habit shows at
     * most one.
     */
    public void notify(int id, Notification.Builder notification) {
        getManager().notify(id, notification.build());
    }

    /**
     * The manager is fetched lazily, on the first call from the constructor, and reused after
     * that.
     */
    private NotificationManager getManager() {
        if (manager == null) {
            manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return manager;
    }

    private int getSmallIcon() {
        return R.drawable.ic_stat_pop;
    }
}
