/*
 * Runs the app from its launcher intent under Robolectric, one screen at a time. open builds a
 * screen, gives it a status-bar inset, lets the looper run, records it and waits for it to start
 * another activity, whose intent becomes the next screen. show writes a numbered PNG of the window
 * and prints the visible texts that texts gathers. GuideActivity and MainActivity get extra steps.
 * The walk ends when a screen starts nothing or when MainActivity is reached, and Backend is
 * stopped even if a step throws.
 */
package com.bs.flt;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Insets;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README: mvn -B test -Dtest=StartApp): the app under Robolectric as Android starts it,
 * on the back-end stand-in. Follows the launcher screen to the screens it opens, prints each one's visible
 * texts and saves a screenshot of each under target/start/. The host's part only: nothing is asserted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    private File dir;
    /**
     * Counts the shots, so file names sort in the order the screens were seen.
     */
    private int shots;

    @Test
    public void start() throws Exception {
        // robolectric.properties sits on the test classpath, so two parents up gives, for example,
        // target/test-classes/robolectric.properties → target/start.
        dir = new File(new File(getClass().getClassLoader().getResource("robolectric.properties").toURI())
                .getParentFile().getParentFile(), "start");
        // mkdirs does nothing when the folder exists, so older screenshots with the same name are
        // overwritten.
        dir.mkdirs();
        Backend.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Done before any screen is built, so a bind during startup already finds the service.
            AppDriver.hostBleService();
            System.out.println("Application: " + app.getClass().getName());
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            // Each pass opens one screen and takes the activity it started as the next one; null
            // ends the walk.
            while (intent != null) {
                Activity screen = open(intent);
                // getNextStartedActivity removes the intent it returns, so each start is followed
                // only once.
                intent = shadowOf(screen).getNextStartedActivity();
                if (screen.getClass().getSimpleName().equals("GuideActivity")) {
                    // the person's part on the guide: page to the end and tap the finish button
                    ((ViewPager) ((ViewGroup) screen.findViewById(R.id.guide_pager)).getChildAt(0)).setCurrentItem(3);
                    AppDriver.settle(1000);
                    show(screen, "last page");
                    screen.findViewById(R.id.guide_finish).performClick();
                    // Read again after the click, because the finish button starts the next
                    // screen; this replaces whatever was taken above.
                    intent = shadowOf(screen).getNextStartedActivity();
                } else if (screen.getClass().getSimpleName().equals("MainActivity")) {
                    RadioGroup tabs = (RadioGroup) screen.findViewById(R.id.main_tab);
                    // Starts at the second tab, because the shot taken in open already shows the
                    // tab the screen opens on.
                    for (int i = 1; i < tabs.getChildCount(); i++) {
                        tabs.getChildAt(i).performClick();
                        AppDriver.settle(1000);
                        show(screen, "tab " + (i + 1));
                    }
                    // A non-null intent here means MainActivity started another screen while it
                    // was opening.
                    if (intent != null) {
                        System.out.println("MainActivity also opened " + intent.getComponent().getShortClassName()
                                + " (no saved session): the start stops here.");
                    }
                    // The walk always ends at MainActivity.
                    intent = null;
                }
            }
        } finally {
            Backend.stop();
        }
    }

    /** Starts the screen the intent names, lets its timers and requests run until it opens another one. */
    private Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException for a component that is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the screen through create, start and resume and makes it visible, so its
        // views have sizes before the screenshot.
        Activity screen = Robolectric.buildActivity(type, intent).setup().get();
        // Android's part that Robolectric leaves out: the status bar, which the translucent screens lay out under
        int bar = screen.getResources().getDimensionPixelSize(
                screen.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // Only a top inset is given, so screens that fit system windows pad just their top.
        screen.getWindow().getDecorView().dispatchApplyWindowInsets(
                new WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, bar, 0, 0)).build());
        // Gives timers and first requests two seconds of looper time before the first shot.
        AppDriver.settle(2000);
        show(screen, "");
        // peekNextStartedActivity leaves the intent in place for start() to take. After 20 s with
        // no start, the walk ends at this screen.
        AppDriver.until(() -> shadowOf(screen).peekNextStartedActivity() != null, 20000);
        return screen;
    }

    private void show(Activity screen, String state) throws Exception {
        View decor = screen.getWindow().getDecorView();
        // For example, a third shot of GuideActivity in state "last page" is named
        // 03-GuideActivity-last-page.
        String name = String.format("%02d-%s%s", ++shots, screen.getClass().getSimpleName(),
                state.isEmpty() ? "" : "-" + state.replace(' ', '-'));
        // The decor has a size only because setup made the window visible; a zero size would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        texts(decor, texts); // after drawing: a frame ends the pager's scroll to the page chosen
        System.out.println("== " + screen.getClass().getSimpleName() + (state.isEmpty() ? "" : " (" + state + ")")
                + ": " + texts + "\n   screenshot " + file);
    }

    private static void texts(View view, List<String> out) {
        // Hidden views and views with no on-screen area are skipped along with their children, so
        // pager pages off to the side add nothing.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        // Blank texts are dropped and the rest are trimmed. Buttons and edit fields are TextViews
        // too, so their labels are included.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        // Depth-first in child order, so texts come out in the order of the view tree.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
