/*
 * Base fragment that injects its views with xUtils, reports page start and end to Umeng by simple
 * class name, and offers helpers for toasts, the keyboard and starting activities. Injection can
 * happen in onCreateView or, as a fallback, in onViewCreated; viewInjected carries that choice
 * between the two callbacks. Helpers go through the host activity from getActivity(), so they need
 * the fragment to be attached.
 */
package com.bs.flt.base;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.xutils.x;

public class BaseFragment extends Fragment {
    /**
     * Debounce window in milliseconds for hideKeyboard.
     */
    private final int clickInterval = 500;
    /**
     * Last time hideKeyboard acted; 0 at start, so the first call is never ignored.
     */
    private long lastClickTime;
    /**
     * Set when this class's onCreateView ran the injection, so onViewCreated does not bind the
     * views a second time.
     */
    private boolean viewInjected = false;

    public BaseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LogUtils.logDebug("onCreateView:" + this.getClass().getName());
        viewInjected = true;
        // xUtils inflates the layout named by the fragment's annotation, binds its fields and
        // returns the root view.
        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        LogUtils.logDebug("onViewCreated:" + this.getClass().getName());

        // If a subclass overrides onCreateView without calling super, the flag stays false, so the
        // views are bound here on the view the subclass returned.
        if (!viewInjected) {
            LogUtils.logDebug("onViewCreated---injected:" + this.getClass().getName());
            x.view().inject(this, this.getView());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Page-level stats use the simple class name as the page key; it must match the name
        // passed to onPageStart.
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
    }

    protected void hideKeyboard(View view) {
        // Calls within 500 ms of the last effective one are skipped; the token comes from the host
        // window's decor view.
        if ((System.currentTimeMillis() - lastClickTime) > clickInterval) {
            lastClickTime = System.currentTimeMillis();
            InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Service.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    protected void showMessage(String msg) {
        // In this class showMessage uses the long duration and showToast the short one.
        ToastUtils.showLongToast(getActivity(), msg);
    }

    protected void showToast(String msg) {
        ToastUtils.showShortToast(getActivity(), msg);
    }

    protected void openActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    protected void openActivityClearTop(Class<?> clazz, Bundle data) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The host activity is the intent context, so this needs an attached fragment.
        intent.setClass(getActivity(), clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    protected void openActivityWithAnim(Class<?> clazz) {
        launchActivity(clazz, null);
        // Fragments have no overridePendingTransition, so the host activity sets the slide-in.
        getActivity().overridePendingTransition(R.anim.slide_down_in, 0);
    }

    protected void openNextActivityWithAnim(Class<?> clazz, Bundle data) {
        launchActivity(clazz, data);
        getActivity().overridePendingTransition(R.anim.slide_down_in, 0);
    }

    protected void launchActivity(Class<?> clazz) {
        launchActivity(clazz, null);
    }

    /**
     * Builds an explicit intent; a null bundle adds no extras.
     */
    protected void launchActivity(Class<?> clazz, Bundle data) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        startActivity(intent);
    }

    protected void openActivityForResult(Class<?> clazz, int requestCode) {
        openActivityForResult(clazz, requestCode, null);
    }

    protected void openActivityForResult(Class<?> clazz, int requestCode, Bundle data) {
        Intent intent = new Intent(getActivity(), clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        // Started through the fragment, so the result is delivered to this fragment's
        // onActivityResult.
        startActivityForResult(intent, requestCode);
    }
}
