/*
 * Drives the year/month picker through Robolectric. The test registers itself on the default
 * EventBus and starts the activity. It then drags the year wheel and taps the month wheel with
 * synthetic touches, and checks the titles, the hiding and restoring of the wheels, and the event
 * the finish button posts. onPicked keeps that event in a field for the last assertions, and stop
 * unregisters the test so a later instance is the only subscriber.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bs.flt.AppDriver;
import com.bs.flt.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C5: the year/month picker, started by its intent, hands back the picked year and month. */
@RunWith(RobolectricTestRunner.class)
public class TimeSelectorActivityTest {
    private TimeSelectorActivity.TimeSelectedEvent picked;

    @Subscribe
    public void onPicked(TimeSelectorActivity.TimeSelectedEvent event) {
        picked = event;
    }

    @After
    public void stop() {
        EventBus.getDefault().unregister(this);
    }

    /** A finger down at y on the wheel, moved to y + dy, lifted. */
    private void touch(View wheel, float y, float dy) {
        long t = SystemClock.uptimeMillis();
        // The DOWN lands at y, and both MOVE and UP land at y + dy, all stamped with the same time
        // at x 10; so dy 0 is a tap and a nonzero dy is a drag of that many pixels.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
            wheel.onTouchEvent(MotionEvent.obtain(t, t, action, 10, action == MotionEvent.ACTION_DOWN ? y : y + dy, 0));
    }

    private void tap(TimeSelectorActivity screen, int id) {
        screen.findViewById(id).performClick();
        // settle gives the click's effects time to land before the next check.
        AppDriver.settle(100);
    }

    @Test
    public void picksYearAndMonthAndReturnsThem() {
        // Registered before the activity is built, so no event the screen posts is missed.
        EventBus.getDefault().register(this);
        TimeSelectorActivity screen = Robolectric.buildActivity(TimeSelectorActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TimeSelectorActivity.class)).setup().get();
        Calendar now = Calendar.getInstance();
        TextView year = (TextView) screen.findViewById(R.id.title_year), month = (TextView) screen.findViewById(R.id.title_month);
        assertEquals(String.valueOf(now.get(Calendar.YEAR)), year.getText().toString());
        View years = screen.findViewById(R.id.id_year), months = screen.findViewById(R.id.id_month);
        // One wheel step is taken as 32 scaled pixels, and middle is the vertical centre taken
        // from the month wheel's height.
        float item = 32 * screen.getResources().getDisplayMetrics().scaledDensity, middle = months.getHeight() / 2f;
        touch(years, middle, item);
        // A tap two steps above the centre selects two months back. Calendar.MONTH is zero-based,
        // so MONTH - 1 is that month's 1-based number: in April MONTH is 3 and pick is "02", while
        // in January or February max clamps it to "01".
        touch(months, middle - 2 * item, 0);
        String lastYear = String.valueOf(now.get(Calendar.YEAR) - 1), pick = String.format("%02d", Math.max(1, now.get(Calendar.MONTH) - 1));
        assertEquals(lastYear + " " + pick, year.getText() + " " + month.getText());
        tap(screen, R.id.text); // nothing cleared yet: the pick stays
        // Delete hides both the year title and the month wheel.
        tap(screen, R.id.delete);
        assertTrue(!year.isShown() && !months.isShown());
        tap(screen, R.id.delete); // a second tap keeps the pick for the restore
        tap(screen, R.id.text);
        // Tapping the text after the deletes brings both back with the earlier pick still in
        // place.
        assertTrue(year.isShown() && months.isShown());
        tap(screen, R.id.id_finish);
        // Finishing closes the screen and posts a confirmed event that carries the year and month
        // the titles showed.
        assertTrue(screen.isFinishing() && picked.getConfirmed());
        assertEquals(lastYear + " " + pick, picked.getYear() + " " + picked.getMonth());
    }
}
