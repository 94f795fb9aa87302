/*
 * Pages the guide to its last page, where the finish button appears, and checks that tapping it
 * stores the SHARE_FINISH_GUIDE preference, starts the main screen and finishes the guide.
 */
package com.bs.flt.activity;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.bs.flt.R;
import com.bs.flt.payment.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** S2: the guide. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    @Test
    public void finishOnTheLastPageStoresTheFlagAndOpensMain() {
        GuideActivity guide = Robolectric.setupActivity(GuideActivity.class);
        View finish = guide.findViewById(R.id.guide_finish);
        assertFalse(finish.isShown());
        ((ViewPager) ((ViewGroup) guide.findViewById(R.id.guide_pager)).getChildAt(0)).setCurrentItem(3);
        assertTrue(finish.isShown());
        // The preference reads false before the tap, so the true afterwards can only come from the
        // finish click.
        assertFalse(AppUtils.getBooleanPref(guide, "SHARE_FINISH_GUIDE"));
        finish.performClick();
        assertTrue(AppUtils.getBooleanPref(guide, "SHARE_FINISH_GUIDE"));
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }
}
