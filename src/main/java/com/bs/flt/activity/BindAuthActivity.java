/*
 * Lets a user who arrived with an open-platform identity (an OpenAccount passed in the launching
 * intent) attach it to an account found by phone number, or create that account first. Requesting
 * an SMS code stores a server token and starts a button countdown. Checking the code sends that
 * token back, and the reply decides the next step: a bind prompt if the phone already has a
 * userNo, otherwise a prompt that switches the page to a registration form. Registration also
 * sends the token, then stores the returned userNo in authInfo. Both paths end in bindAccount,
 * which returns platform and openID to the caller and finishes.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.OpenAccount;
import com.bs.flt.payment.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_bind_auth)
public class BindAuthActivity extends BaseActivity {
    /**
     * Extra key the caller must fill with a Serializable OpenAccount; onCreate casts whatever is
     * stored under it.
     */
    public static final String AUTH_INFO_KEY = "AUTH_INFO";

    @ViewInject(R.id.bind_auth_head)
    private HeadView headView;
    @ViewInject(R.id.bind_auth_phone)
    private InputView phoneInput;
    @ViewInject(R.id.bind_auth_sms_code)
    private InputView smsCodeInput;
    @ViewInject(R.id.bind_auth_name)
    private InputView nameInput;
    @ViewInject(R.id.bind_auth_pwd)
    private InputView pwdInput;
    @ViewInject(R.id.bind_auth_repwd)
    private InputView repwdInput;

    @ViewInject(R.id.bind_auth_code)
    private LinearLayout codeLayout;
    @ViewInject(R.id.bind_auth_info)
    private LinearLayout infoLayout;
    @ViewInject(R.id.bind_auth_get_code)
    private Button getCodeButton;
    @ViewInject(R.id.bind_auth_next)
    private Button nextButton;
    @ViewInject(R.id.bind_auth_submit)
    private Button submitButton;
    @ViewInject(R.id.bind_auth_agree)
    private CheckBox agreeCheckBox;

    /**
     * Used both for short text messages and as the loading indicator handed to the registration
     * request.
     */
    private LoadingDialog toaster;
    /**
     * Identity being bound; its userNo is filled in by the bind prompt or the registration reply,
     * and bindAccount then reads it.
     */
    private OpenAccount authInfo;
    /**
     * Set only by a successful SMS send; the check and registration requests send it back, so it
     * is null if no code was requested.
     */
    private String token;
    /**
     * Seconds left before the code can be requested again; seeded from the server's "sendsec" and
     * lowered by one per handler message.
     */
    private int countdown;
    /**
     * Each message shows the current count, disables the button and lowers the count by one,
     * rescheduling itself one second later while it stays positive; with sendsec 3 the button
     * shows 3, then 2, then the message that sets 1 immediately switches to "重新获取" and enables it
     * again.
     */
    private Handler countdownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            getCodeButton.setText(String.format("%d秒后重试", countdown));
            getCodeButton.setClickable(false);
            getCodeButton.setBackgroundResource(R.drawable.bg_btn_disabled);

            countdown--;
            if (countdown > 0) {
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

        authInfo = (OpenAccount) getIntent().getExtras().getSerializable(AUTH_INFO_KEY);
        toaster = new LoadingDialog(this);

        pwdInput.enablePasswordToggle();
        repwdInput.enablePasswordToggle();
    }

    @Event({R.id.common_head_btn_left, R.id.bind_auth_get_code, R.id.bind_auth_next,
            R.id.bind_auth_submit, R.id.bind_auth_agreement})
    private void handleEvent(View view) {
        // The keyboard is hidden before any button action so prompts and messages are not covered.
        super.hideKeyboard(view);

        Bundle bundle;
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.bind_auth_get_code:
                requestSmsCode();
                break;
            case R.id.bind_auth_next:
                submitSmsCode();
                break;
            case R.id.bind_auth_agreement:
                // WebActivity reads the title, url and type keys from this bundle.
                bundle = new Bundle();
                bundle.putString("title", "阅读协议");
                bundle.putString("url", ApiConfig.AGREEMENT_URL);
                bundle.putString("type", "simple");
                launchActivity(WebActivity.class, bundle);
                break;
            case R.id.bind_auth_submit:
                submitRegistration();
                break;
        }
    }

    // 获取短信校验码
    private void requestSmsCode() {
        String phone = phoneInput.getInputInfo();
        if (FormatUtils.isEmptyOrNull(phone)) {
            toaster.showMessage("请输入手机号");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("phoneNo", phone);
            params.put("type", "3");

            HttpUtil.post(ApiConfig.OPEN_LOGIN_SEND_SMS_URL, params, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    // Disabled at once so a second tap cannot send another request before the
                    // first countdown message runs.
                    getCodeButton.setClickable(false);
                    // Both values come from the send reply; the token is kept for the later check
                    // and registration calls.
                    countdown = data.getInteger("sendsec");
                    token = data.getString("token");

                    // The first message is sent without delay, so the full count appears
                    // immediately.
                    countdownHandler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(HttpError cause) {
                    toaster.showMessage(String.format("[%s]%s", cause.getCode(), cause.getMessage()));
                }
            });
        }
    }

    // 校验短信验证码
    private void submitSmsCode() {
        String phone = phoneInput.getInputInfo();
        String smsCode = smsCodeInput.getInputInfo();
        if (FormatUtils.isEmptyOrNull(phone)) {
            toaster.showMessage("请输入手机号");
        } else if(FormatUtils.isEmptyOrNull(smsCode)) {
            toaster.showMessage("请输入短信校验码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("phoneNo", phone);
            params.put("smsCode", smsCode);
            // Pairs this check with the SMS that the send request produced.
            params.put("token", token);
            params.put("type", "3");

            HttpUtil.post(ApiConfig.OPEN_LOGIN_CHECK_SMS_URL, params, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    String phoneNo = data.getString("phoneNo");
                    String userNo = data.getString("userNo");
                    // An empty userNo in the reply means the phone has no account yet, so the user
                    // is offered registration instead of binding.
                    if (FormatUtils.isEmptyOrNull(userNo)) {
                        showRegisterPrompt(phoneNo);
                    } else {
                        showBindPrompt(phoneNo, userNo);
                    }
                }

                @Override
                public void onFailure(HttpError cause) {
                    toaster.showMessage(String.format("[%s]%s", cause.getCode(), cause.getMessage()));
                }
            });
        }
    }

    /**
     * Confirming (position 0) hides the code section and Next button and shows the registration
     * form and Submit in the same activity; cancel leaves the page unchanged.
     */
    private void showRegisterPrompt(String phone) {
        new AlertView("重要提示",
                String.format("您当前手机号[%s]还未创建账户，是否进入创建账户?", phone),
                null, null, new String[]{"确定", "取消"}, this, AlertView.Style.Alert,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object object, int position) {
                        switch (position) {
                            case 0:
                                headView.setHeadTitle("注册");
                                codeLayout.setVisibility(View.GONE);
                                nextButton.setVisibility(View.GONE);
                                infoLayout.setVisibility(View.VISIBLE);
                                submitButton.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                }).show();
    }

    /**
     * On confirm, the server-reported userNo is written into authInfo before bindAccount reads it.
     */
    private void showBindPrompt(String phone, final String userNo) {
        new AlertView("重要提示",
                String.format("您当前手机号[%s]已绑定帐号[%s]，是否绑定并登录?", phone, userNo),
                null, null, new String[]{"确定", "取消"}, this, AlertView.Style.Alert,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object object, int position) {
                        switch (position) {
                            case 0:
                                authInfo.setUserNo(userNo);
                                bindAccount();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Posts the chosen userNo together with the open-platform identity; success hands platform and
     * openID back with RESULT_OK and closes, while failure shows the error code and message and
     * keeps the page open.
     */
    private void bindAccount() {
        Map<String, String> params = new HashMap<>();
        params.put("userNo", authInfo.getUserNo());
        params.put("platform", authInfo.getPlatform());
        params.put("openID", authInfo.getOpenID());
        params.put("info", authInfo.getInfo());

        HttpUtil.post(ApiConfig.OPEN_LOGIN_BIND_URL, params, new ResponseCallback() {

            @Override
            public void onSuccess(JSONObject data) {
                Intent intent = new Intent();
                intent.putExtra("platform", authInfo.getPlatform());
                intent.putExtra("openID", authInfo.getOpenID());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void onFailure(HttpError cause) {
                toaster.showMessage(String.format("[%s]%s", cause.getCode(), cause.getMessage()));
            }
        });
    }

    // 提交注册信息
    private void submitRegistration() {
        // Checks run in order and the first failure shows its message and stops; for example, a
        // five-character password fails the length check before complexity is tested.
        String userName = nameInput.getInputInfo();
        String password = pwdInput.getInputInfo();
        String repassword = repwdInput.getInputInfo();
        if (FormatUtils.isEmptyOrNull(userName)) {
            toaster.showMessage("请输入用户昵称");
        } else if (!FormatUtils.isValidIdentifier(userName)) {
            toaster.showMessage("昵称请以字母开头，支持1-20字节，支持字母、数字、下划线");
        } else if (FormatUtils.isEmptyOrNull(password)
                || password.length() < 6 || password.length() > 20) {
            toaster.showMessage("登录密码长度6到20位");
        } else if (!FormatUtils.isValidPassword(password)) {
            toaster.showMessage("登录密码太简单，必须包含字母和数字");
        } else if (!password.equals(repassword)) {
            toaster.showMessage("登录密码与确认密码不一致");
        } else if (!agreeCheckBox.isChecked()) {
            toaster.showMessage("请阅读并同意用户协议");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("userName", userName);
            params.put("loginPwd", password);
            params.put("reLoginPwd", repassword);
            // Fixed registration-source value sent with every registration from this page.
            params.put("regSrc", "10000000");
            // The SMS token ties this registration to the phone verified earlier.
            params.put("token", token);

            // postWithLoading receives the dialog so it can show progress during the request.
            HttpUtil.postWithLoading(ApiConfig.OPEN_LOGIN_REG_URL, params, toaster, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject data) {
                    // The new account number goes into authInfo so registration ends in the same
                    // bind step as an existing account.
                    authInfo.setUserNo(data.getString("userNo"));
                    bindAccount();
                }

                @Override
                public void onFailure(HttpError cause) {

                }
            });
        }
    }
}
