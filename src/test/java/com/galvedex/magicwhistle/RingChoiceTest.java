/*
 * Walks from settings into the ring list and checks how a ring tap behaves. With no network the
 * tap only toasts. With a network, the early taps wait for an ad and store nothing, and the fourth
 * tap in this sequence stores the ring, returns to settings and finishes. The returned intent is
 * then used to build SettingPage, to confirm that the page shows the chosen ring's name.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingChoiceTest {

    @Test
    public void fourthTapWithoutAdStoresRingAndReturnsToSettings() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences("MAGIC_WHISTLE", Context.MODE_PRIVATE);
        TestDevice.registerSounds();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored after it has been removed.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        SettingPage settings = Robolectric.buildActivity(SettingPage.class).setup().get();
        settings.findViewById(R.id.ringChoiceLayout).performClick();
        RingChoice rings = Robolectric.buildActivity(RingChoice.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        TextView meow = rings.findViewById(R.id.ring3);

        // A null active network is how the activity sees that there is no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        meow.performClick();
        assertEquals("Internet Connection not Available", ShadowToast.getTextOfLatestToast());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        meow.performClick();
        meow.performClick();
        assertEquals("Wait and Press Again...Ad Loading", ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("ringChoiceFlag", null));

        // The fourth tap stores the ring even though no ad has loaded. ring3 is stored as the
        // lowercase meow and displayed as Meow.
        meow.performClick();
        assertEquals("Ring Set.", ShadowToast.getTextOfLatestToast());
        assertEquals("meow", prefs.getString("ringChoiceFlag", null));
        Intent back = shadowOf(rings).getNextStartedActivity();
        assertTrue(rings.isFinishing());
        SettingPage shown = Robolectric.buildActivity(SettingPage.class, back).setup().get();
        assertEquals("Meow", ((TextView) shown.findViewById(R.id.ringName)).getText().toString());
    }
}
