/*
 * Opens SettingPage the way a user does, from the main screen's settings icon. It checks that each
 * control writes its MAGIC_WHISTLE preference and that a fresh SettingPage reads the values back.
 * Switches are toggled with performClick or setChecked, and both fire their listeners. Sensitivity
 * buttons are compared by their plain background colour. The night-mode test reads
 * AppCompatDelegate's process-wide default, and navigation is checked from the intents the shadow
 * records.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingPageTest {

    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE);
        // Launching MainActivity may prepare sounds, which ShadowMediaPlayer refuses without a
        // media info provider.
        TestDevice.registerSounds();
    }

    /** From the main screen's settings icon: no interstitial has loaded, so settings open at once. */
    private SettingPage openSettings() {
        MainActivity main = TestDevice.launchMain();
        main.findViewById(R.id.settingBtn).performClick();
        // The settings activity is built from the intent MainActivity actually started, so any
        // extras it sends arrive too.
        return Robolectric.buildActivity(SettingPage.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private int color(View view) {
        // Throws ClassCastException unless the background is a plain ColorDrawable, which is how
        // the test expects the buttons to be coloured.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void settingsAreStoredAndRestored() {
        // Each switch starts unchecked in a fresh test, so one click turns it on.
        SettingPage settings = openSettings();
        ((Switch) settings.findViewById(R.id.flashSwitch)).performClick();
        ((Switch) settings.findViewById(R.id.vibrationSwitch)).performClick();
        ((Switch) settings.findViewById(R.id.hideNotiSwitch)).performClick();
        SeekBar volume = settings.findViewById(R.id.volumeSeekBar);
        // The volume bar's range matches the music stream's maximum, so each progress step is one
        // stream volume step.
        int max = ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(max, volume.getMax());
        // The value must not exceed that maximum, because SeekBar clamps progress to its max.
        volume.setProgress(3);
        settings.findViewById(R.id.highSensitivityBtn).performClick();

        assertTrue(prefs.getBoolean("flashSwitchFlag", false) && prefs.getBoolean("vibrationSwitchFlag", false)
                && prefs.getBoolean("hideNotiFlag", false));
        // Turning on hide-notification stops NotificationService at once.
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(3, prefs.getInt("volumeFlag", 0));
        // The three sensitivity buttons store 150 for high, 80 for medium and 50 for low, and only
        // the chosen button gets the selected colour.
        assertEquals(150, prefs.getInt("sensitivityValue", 0));
        int selected = app.getColor(R.color.buttonSelect);
        int deselected = app.getColor(R.color.buttonDeselect);
        assertEquals(selected, color(settings.findViewById(R.id.highSensitivityBtn)));
        assertEquals(deselected, color(settings.findViewById(R.id.mediumSensitivityBtn)));

        settings.findViewById(R.id.lowSensitivityBtn).performClick();
        assertEquals(50, prefs.getInt("sensitivityValue", 0));
        settings.findViewById(R.id.mediumSensitivityBtn).performClick();
        assertEquals(80, prefs.getInt("sensitivityValue", 0));

        // ringName is written directly here, since RingChoiceTest covers picking a ring. The
        // reopened page must still show it.
        prefs.edit().putString("ringName", "Meow").commit();
        SettingPage reopened = openSettings();
        assertTrue(((Switch) reopened.findViewById(R.id.flashSwitch)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.vibrationSwitch)).isChecked());
        assertTrue(((Switch) reopened.findViewById(R.id.hideNotiSwitch)).isChecked());
        assertEquals(3, ((SeekBar) reopened.findViewById(R.id.volumeSeekBar)).getProgress());
        // Medium was the last sensitivity pressed, so its button carries the selected colour when
        // the page is reopened.
        assertEquals(selected, color(reopened.findViewById(R.id.mediumSensitivityBtn)));
        assertEquals("Meow", ((TextView) reopened.findViewById(R.id.ringName)).getText().toString());
    }

    @Test
    public void darkModeSwitchSetsNightMode() {
        SettingPage settings = openSettings();
        ((Switch) settings.findViewById(R.id.darkModeSwitch)).setChecked(true);
        // setChecked fires the listener, which sets the app-wide default night mode and stores
        // darkModeFlag. Unchecking reverts both.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertTrue(prefs.getBoolean("darkModeFlag", false));
        ((Switch) settings.findViewById(R.id.darkModeSwitch)).setChecked(false);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertFalse(prefs.getBoolean("darkModeFlag", true));
    }

    @Test
    public void linksOpenRingsAboutAndBackToMain() {
        SettingPage settings = openSettings();
        settings.findViewById(R.id.ringChoiceLayout).performClick();
        assertEquals(RingChoice.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.aboutUsLayout).performClick();
        assertEquals(AboutUsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Back from settings starts MainActivity explicitly and finishes the page.
        settings.onBackPressed();
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
