/*
 * Runs WhistleListeningService against synthetic microphone input and checks what it does on a
 * whistle: ringing the chosen sound at the stored volume, vibrating, or locking a lit screen, and
 * doing nothing on silence or a low hum. Each test stores MAGIC_WHISTLE flags; listen then feeds a
 * generated tone to ShadowAudioRecord and starts the service, whose RecordThread reads the input
 * in the background. await polls from the test thread until the expected effect appears. tearDown
 * destroys the service, waits for the listening thread to end, removes the audio source and resets
 * the static whistle score.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.os.PowerManager;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class WhistleListeningServiceTest {

    private Context app;
    private SharedPreferences.Editor prefs;
    /**
     * Set by listen and cleared by tearDown, which may run twice in one test: once inside it and
     * again after it.
     */
    private ServiceController<WhistleListeningService> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE).edit();
        TestDevice.registerSounds();
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        // Registers camera 0 on the CameraManager shadow so the service finds a camera.
        shadowOf(cameras).addCamera("0", Shadow.newInstanceOf(CameraCharacteristics.class));
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.destroy();
            controller = null;
            // RecordThread is found by type among all live threads. Joining for up to 5 s gives
            // the loop time to see that the service was destroyed and exit.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread instanceof WhistleListeningService.RecordThread) {
                    thread.join(5000);
                    assertFalse("destroying the service ends the listening loop", thread.isAlive());
                }
            }
        }
        ShadowAudioRecord.clearSource();
        // whistleValue is static, so it outlives the service and would otherwise carry one test's
        // score into the next.
        WhistleListeningService.whistleValue = 0;
    }

    /** 16-bit mono PCM at 44.1 kHz: a sine of the given frequency, or silence for 0. */
    private static void feed(double hertz) {
        // A one-element array lets the anonymous source advance the sample index. Keeping the
        // index across reads keeps the sine continuous between buffers.
        final long[] sample = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    // The amplitude is 12000 out of a possible 32767. At 2000 Hz one cycle spans
                    // 44100 / 2000 = 22.05 samples; at 0 Hz every sample is 0.
                    short value = (short) (12000 * Math.sin(2 * Math.PI * hertz * sample[0]++ / 44100));
                    // Samples are little-endian: the low byte comes first, then the high byte. An
                    // odd trailing byte is left unwritten.
                    audioData[i] = (byte) value;
                    audioData[i + 1] = (byte) (value >> 8);
                }
                // Always reports the full request as read, so the listener never sees a short or
                // failed read.
                return sizeInBytes;
            }
        });
    }

    private WhistleListeningService listen(double hertz) {
        feed(hertz);
        // feed runs first, so the source is in place before the service can read from it.
        controller = Robolectric.buildService(WhistleListeningService.class).create().startCommand(0, 1);
        return controller.get();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Uses a 20 s deadline and polls every 20 ms. The condition is checked once more at the
        // end, so a success on the last poll still passes.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    @Test
    public void whistleRingsChosenSoundAtStoredVolumeAndVibrates() throws Exception {
        prefs.putBoolean("startStopBtn", true).putBoolean("whistleSwitchFlag", true)
                .putBoolean("vibrationSwitchFlag", true).putString("ringChoiceFlag", "meow")
                .putInt("volumeFlag", 7).putInt("sensitivityValue", 50).commit();
        // The test expects a 2000 Hz tone to be treated as a whistle. sensitivityValue 50 is what
        // the low-sensitivity button stores.
        WhistleListeningService service = listen(2000);

        await(() -> service.mp != null && shadowOf(service.mp).getState() == ShadowMediaPlayer.State.STARTED);
        // The ring name maps to a raw resource URI in the app's package.
        assertEquals(DataSource.toDataSource("android.resource://com.galvedex.magicwhistle/raw/meow"),
                shadowOf(service.mp).getDataSource());
        assertEquals(7, ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        // The vibrator shadow records a single 1000 ms vibration.
        assertEquals(1000, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void whistleLocksLitScreenAndRingsDarkOne() throws Exception {
        prefs.putBoolean("startStopBtn", true).putBoolean("whistleSwitchFlag", true)
                .putBoolean("lockSwitchFlag", true).commit();
        // A lit, interactive screen with an active MyAdmin and the lock switch on makes the
        // whistle lock the device.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .setActiveAdmin(new ComponentName(app, MyAdmin.class));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        WhistleListeningService service = listen(2000);
        await(keyguard::isKeyguardLocked);
        await(() -> service.mp != null);
        // Checked once the loop has ended, as each further detection replaces the player.
        tearDown();
        // While locking, the player is prepared but never started.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mp).getState());

        // With the screen off the same switches ring instead of locking.
        shadowOf(keyguard).setKeyguardLocked(false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        // After tearDown the controller is null, so this starts a fresh service.
        WhistleListeningService dark = listen(2000);
        await(() -> dark.mp != null && shadowOf(dark.mp).getState() == ShadowMediaPlayer.State.STARTED);
        assertFalse(keyguard.isKeyguardLocked());
    }

    @Test
    public void silenceAndHumAreNoWhistle() throws Exception {
        prefs.putBoolean("startStopBtn", true).putBoolean("whistleSwitchFlag", true).commit();
        for (double hertz : new double[] {0, 440}) {
            // 0 Hz gives silence and 440 Hz a steady tone; neither should count as a whistle.
            WhistleListeningService service = listen(hertz);
            // The score bottoms out at -20 after twenty frames with no whistle.
            await(() -> WhistleListeningService.whistleValue == -19);
            // No player is created for either input.
            assertNull(service.mp);
            tearDown();
            // Releasing an AudioRecord puts it in STATE_UNINITIALIZED, so this shows that
            // destroying the service freed the microphone.
            assertEquals("the microphone is released", AudioRecord.STATE_UNINITIALIZED, service.audioRecord.getState());
        }
    }
}
