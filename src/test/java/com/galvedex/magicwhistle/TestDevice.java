/*
 * Shared test setup. registerSounds makes every media source playable under ShadowMediaPlayer, and
 * launchMain reaches MainActivity through the launcher path with the intro already marked as done.
 */
package com.galvedex.magicwhistle;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Sets up the device that Robolectric stands for, and starts the app from its launcher activity. */
final class TestDevice {

    private TestDevice() {
    }

    /** Every sound the app opens is a one-second clip to ShadowMediaPlayer. */
    static void registerSounds() {
        // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so prepare
        // finishes at once. The provider ignores the data source.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /** A later launch: the intro was done once, so MyAppIntro hands on to MainActivity. */
    static MainActivity launchMain() {
        Context app = RuntimeEnvironment.getApplication();
        // The flag must be committed before MyAppIntro is created; otherwise the intro shows its
        // slides instead of forwarding.
        app.getSharedPreferences("appIntro", Context.MODE_PRIVATE).edit().putBoolean("appIntroFlag", true).commit();
        MyAppIntro intro = Robolectric.buildActivity(MyAppIntro.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        // MainActivity is built from the intent the intro started, so it receives whatever the
        // intro passed on.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
