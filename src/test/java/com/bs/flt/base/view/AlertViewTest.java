/*
 * Shows an AlertView in each Style with a cancel button, one destructive button and two others,
 * clicks every button by its label in the order cancel, 删除, 拍照, 相册, and checks the positions
 * reported to the listener. Cancel reports -1 and the rest count from 0, destructive first, in
 * every style, and the dialog ends up dismissed.
 */
package com.bs.flt.base.view;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;

import com.bs.flt.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class AlertViewTest {
    @Test
    public void buttonsReportTheirIndexAndCancelMinusOneInBothStyles() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> labels = Arrays.asList("取消", "删除", "拍照", "相册");
        for (AlertView.Style style : AlertView.Style.values()) {
            List<Integer> clicked = new ArrayList<>();
            AlertView alert = new AlertView("标题", "内容", "取消", new String[]{"删除"}, new String[]{"拍照", "相册"},
                    activity, style, (o, position) -> clicked.add(position));
            alert.show();
            ViewGroup buttons = (ViewGroup) alert.findViewById(R.id.alert_buttons);
            // Buttons are matched by text, so the check doesn't depend on their child order inside
            // alert_buttons.
            for (String label : labels) {
                for (int i = 0; i < buttons.getChildCount(); i++) {
                    Button button = (Button) buttons.getChildAt(i);
                    if (label.equals(button.getText().toString())) button.performClick();
                }
            }
            // The style name is the assertion message, so a failure says which style broke.
            assertEquals(style.name(), Arrays.asList(-1, 0, 1, 2), clicked);
            assertFalse(alert.isShowing());
        }
    }
}
