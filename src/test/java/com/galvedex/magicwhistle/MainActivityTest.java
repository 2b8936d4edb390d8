/*
 * Drives MainActivity through its controls and checks their effects on the MAGIC_WHISTLE
 * preferences, the started and stopped services, the 20-minute restart alarm, toasts and button
 * visibility. setUp fetches that preference file and the MyAdmin component that the tests compare
 * against, and it registers sounds so media playback has data. Every test launches the activity
 * through TestDevice.launchMain, so the intro is already marked done. Permissions, the active
 * admin and stored flags are set on the shadows before or during a test to pick the branch under
 * test.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Compared with the EXTRA_DEVICE_ADMIN of the add-admin request, and set as the active admin
     * on the policy shadow.
     */
    private ComponentName admin;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE);
        admin = new ComponentName(app, MyAdmin.class);
        // Without a media info provider, ShadowMediaPlayer rejects data sources, so any sound the
        // activity prepares would fail.
        TestDevice.registerSounds();
    }

    @Test
    public void startWithoutPermissionAsksAndStartsNothing() {
        // With RECORD_AUDIO denied, Start must ask for it and leave every flag, service and button
        // as it was.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestDevice.launchMain();
        main.findViewById(R.id.startBtn).performClick();

        assertEquals("Microphone Permission Required.", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(prefs.getBoolean("startStopBtn", false));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startBtn).getVisibility());
    }

    @Test
    public void startThenStop() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity main = TestDevice.launchMain();
        ShadowApplication shadowApp = shadowOf(app);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

        // Start sets the whistle, flash and vibration flags together with startStopBtn.
        main.findViewById(R.id.startBtn).performClick();
        assertTrue(prefs.getBoolean("whistleSwitchFlag", false) && prefs.getBoolean("flashSwitchFlag", false)
                && prefs.getBoolean("vibrationSwitchFlag", false) && prefs.getBoolean("startStopBtn", false));
        assertTrue(((Switch) main.findViewById(R.id.switchBar)).isChecked());
        // Started services come off the shadow's queue in start order: the notification service
        // first, then the listener.
        assertEquals(NotificationService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertEquals(WhistleListeningService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The repeating alarm's interval is 20 × 60 × 1000 = 1,200,000 ms, which is twenty
        // minutes. Its PendingIntent targets ServiceBroadCast.
        assertEquals(20 * 60 * 1000L, alarm.interval);
        assertEquals(ServiceBroadCast.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals("Service Started", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, main.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopBtn).getVisibility());

        main.findViewById(R.id.stopBtn).performClick();
        // Stop clears all five flags, lockSwitchFlag included, even though Start never set it in
        // this test.
        assertFalse(prefs.getBoolean("whistleSwitchFlag", true) || prefs.getBoolean("flashSwitchFlag", true)
                || prefs.getBoolean("vibrationSwitchFlag", true) || prefs.getBoolean("lockSwitchFlag", true)
                || prefs.getBoolean("startStopBtn", true));
        assertFalse(((Switch) main.findViewById(R.id.switchBar)).isChecked());
        // Stopping runs in reverse order: the listener stops first, then the notification service,
        // and the alarm is cancelled.
        assertEquals(WhistleListeningService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertEquals(NotificationService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals("Service Stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.startBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.stopBtn).getVisibility());
    }
    @Test
    public void switchesNeedStartAndDeviceAdmin() {
        MainActivity main = TestDevice.launchMain();
        Switch whistle = main.findViewById(R.id.switchBar);
        Switch lock = main.findViewById(R.id.lockSwitch);

        // Without startStopBtn, the whistle switch refuses to turn on and stores nothing.
        whistle.performClick();
        assertEquals("Press Start button", ShadowToast.getTextOfLatestToast());
        assertFalse(whistle.isChecked() || prefs.getBoolean("whistleSwitchFlag", false));

        // The lock switch checks for an active admin before it checks Start, so when neither
        // holds, the admin toast is shown.
        lock.performClick();
        assertEquals("Please Enable Device Admin", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked());

        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
        lock.performClick();
        assertEquals("Press Start button", ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isChecked() || prefs.getBoolean("lockSwitchFlag", false));

        // Writing startStopBtn directly, without pressing Start, is enough to let the lock switch
        // turn on.
        prefs.edit().putBoolean("startStopBtn", true).commit();
        lock.performClick();
        assertTrue(lock.isChecked() && prefs.getBoolean("lockSwitchFlag", false));
    }

    @Test
    public void deviceAdminSwitchAddsAndRemovesAdmin() {
        DevicePolicyManager policy = (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
        MainActivity main = TestDevice.launchMain();
        Switch adminSwitch = main.findViewById(R.id.deviceAdminSwitch);

        adminSwitch.performClick();
        // Turning the switch on with no admin launches the system add-admin screen for a result,
        // naming MyAdmin in EXTRA_DEVICE_ADMIN.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // Delivering RESULT_CANCELED back to the activity produces the failure toast.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals("Problem to enable the Admin Device features", ShadowToast.getTextOfLatestToast());

        shadowOf(policy).setActiveAdmin(admin);
        prefs.edit().putBoolean("lockSwitchFlag", true).commit();
        // Clicking the switch off removes the active admin and also clears lockSwitchFlag.
        adminSwitch.performClick();
        assertFalse(policy.isAdminActive(admin) || prefs.getBoolean("lockSwitchFlag", true));

        // onResume brings the switch in line with the admin state.
        adminSwitch.setChecked(true);
        // Discards any request queued by turning the switch on, so that onResume alone decides the
        // switch state checked below.
        shadowOf(main).getNextStartedActivityForResult();
        main.onResume();
        assertFalse(adminSwitch.isChecked());

        // An admin that is already active only checks the switch; nothing asks for it again.
        shadowOf(policy).setActiveAdmin(admin);
        main.onResume();
        assertTrue(adminSwitch.isChecked());
        // Drains every remaining request-for-result and fails if any of them asks to add the admin
        // again.
        while ((request = shadowOf(main).getNextStartedActivityForResult()) != null) {
            assertNotEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
        }
    }

    @Test
    public void relaunchRestoresSwitchesAndRestartsServices() {
        // A relaunch with startStopBtn set must restore the switches from preferences and restart
        // the listener. hideNotiFlag keeps the notification service from starting.
        prefs.edit().putBoolean("startStopBtn", true).putBoolean("whistleSwitchFlag", true)
                .putBoolean("lockSwitchFlag", true).putBoolean("hideNotiFlag", true).commit();
        MainActivity main = TestDevice.launchMain();

        assertTrue(((Switch) main.findViewById(R.id.switchBar)).isChecked());
        assertTrue(((Switch) main.findViewById(R.id.lockSwitch)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.stopBtn).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.startBtn).getVisibility());
        assertEquals(WhistleListeningService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull("notification hidden", shadowOf(app).getNextStartedService());
    }

    @Test
    public void noAdLoadsSoSettingsOpenAtOnce() {
        MainActivity main = TestDevice.launchMain();
        AdView banner = main.findViewById(R.id.adView);
        // The banner carries the ad unit id set for it in the layout. The settings tap then starts
        // SettingPage directly, because no interstitial has loaded.
        assertEquals("ca-app-pub-0000000000000000/BANNER_AD_UNIT_ID", banner.getAdUnitId());
        main.findViewById(R.id.settingBtn).performClick();
        assertEquals(SettingPage.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
