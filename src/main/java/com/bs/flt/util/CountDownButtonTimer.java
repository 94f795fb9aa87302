/*
 * Drives a verification-code button from a CountDownTimer. Each tick blocks clicks and shows the
 * seconds left on a disabled background. onFinish restores the label, clicks and the normal
 * background.
 */
package com.bs.flt.util;

import android.os.CountDownTimer;
import android.widget.Button;

import com.bs.flt.R;

/**
 * 获取验证码按钮倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复
 */
public class CountDownButtonTimer extends CountDownTimer {
    private final Button button;

    public CountDownButtonTimer(Button button, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.button = button;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        button.setClickable(false);
        // Integer division truncates, so 59,800 ms left shows 59. CountDownTimer delivers the
        // first tick as soon as it starts, so the button is blocked at once.
        button.setText(String.format("%d秒后重试", millisUntilFinished / 1000));
        button.setBackgroundResource(R.drawable.bg_btn_disabled);
    }

    @Override
    public void onFinish() {
        button.setText("重新获取");
        // Uses setClickable rather than setEnabled, so the view's enabled state never changes.
        button.setClickable(true);
        button.setBackgroundResource(R.drawable.bg_btn_normal);
    }
}
