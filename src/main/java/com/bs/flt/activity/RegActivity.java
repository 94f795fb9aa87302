/*
 * Registration screen that chains three server requests. Requesting an SMS code returns a token
 * and a resend delay. Submitting first validates every field locally, then checks the SMS code
 * with that token, and only if the check succeeds posts the registration with the same token. The
 * shared `token` field is what links the three requests, so both the check and the registration
 * depend on an earlier successful code request. On success the screen hands the response's phone
 * number back to its caller with RESULT_OK and closes.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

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
 * 用户注册
 */

@ContentView(R.layout.activity_reg)
public class RegActivity extends BaseActivity {

    @ViewInject(R.id.reg_phone)
    private InputView phoneInput;
    @ViewInject(R.id.reg_sms_code)
    private InputView smsCodeInput;
    @ViewInject(R.id.reg_name)
    private InputView nameInput;
    @ViewInject(R.id.reg_pwd)
    private InputView passwordInput;
    @ViewInject(R.id.reg_repwd)
    private InputView repasswordInput;
    @ViewInject(R.id.reg_referrer)
    private InputView referrerInput;
    @ViewInject(R.id.reg_get_code)
    private Button getCodeButton;
    @ViewInject(R.id.reg_ck_agree)
    private CheckBox agreeCheckBox;

    /**
     * Shows every error message and serves as the progress indicator for the SMS-check request.
     */
    private LoadingDialog toaster;

    /**
     * Set from the SMS-send response and sent with both the code check and the registration; like
     * any object field it is null until a code request succeeds.
     */
    private String token;
    /**
     * Seconds left before the get-code button unlocks; set from the response's "sendsec" and
     * reduced by one on each handler tick.
     */
    private int countdown;

    /**
     * Each tick shows the remaining seconds, disables the button, decrements, then either re-posts
     * message 1 after 1000 ms or restores the button. With sendsec 3 the labels read "3秒后重试", then
     * "2秒后重试", and on the third tick countdown reaches 0, so "1秒后重试" is replaced in the same tick
     * by "重新获取" and the button is re-enabled.
     */
    private Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            getCodeButton.setText(String.format("%d秒后重试", countdown));
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.bg_btn_disabled);
            countdown--;
            if(countdown > 0){
                countdownHandler.sendEmptyMessageDelayed(1, 1000);
            }else{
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
        // Both password fields get the show/hide toggle so they behave alike.
        passwordInput.enablePasswordToggle();
        repasswordInput.enablePasswordToggle();
    }

    @Event({R.id.reg_submit, R.id.common_head_btn_left, R.id.reg_get_code, R.id.reg_agreement})
    private void handleEvent(View view){
        super.hideKeyboard(view);

        switch (view.getId()) {
            case R.id.reg_submit:
                submitRegistration();
                break;
            case R.id.common_head_btn_left:
                onBackPressed();
                break;

            case R.id.reg_get_code:
                sendSmsCode();
                break;
            case R.id.reg_agreement:
                // The agreement page opens in WebActivity, driven by the title, url and "simple"
                // type keys in the bundle.
                Bundle bundle = new Bundle();
                bundle.putString("title", "阅读协议");
                bundle.putString("url", ApiConfig.AGREEMENT_URL);
                bundle.putString("type", "simple");
                launchActivity(WebActivity.class, bundle);
                break;
        }

    }

    private void sendSmsCode() {
        String phoneNo = phoneInput.getInputInfo();
        // A request is sent only when the number is non-empty and passes isPhoneNumber; otherwise
        // the 11-digit hint is shown.
        if(!FormatUtils.isEmptyOrNull(phoneNo) && FormatUtils.isPhoneNumber(phoneNo)){
            Map<String, String> params = new HashMap<>();
            params.put("phoneNo", phoneNo);
            params.put("type", "1");
            HttpUtil.post(ApiConfig.OPEN_LOGIN_SEND_SMS_URL, params, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    getCodeButton.setClickable(false);
                    // The delay and the token both come from the same successful response, so they
                    // are always set together.
                    countdown = response.getInteger("sendsec");
                    token = response.getString("token");
                    // Posts the first tick with no delay, which labels and disables the button
                    // straight away.
                    countdownHandler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(HttpError error) {
                    toaster.showError(String.format("[%s]%s", error.getCode(), error.getMessage()));
                }
            });
        }else{
            toaster.showError("请输入11位手机号");
        }
    }

    /**
     * Checks run in a fixed order: phone, SMS code, nickname presence and format, password length,
     * complexity, match, agreement. The first failure shows its message and returns. Only when all
     * pass is the code verified on the server, and registration runs from that callback.
     */
    private void submitRegistration(){
        String phoneNo = phoneInput.getInputInfo();
        String smsCode = smsCodeInput.getInputInfo();
        if(FormatUtils.isEmptyOrNull(phoneNo) || !FormatUtils.isPhoneNumber(phoneNo)){
            toaster.showError("请输入11位手机号");
            return;
        }
        if(FormatUtils.isEmptyOrNull(smsCode)){
            toaster.showError("请输入短信校验码");
            return;
        }
        String name = nameInput.getInputInfo();
        String password = passwordInput.getInputInfo();
        String repassword = repasswordInput.getInputInfo();
        if(FormatUtils.isEmptyOrNull(name)){
            toaster.showError("请输入用户昵称");
            return;
        } else if(!FormatUtils.isValidIdentifier(name)){
            toaster.showError("昵称请以字母开头，支持1-20字节，支持字母、数字、下划线");
            return;
        }
        // Length bounds are inclusive: 6 and 20 characters pass, while 5 and 21 fail.
        if(FormatUtils.isEmptyOrNull(password) || password.length() < 6 || password.length() > 20){
            toaster.showError("登录密码长度6到20位");
            return;
        }
        if (!FormatUtils.isValidPassword(password)) {
            toaster.showError("登录密码太简单，必须包含字母和数字");
            return;
        }
        if(!password.equals(repassword)){
            toaster.showError("登录密码与确认密码不一致");
            return;
        }
        if(!agreeCheckBox.isChecked()){
            toaster.showError("请阅读并同意用户协议");
            return;
        }
        // The check request carries only phone, code, token and type; nickname and password are
        // read again in doRegister.
        Map<String, String> params = new HashMap<>();
        params.put("phoneNo", phoneNo);
        params.put("smsCode", smsCode);
        params.put("token", token);
        params.put("type", "1");
        HttpUtil.postWithLoading(ApiConfig.OPEN_LOGIN_CHECK_SMS_URL, params, toaster, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // 注册
                doRegister();
            }

            @Override
            public void onFailure(HttpError error) {
                toaster.showError(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }

    /**
     * 执行注册动作
     */
    private void doRegister() {
        // Params are built from the input fields as they stand when the code check returns, plus
        // the token from the SMS step; regSrc is a fixed value.
        final Map<String, String> paramsOfRegister = new HashMap<>();
        paramsOfRegister.put("userName", nameInput.getInputInfo());
        paramsOfRegister.put("loginPwd", passwordInput.getInputInfo());
        paramsOfRegister.put("reLoginPwd", repasswordInput.getInputInfo());
        paramsOfRegister.put("regSrc", "10000000");
        paramsOfRegister.put("referrer", referrerInput.getInputInfo());
        paramsOfRegister.put("token", token);
        HttpUtil.post(ApiConfig.REG_URL, paramsOfRegister, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                Intent intent = new Intent();
                intent.putExtra("phoneNo", response.getString("phoneNo"));
                // The caller receives the server's "phoneNo" under the same extra key, then this
                // screen finishes.
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(HttpError error) {
                toaster.showError(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }


}
