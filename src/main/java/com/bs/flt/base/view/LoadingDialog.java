/*
 * One dialog serves both as a blocking spinner and for short coloured tips, and every show method
 * goes through display. display cancels any pending auto-close, shows or hides the spinner, and
 * sets and colours the text. A tip schedules a dismiss after tipMillis on the Handler, and any
 * later call cancels that timer, so an old tip's timer cannot close a newer state.
 */
package com.bs.flt.base.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bs.flt.base.R;

/**
 * 说明：加载框与提示框。showLoading 显示到 dismiss 为止；提示显示 2 秒后自动关闭，点击外部也可关闭
 */
public class LoadingDialog extends Dialog {
    private final static int tipMillis = 2000;
    private final ProgressBar progressBar;
    private final TextView messageView;
    /**
     * new Handler() binds to the looper of the constructing thread, so the dialog must be built on
     * a looper thread, normally the UI thread.
     */
    private final Handler handler = new Handler();
    private final Runnable autoDismiss = new Runnable() {
        @Override
        public void run() {
            // The guard makes the timer harmless if the dialog was already closed by the user or
            // by a caller.
            if (isShowing()) {
                dismiss();
            }
        }
    };

    public LoadingDialog(Activity activity) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);
        messageView = (TextView) findViewById(R.id.loading_msg);
    }

    public void showLoading() {
        showLoading("努力加载中，请稍后...");
    }

    public void showLoading(String msg) {
        display(msg, R.color.tip_message, true);
    }

    public void showSuccess(String msg) {
        display(msg, R.color.tip_success, false);
    }

    public void showError(String msg) {
        display(msg, R.color.tip_error, false);
    }

    public void showWarning(String msg) {
        display(msg, R.color.tip_warning, false);
    }

    public void showInfo(String msg) {
        display(msg, R.color.tip_info, false);
    }

    public void showMessage(String msg) {
        display(msg, R.color.tip_message, false);
    }

    private void display(String msg, int colorRes, boolean loading) {
        // Cancels the earlier timer first; otherwise, showError followed by showLoading within two
        // seconds would have the spinner closed by the tip's timer.
        handler.removeCallbacks(autoDismiss);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
        messageView.setText(msg);
        messageView.setTextColor(getContext().getResources().getColor(colorRes));
        // The spinner cannot be dismissed by touching outside it; tips can.
        setCanceledOnTouchOutside(!loading);
        show();
        if (!loading) {
            // Fires 2000 ms after the most recent tip call.
            handler.postDelayed(autoDismiss, tipMillis);
        }
    }
}
