/*
 * Base activity with the same injection, Umeng analytics callbacks, toast, keyboard and navigation
 * helpers as BaseActivity, but without touching the system bars in onCreate. Subclasses call these
 * protected helpers; most activity-opening helpers funnel into launchActivity, which builds an
 * explicit intent and adds the optional bundle as extras.
 */
package com.bs.flt.base;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.bs.flt.base.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.xutils.x;

public class BaseActivityFox extends AppCompatActivity {
    /**
     * Debounce window in milliseconds for hideKeyboard.
     */
    private final int clickInterval = 500;
    /**
     * Timestamp of the last hideKeyboard call that acted; 0 at start, so the first call passes.
     */
    private long lastClickTime;
    private com.readystatesoftware.systembartint.SystemBarTintManager tintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // xUtils sets the annotated content view and binds fields before the subclass's own
        // onCreate code runs after super.
        x.view().inject(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with MobclickAgent.onPause in onPause for Umeng session tracking.
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    protected void hideKeyboard(View view) {
        // Calls less than 500 ms after the last effective one are dropped; the window token is
        // always the decor view's, whatever view is passed.
        if ((System.currentTimeMillis() - lastClickTime) > clickInterval) {
            lastClickTime = System.currentTimeMillis();
            InputMethodManager manager = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    protected void showToast(String msg) {
        // Uses the application context and a long duration; showMessage below is the short
        // variant.
        ToastUtils.showLongToast(getApplication(), msg);
    }

    protected void showMessage(String msg) {
        ToastUtils.showShortToast(getApplication(), msg);
    }

    protected void openActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    protected void openActivityClearTop(Class<?> clazz, Bundle data) {
        Intent intent = new Intent();
        // Finishes any activities above an existing instance of the target in the task.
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
        // The exit animation is set after finish(); 0 leaves the activity underneath without an
        // enter animation.
        overridePendingTransition(0, R.anim.slide_down_out);
    }

    protected void openNextActivityWithAnim(Class<?> clazz, Bundle data) {
        launchActivity(clazz, data);
        // Must come after startActivity to apply to that transition.
        overridePendingTransition(R.anim.slide_down_in, 0);
    }

    protected void openActivityWithAnim(Class<?> clazz) {
        launchActivity(clazz, null);
        overridePendingTransition(R.anim.slide_down_in, 0);
    }

    /**
     * Common launcher; extras are added only when the bundle is non-null.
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
     * Results arrive in onActivityResult tagged with requestCode.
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
        // The argument is a colour resource id; nothing happens while tintManager is null.
        if (tintManager != null) {
            tintManager.setTintResource(color);
            tintManager.setStatusBarTintResource(color);
            tintManager.setNavigationBarTintResource(color);
        }
    }
}
