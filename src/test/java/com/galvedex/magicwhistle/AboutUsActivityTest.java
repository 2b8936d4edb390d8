package com.galvedex.magicwhistle;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** The about page's item whose icon is the given drawable. */
    private static View findItem(View view, int icon) {
        // Matches on the resource id the drawable was inflated from and returns the ImageView's
        // parent, which is the view the test clicks. It returns null when no ImageView carries
        // that icon.
        if (view instanceof ImageView && shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == icon) {
            return (View) view.getParent();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findItem(((ViewGroup) view).getChildAt(i), icon);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void copyrightTapToastsThisYear() {
        AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class).setup().get();
        View root = about.findViewById(android.R.id.content);
        // The expected year is read at run time, so the test keeps passing in later years.
        String copyright = "Copyright " + Calendar.getInstance().get(Calendar.YEAR) + " by Example Dev";
        findItem(root, R.drawable.ic_copyright_black_24dp).performClick();
        assertEquals(copyright, ShadowToast.getTextOfLatestToast());
    }
}
