/*
 * Runs the intro activity on a first launch, with no appIntroFlag stored, and checks that it shows
 * four slides. It also checks both ways out: Skip at any point and Done on the last slide each
 * store appIntroFlag, start MainActivity and finish the intro. introPrefs reads the same
 * preference file that TestDevice.launchMain writes, and later launches use that stored flag to
 * skip the intro.
 */
package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private final SharedPreferences introPrefs =
            RuntimeEnvironment.getApplication().getSharedPreferences("appIntro", Context.MODE_PRIVATE);

    @Test
    public void firstLaunchShowsFourSlidesAndSkipOpensMain() {
        MyAppIntro intro = Robolectric.buildActivity(MyAppIntro.class).setup().get();
        // The pager and the buttons come from the AppIntro library's layout, so their ids live in
        // that library's R class.
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        assertEquals(4, pager.getAdapter().getCount());
        assertFalse(intro.isFinishing());

        intro.findViewById(com.github.paolorotolo.appintro.R.id.skip).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(introPrefs.getBoolean("appIntroFlag", false) && intro.isFinishing());
    }

    @Test
    public void doneOnLastSlideOpensMain() {
        MyAppIntro intro = Robolectric.buildActivity(MyAppIntro.class).setup().get();
        ViewPager pager = intro.findViewById(com.github.paolorotolo.appintro.R.id.view_pager);
        // Index 3 is the last of four slides. Jumping without smooth scrolling puts Done on screen
        // at once.
        pager.setCurrentItem(3, false);
        intro.findViewById(com.github.paolorotolo.appintro.R.id.done).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(introPrefs.getBoolean("appIntroFlag", false) && intro.isFinishing());
    }
}
