/*
 * Base activity that screens extend. On creation it runs xUtils view injection. On KitKat and
 * newer it also makes the status and navigation bars translucent and tints them with a colour
 * resource. It reports resume and pause to Umeng analytics and offers helpers for toasts, hiding
 * the keyboard and starting other activities. Most open* helpers go through launchActivity.
 * tintManager is shared by initSystemBar and applyTintColor and exists only after initSystemBar
 * has run.
 */
package com.bs.flt.base;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.bs.flt.base.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.xutils.x;

public class BaseActivity extends AppCompatActivity {
    /**
     * Minimum gap in milliseconds between two hideKeyboard calls that take effect; a call inside
     * this window does nothing.
     */
    private final int clickInterval = 500;
    /**
     * Time of the last hideKeyboard call that acted; it starts at 0, so the first call always
     * passes the check.
     */
    private long lastClickTime;
    /**
     * Set only in initSystemBar, so it stays null on devices below KitKat.
     */
    private com.readystatesoftware.systembartint.SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Binds the subclass's xUtils-annotated layout and fields here, so the subclass can use
        // injected views right after calling super.onCreate.
        x.view().inject(this);

        // Translucent bar flags need API 19; on older devices the bars are left as they are and
        // tintManager stays null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            initSystemBar();
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void initSystemBar() {
        // Translucent bars let the content draw behind them; the tint manager then paints a
        // coloured view where each bar sits.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);//透明状态栏
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION); //透明导航栏
        tintManager = new com.readystatesoftware.systembartint.SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);//状态栏显示
        tintManager.setNavigationBarTintEnabled(true);//导航栏显示
        // R.color.bg_head is the default tint; a subclass can change it later through
        // applyTintColor.
        applyTintColor(R.color.bg_head);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Umeng counts sessions from matched onResume/onPause calls, so each call here has a
        // partner in onPause.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void hideKeyboard(View view) {
        // Debounce, for example: last call acted at 1000 ms, a call at 1300 gives 300, which is
        // not above 500, so it is ignored; a call at 1600 gives 600 and hides the keyboard. The
        // window token comes from the decor view, not from the passed view.
        if ((System.currentTimeMillis() - lastClickTime) > clickInterval) {
            lastClickTime = System.currentTimeMillis();
            InputMethodManager manager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Long toast on the application context, so it does not hold a reference to this activity.
     */
    protected void showToast(String msg) {
        ToastUtils.showLongToast(getApplication(), msg);
    }

    protected void showMessage(String msg) {
        ToastUtils.showShortToast(getApplication(), msg);
    }

    protected void openActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    /**
     * With FLAG_ACTIVITY_CLEAR_TOP, if the target is already in the task, the activities above it
     * are finished instead of a new copy being stacked.
     */
    protected void openActivityClearTop(Class<?> clazz, Bundle data) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setClass(this, clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    protected void openNextActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    protected void closeActivity() {
        finish();
        // Must follow finish(): 0 gives the revealed activity no enter animation while this one
        // slides down out.
        overridePendingTransition(0, R.anim.slide_down_out);
    }

    protected void openNextActivityWithAnim(Class<?> clazz, Bundle data) {
        launchActivity(clazz, data);
        // Called right after startActivity so the new activity slides in and this one stays still.
        overridePendingTransition(R.anim.slide_down_in, 0);
    }

    protected void openActivityWithAnim(Class<?> clazz) {
        launchActivity(clazz, null);
        overridePendingTransition(R.anim.slide_down_in, 0);
    }

    /**
     * Shared launcher; a null bundle just means the intent carries no extras.
     */
    protected void launchActivity(Class<?> clazz, Bundle data) {
        Intent intent = new Intent();
        intent.setClass(this, clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    protected void openActivityForResult(Class<?> clazz, int requestCode) {
        openActivityForResult(clazz, requestCode, null);
    }

    /**
     * The result comes back in onActivityResult with this requestCode.
     */
    protected void openActivityForResult(Class<?> clazz, int requestCode, Bundle data) {
        Intent intent = new Intent(this, clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivityForResult(intent, requestCode);
    }


    /**
     * 请求风格修改
     *
     * @param color 需要更改的颜色
     */
    protected void applyTintColor(int color) {
        // Takes a colour resource id, not a colour value. Below KitKat tintManager is null and the
        // call does nothing.
        if (tintManager != null) {
            tintManager.setTintResource(color);
            tintManager.setStatusBarTintResource(color);
            tintManager.setNavigationBarTintResource(color);
        }
    }
}
