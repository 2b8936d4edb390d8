/*
 * Receiver for the repeating alarm set by MainActivity's Start button. Each broadcast stops and
 * restarts WhistleListeningService and, unless hideNotiFlag is set, starts NotificationService in
 * the foreground again.
 */
package com.galvedex.magicwhistle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

public class ServiceBroadCast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent whistleService = new Intent(context,WhistleListeningService.class);

        // Stopping first makes each alarm restart the service even while it is still running.
        context.stopService(whistleService);
        context.startService(whistleService);

        SharedPreferences preferences = context.getSharedPreferences("MAGIC_WHISTLE",Context.MODE_PRIVATE);
        boolean hideNotiFlag = preferences.getBoolean("hideNotiFlag",false);
        if(!hideNotiFlag){
            Intent notificationService = new Intent(context, NotificationService.class);
            ContextCompat.startForegroundService(context,notificationService);
        }

    }
}
