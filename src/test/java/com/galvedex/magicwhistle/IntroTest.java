package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    @Test
    public void skipOpensMainAndStoresFlag() {
        MyAppIntro intro = Robolectric.buildActivity(MyAppIntro.class).setup().get();
        intro.onSkipPressed(null);
        Intent next = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(context.getSharedPreferences("appIntro", Context.MODE_PRIVATE).getBoolean("appIntroFlag", false));
    }
}
