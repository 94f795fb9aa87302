/*
 * Resets a forgotten login password in three server calls that must run in order. First it asks
 * the server to send an SMS code to the phone. Then it submits that code for checking, and only
 * after that succeeds does it post the new password. The token returned by the SMS call is kept in
 * a field and sent with both later calls. On success the activity returns the server's phone
 * number to its caller with RESULT_OK. A self-rescheduling Handler and a seconds counter keep the
 * resend button disabled while the countdown runs.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.payment.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 忘记密码
 */
@ContentView(R.layout.activity_forget_pwd)
public class ForgetPwdActivity extends BaseActivity {

    @ViewInject(R.id.forget_pwd_phone)
    private InputView phoneInput;
    @ViewInject(R.id.forget_pwd_sms_code)
    private InputView smsCodeInput;
    @ViewInject(R.id.forget_pwd_pwd)
    private InputView pwdInput;
    @ViewInject(R.id.forget_pwd_repwd)
    private InputView repwdInput;
    @ViewInject(R.id.forget_pwd_get_code)
    private Button getCodeButton;

    /**
     * Set only when the SMS send succeeds and reused by the check and reset calls; it stays null
     * until then.
     */
    private String token;
    /**
     * Seeded from the server's "sendsec" value and decremented once per countdown message.
     */
    private int countdownSeconds;
    private LoadingDialog toaster;

    /**
     * Each message shows the current count, decrements it and reschedules itself one second later
     * while the count stays positive. With sendsec 3 the label reads 3, then 2, and on the third
     * message it is set to 1 and replaced by the retry label in the same pass, two seconds after
     * the first message. A value of 0 or less resets the button on the first message.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getCodeButton.setText(String.format("%d秒后重试", countdownSeconds));
            // The disabled state is reapplied on every tick, so the button stays locked for the
            // whole countdown.
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.bg_btn_disabled);
            countdownSeconds--;
            if (countdownSeconds > 0) {
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            } else {
                getCodeButton.setText("重新获取");
                getCodeButton.setClickable(true);
                getCodeButton.setBackgroundResource(R.drawable.bg_btn_normal);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        toaster = new LoadingDialog(this);
        pwdInput.enablePasswordToggle();
        repwdInput.enablePasswordToggle();

        // Expects extras carrying "phoneNo"; LoginActivity always supplies it, as an empty string
        // when its phone field holds no valid number.
        Bundle bundle = getIntent().getExtras();
        String phoneNo = bundle.getString("phoneNo");

        // With a prefilled phone, focus moves straight to the SMS code field.
        if (!FormatUtils.isEmptyOrNull(phoneNo)) {
            phoneInput.getInputEdit().setText(phoneNo);
            smsCodeInput.getInputEdit().requestFocus();
        }
    }

    @Event(value = {R.id.forget_pwd_submit, R.id.common_head_btn_left, R.id.forget_pwd_get_code})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.forget_pwd_get_code:
                sendSmsCode();
                break;
            case R.id.forget_pwd_submit:
                submitForgetPwd();
                break;
            default:
                break;
        }
    }

    private void sendSmsCode() {
        String phone = phoneInput.getInputInfo();

        // The same phone check used on submit runs here, so no SMS request is sent for an invalid
        // number.
        if (FormatUtils.isEmptyOrNull(phone) || !FormatUtils.isPhoneNumber(phone)) {
            toaster.showMessage("请输入11位手机号");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("phoneNo", phone);
            params.put("type", "2");

            HttpUtil.post(ApiConfig.OPEN_LOGIN_SEND_SMS_URL, params, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    // Disabled at once so a second tap can't send another request before the first
                    // countdown message runs.
                    getCodeButton.setClickable(false);
                    countdownSeconds = data.getInteger("sendsec");//倒计时间
                    token = data.getString("token");
                    // Starts the countdown immediately; the handler then repeats itself every
                    // second.
                    countdownHandler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(HttpError error) {
                    toaster.showMessage(String.format("[%s]%s", error.getCode(), error.getMessage()));
                }
            });
        }
    }

    private void submitForgetPwd() {
        String phone = phoneInput.getInputInfo();
        String smsCode = smsCodeInput.getInputInfo();

        // Checks run in a fixed order and stop at the first failure: phone, SMS code, password
        // length, password rule, confirmation match.
        if (FormatUtils.isEmptyOrNull(phone) || !FormatUtils.isPhoneNumber(phone)) {
            toaster.showMessage("请输入11位手机号");
        } else if (FormatUtils.isEmptyOrNull(smsCode)) {
            toaster.showMessage("请输入短信校验码");
        } else {
            String pwd = pwdInput.getInputInfo();
            String rePwd = repwdInput.getInputInfo();

            // Length must be 6 to 20 inclusive; for example "abc12" stops here at 5 characters,
            // before the content rule runs.
            if (FormatUtils.isEmptyOrNull(pwd) || pwd.length() < 6 || pwd.length() > 20) {
                toaster.showMessage("登录密码长度6到20位");
            } else if (!FormatUtils.isValidPassword(pwd)) {
                toaster.showMessage("登录密码太简单，必须包含字母和数字");
            } else if (!pwd.equals(rePwd)) {
                toaster.showMessage("登录密码与确认密码不一致");
            } else {
                Map<String, String> params = new HashMap<>();
                params.put("phoneNo", phone);
                params.put("smsCode", smsCode);
                params.put("type", "2");
                // Carries the token from the SMS send so the server can pair this code with that
                // request.
                params.put("token", token);

                // The loading dialog shows while the code is checked, and the new password is sent
                // only from this success path.
                HttpUtil.postWithLoading(ApiConfig.OPEN_LOGIN_CHECK_SMS_URL, params, toaster, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        resetLoginPwd();
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        toaster.showMessage(String.format("[%s]%s", error.getCode(), error.getMessage()));
                    }
                });
            }
        }
    }

    /**
     * Re-reads both password fields when the check succeeds, so it sends whatever they hold at
     * that moment. It passes the token but not the phone.
     */
    private void resetLoginPwd() {
        Map<String, String> params = new HashMap<>();
        params.put("loginPwd", pwdInput.getInputInfo());
        params.put("reLoginPwd", repwdInput.getInputInfo());
        params.put("token", token);

        HttpUtil.post(ApiConfig.RESET_LOGIN_PWD_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                Intent intent = new Intent();
                // The phone number comes from the reset response. LoginActivity handles this under
                // REQ_FORGET_PWD and puts it into its phone field.
                intent.putExtra("phoneNo", data.getString("phoneNo"));
                setResult(RESULT_OK, intent);
                ForgetPwdActivity.this.finish();
            }

            @Override
            public void onFailure(HttpError error) {
                toaster.showMessage(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });

    }
}
