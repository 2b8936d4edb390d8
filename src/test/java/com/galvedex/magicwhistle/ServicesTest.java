/*
 * Covers the two services and the admin receiver from the outside. ServiceBroadCast.onReceive, the
 * alarm's target, is called directly, and its effects are read from the shadow application's
 * started and stopped queues. NotificationService is driven through a ServiceController so its
 * foreground notification can be inspected before and after destroy. MyAdmin's manifest
 * declaration is resolved through the package manager and parsed into DeviceAdminInfo.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void alarmRestartsWhistleServiceAndNotificationUnlessHidden() {
        ShadowApplication shadowApp = shadowOf(app);
        Intent alarm = new Intent(app, ServiceBroadCast.class);
        // One broadcast stops the listener, starts it again, and then starts the notification
        // service, in that order.
        new ServiceBroadCast().onReceive(app, alarm);
        assertEquals(WhistleListeningService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(WhistleListeningService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        // With hideNotiFlag stored, the same broadcast restarts only the listener.
        app.getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE).edit().putBoolean("hideNotiFlag", true).commit();
        new ServiceBroadCast().onReceive(app, alarm);
        assertEquals(WhistleListeningService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());
    }

    @Test
    public void notificationServiceRunsInForegroundUntilStopped() {
        ServiceController<NotificationService> controller =
                Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        // setOngoing(true) in the service shows up as FLAG_ONGOING_EVENT on the built
        // notification.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, manager.getActiveNotifications().length);

        // Destroying the service must take its foreground notification down, leaving none active.
        controller.destroy();
        assertEquals(0, manager.getActiveNotifications().length);
    }

    @Test
    public void myAdminIsDeclaredWithForceLockPolicy() throws Exception {
        Intent enabled = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED).setPackage(app.getPackageName());
        // Finds the app's receivers for the device-admin-enabled action along with their
        // meta-data, which DeviceAdminInfo needs in order to parse the policy XML. get(0) throws
        // if no receiver is declared.
        ResolveInfo receiver = app.getPackageManager()
                .queryBroadcastReceivers(enabled, PackageManager.GET_META_DATA).get(0);
        DeviceAdminInfo info = new DeviceAdminInfo(app, receiver);
        assertEquals(MyAdmin.class.getName(), info.getComponent().getClassName());
        // Without the force-lock policy, DevicePolicyManager.lockNow throws a SecurityException.
        assertTrue(info.usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));
    }
}
