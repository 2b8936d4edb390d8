/*
 * Keeps the app in the foreground with an ongoing, low-importance notification that opens
 * MainActivity when tapped. Each start command creates the channel on Android O and later, builds
 * the notification and promotes the service with startForeground. The service cannot be bound, so
 * it lives only through start and stop calls.
 */
package com.galvedex.magicwhistle;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Foreground service that shows an ongoing notification while the app listens for a whistle.
 * MainActivity and ServiceBroadCast start it unless hideNotiFlag is set; Stop and the settings'
 * hide-notification switch stop it.
 */
public class NotificationService extends Service {

    /**
     * The notification id stays fixed, so repeated starts update one notification rather than
     * adding more; ServicesTest expects exactly one active notification.
     */
    static final String CHANNEL_ID = "magic_whistle";
    static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Channels exist only from API 26. Creating one that already exists with this id does not
        // add a second, so doing it on every start does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        PendingIntent openMain = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), 0);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setContentIntent(openMain)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        // START_STICKY asks the system to restart the service after it is killed. The intent may
        // then be null, and this method never reads it.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
