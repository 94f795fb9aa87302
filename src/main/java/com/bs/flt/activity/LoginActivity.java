/*
 * Signs the user in either with phone, password and image captcha, or through WeChat, Sina or QQ
 * via UMShareAPI. A third-party login first asks the server whether the open ID is bound. Unbound
 * accounts go to a binding screen, and bound ones log in by open ID. Both successful paths store
 * userNo and the login token in preferences, save or update a local UserEntity row used for the
 * phone dropdown, set ApiConfig's session fields, post a LOGIN NavEvent and close. Child screens
 * (bind, register, forget password) report back through onActivityResult using the request codes
 * below.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.adapter.PhoneListAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.DbConfigProvider;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.bill.OpenAccount;
import com.bs.flt.db.UserEntity;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.view.SelectListPopup;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 登录
 */
@ContentView(R.layout.activity_login)
public class LoginActivity extends BaseActivity {

    @ViewInject(R.id.login_head)
    private HeadView headView;
    @ViewInject(R.id.login_phone)
    private InputView phoneInput;
    @ViewInject(R.id.login_pwd)
    private InputView pwdInput;
    @ViewInject(R.id.login_code)
    private InputView codeInput;

    /**
     * Paired with the captcha image currently shown; replaced on each image request and sent with
     * the login.
     */
    private String imgToken;
    private UMShareAPI shareApi;
    private LoadingDialog toaster;
    private SelectListPopup phonePopup;
    private PhoneListAdapter phoneAdapter;
    /**
     * Opened in initViews and reused by saveLoginUser.
     */
    private DbManager db;

    /**
     * These request codes tell apart the three child screens whose results are handled in
     * onActivityResult.
     */
    private final int REQ_BIND_AUTH = 7001;
    private final int REQ_REGISTER = 7002;
    private final int REQ_FORGET_PWD = 7003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views and the local user list are set up before the first captcha is fetched, so
        // codeInput already exists when the image arrives.
        initViews();
        requestImgCode();
    }

    private void initViews() {
        headView.setLeftButtonWithIcon("", R.drawable.icon_close);

        shareApi = UMShareAPI.get(this);
        toaster = new LoadingDialog(this);
        List<UserEntity> users;
        // Final so the popup callback can index it; the adapter gets the same list, so popup
        // positions match indexes here.
        final List<String> phones = new ArrayList<>();

        try {
            db = x.getDb(DbConfigProvider.getDaoConfig());
            // Sorted descending by lastLoginTime, so index 0 is the most recent login. Times are
            // stored as fixed-width yyyyMMddHHmmss strings, whose text order equals time order.
            users = db.selector(UserEntity.class).orderBy("lastLoginTime", true).findAll();
            LogUtils.logDebug("users:" + users);
            if (users != null && users.size() > 0) {
                for (UserEntity user : users) {
                    phones.add(user.getPhoneNo());
                }
                LogUtils.logDebug("phoneList:" + phones);
                //默认取最近登录过的登录名
                phoneInput.getInputEdit().setText(users.get(0).getPhoneNo());
                pwdInput.getInputEdit().requestFocus();
            } else {
                //未登录过，隐藏下拉图标
                phoneInput.hideMoreIcon();
            }
        } catch (DbException e) {
            // A failed read leaves the phone list empty.
            e.printStackTrace();
        }

        phoneAdapter = new PhoneListAdapter(this, phones);
        phonePopup = new SelectListPopup(this, phoneAdapter);
        phonePopup.setCallback(new SelectListPopup.SelectCallback() {
            @Override
            public void onItemSelected(int position) {
                phoneInput.getInputEdit().setText(phones.get(position));
            }

            @Override
            public void onPopupDismissed() {
                LogUtils.logDebug("onDismiss");
                phoneInput.getImgMore().setImageResource(R.drawable.common_arrow_down);
            }
        });

        // Tapping the phone field toggles the dropdown. The arrow turns up when it opens and is
        // turned back down by onPopupDismissed.
        phoneInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LogUtils.logDebug("popListView:show:" + phonePopup.isShowing());
                if (phonePopup.isShowing()) {
                    phonePopup.dismiss();
                } else {
                    phoneInput.getImgMore().setImageResource(R.drawable.common_arrow_up);
                    phonePopup.showAsDropDown(phoneInput);
                }
            }
        });
        pwdInput.enablePasswordToggle();
        // Tapping the captcha field fetches a new image and token.
        codeInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                requestImgCode();
            }
        });

        // Runs after the database prefill, so a phone passed by the caller replaces the most
        // recent saved one.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String phoneNo = bundle.getString("phoneNo");
            if (!FormatUtils.isEmptyOrNull(phoneNo)) {
                phoneInput.getInputEdit().setText(phoneNo);
            }
        }
    }

    @Event(value = {R.id.login_submit, R.id.login_forget_pwd, R.id.login_wechat, R.id.login_sina, R.id.login_qq
            , R.id.common_head_btn_right, R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.login_submit:
                submitLogin();
                break;
            case R.id.login_forget_pwd:
                Bundle bundle = new Bundle();
                String phone = phoneInput.getInputInfo();
                // Only a valid number is passed on, otherwise an empty string, so
                // ForgetPwdActivity always receives a phoneNo extra.
                if (!FormatUtils.isEmptyOrNull(phone) && FormatUtils.isPhoneNumber(phone)) {
                    bundle.putString("phoneNo", phone);
                } else {
                    bundle.putString("phoneNo", "");
                }
                openActivityForResult(ForgetPwdActivity.class, REQ_FORGET_PWD, bundle);
                break;
            case R.id.login_wechat:
                // The result arrives through authListener, which relies on the forwarding at the
                // end of onActivityResult.
                shareApi.getPlatformInfo(this, SHARE_MEDIA.WEIXIN, authListener);
                break;
            case R.id.login_sina:
                shareApi.getPlatformInfo(this, SHARE_MEDIA.SINA, authListener);
                break;
            case R.id.login_qq:
                shareApi.getPlatformInfo(this, SHARE_MEDIA.QQ, authListener);
                break;
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_head_btn_right:
                openActivityForResult(RegActivity.class, REQ_REGISTER);
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The header's left button and the system Back key both close through closeActivity.
        closeActivity();
    }

    private void requestImgCode() {
        HttpUtil.get(ApiConfig.CHECK_IMG_URL, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // Image and token are replaced together so the next login sends the token matching
                // the visible image.
                codeInput.setMoreImageBitmap(90, 40, AppUtils.decodeBitmap(data.getString("image")));
                imgToken = data.getString("token");
            }

            @Override
            public void onFailure(HttpError error) {
                toaster.showMessage(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }

    private UMAuthListener authListener = new UMAuthListener() {
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            onPlatformLoginResult(platform, data);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int type, Throwable t) {
            showToast(AppUtils.getPlatformName(platform) + " 登录失败！");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int type) {
            showToast(AppUtils.getPlatformName(platform) + " 登录取消！");
        }
    };

    /**
     * WeChat and QQ supply the user id as "openid" and Sina as "uid"; screen_name goes along as
     * display info. Any other platform stops here.
     */
    private void onPlatformLoginResult(SHARE_MEDIA platform, Map<String, String> data) {
        showToast(AppUtils.getPlatformName(platform) + " 登录成功！");
        // only the field names are logged, the values hold the platform tokens
        LogUtils.logDebug("getPlatformInfo:" + data.keySet());

        //获取用户信息后验证open是否已绑定
        switch (platform) {
            case WEIXIN:
                checkThirdPartyBinding(platform.toString(), data.get("openid"), data.get("screen_name"));
                break;
            case SINA:
                checkThirdPartyBinding(platform.toString(), data.get("uid"), data.get("screen_name"));
                break;
            case QQ:
                checkThirdPartyBinding(platform.toString(), data.get("openid"), data.get("screen_name"));
                break;
            default:
                break;
        }
    }

    private void checkThirdPartyBinding(final String platform, final String openId, final String info) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", platform);
        params.put("openID", openId);

        HttpUtil.post(ApiConfig.OPEN_LOGIN_QUERY_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                // The response's nested "data" object decides the path. Null means the open ID has
                // no account yet and opens the binding screen; anything else logs in directly.
                data = data.getJSONObject("data");
                LogUtils.logDebug("data:" + data);
                if (data == null) {
                    //跳转绑定已有账户
                    OpenAccount openAccount = new OpenAccount();
                    openAccount.setOpenID(openId);
                    openAccount.setPlatform(platform);
                    openAccount.setInfo(info);

                    Bundle bundle = new Bundle();
                    // BindAuthActivity gets the platform, open ID and name. On RESULT_OK it hands
                    // "platform" and "openID" back to onActivityResult.
                    bundle.putSerializable("AUTH_INFO", openAccount);
                    openActivityForResult(BindAuthActivity.class, REQ_BIND_AUTH, bundle);
                } else {
                    //直接登录，获取token和userNo
                    loginByOpenId(platform, openId);
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    /**
     * Sends the same device fields as password login but no password; the platform and open ID
     * identify the user.
     */
    private void loginByOpenId(String platform, String openId) {
        Map<String, String> params = new HashMap<>();
        params.put("platform", platform);
        params.put("openID", openId);

        params.put("deviceModel", AppUtils.getDeviceModel());
        params.put("deviceVer", Build.VERSION.RELEASE);
        params.put("deviceType", "1");
        params.put("appVer", AppUtils.getVersionName(LoginActivity.this));
        params.put("cid", ApiConfig.pushClientId);

        HttpUtil.postWithLoading(ApiConfig.OPEN_LOGIN_URL, params, toaster, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                String userNo = data.getString("userNo");
                String loginNo = data.getString("phoneNo");
                // Stored in preferences for later sessions; the same userNo is also saved in the
                // local user table below.
                AppUtils.putStringPref(LoginActivity.this, ApiConfig.USER_NO_KEY, data.getString("userNo"));
                AppUtils.putStringPref(LoginActivity.this, ApiConfig.LOGIN_TOKEN_KEY, data.getString("loginToken"));
                saveLoginUser(userNo, loginNo);

                // sessionUserNo takes the response's access_token and sessionOrgUserNo takes
                // userNo, the same as after password login.
                ApiConfig.sessionUserNo = data.getString("access_token");
                ApiConfig.sessionOrgUserNo = userNo;

                // Posted before closing so listeners can react to the login while this screen
                // finishes.
                EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGIN));
                closeActivity();
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void submitLogin() {
        final String phone = phoneInput.getInputInfo();
        String password = pwdInput.getInputInfo();
        String imgCode = codeInput.getInputInfo();

        // Validation stops at the first failure: phone, password, then captcha.
        if (FormatUtils.isEmptyOrNull(phone) || !FormatUtils.isPhoneNumber(phone)) {
            toaster.showMessage("请输入11位手机号");
        } else if (FormatUtils.isEmptyOrNull(password)) {
            toaster.showMessage("请输入登录密码");
        } else if (FormatUtils.isEmptyOrNull(imgCode)) {
            toaster.showMessage("请输入图形校验码");
        } else {
            Map<String, String> params = new HashMap<>();
            params.put("loginNo", phone);
            params.put("loginPwd", password);
            params.put("imgCode", imgCode);
            // The token from the last captcha request identifies which image the typed code
            // answers.
            params.put("token", imgToken);

            params.put("deviceModel", AppUtils.getDeviceModel());
            params.put("deviceVer", Build.VERSION.RELEASE);
            params.put("deviceType", "1");
            params.put("appVer", AppUtils.getVersionName(LoginActivity.this));
            params.put("cid", ApiConfig.pushClientId);

            HttpUtil.postWithLoading(ApiConfig.LOGIN_URL, params, toaster, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject data) {
                    String userNo = data.getString("userNo");

                    AppUtils.putStringPref(LoginActivity.this, ApiConfig.USER_NO_KEY, userNo);
                    AppUtils.putStringPref(LoginActivity.this, ApiConfig.LOGIN_TOKEN_KEY, data.getString("loginToken"));
                    // The typed phone is saved rather than a server value, unlike the open-ID
                    // path, which uses the response's phoneNo.
                    saveLoginUser(userNo, phone);

                    ApiConfig.sessionUserNo = data.getString("access_token");
                    ApiConfig.sessionOrgUserNo = userNo;

                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGIN));
                    closeActivity();
                }

                @Override
                public void onFailure(HttpError error) {
                    // A failed login requests a fresh image and token, so the next attempt pairs a
                    // new code with a new token.
                    requestImgCode();
                }
            });
        }
    }

    /**
     * Upsert keyed by userNo. A new user is saved with its phone and the current time; an existing
     * row only gets lastLoginTime updated, so its stored phone never changes. Database errors are
     * printed and otherwise ignored.
     */
    private void saveLoginUser(String userNo, String phoneNo) {
        LogUtils.logDebug("saveLoginUser");
        try {
            UserEntity user = db.selector(UserEntity.class).where("userNo", "=", userNo).findFirst();
            if (user == null) {
                UserEntity newUser = new UserEntity();
                newUser.setUserNo(userNo);
                newUser.setPhoneNo(phoneNo);
                newUser.setLastLoginTime(FormatUtils.formatToday("yyyyMMddHHmmss"));
                db.save(newUser);
            } else {
                user.setLastLoginTime(FormatUtils.formatToday("yyyyMMddHHmmss"));
                db.update(user, "lastLoginTime");
            }
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    /**
     * The result intent is read only when resultCode is RESULT_OK, and each branch reads its own
     * extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_BIND_AUTH:
                if (resultCode == RESULT_OK) {
                    String platform = data.getStringExtra("platform");
                    String openID = data.getStringExtra("openID");

                    // A successful binding goes straight into open-ID login with the returned
                    // platform and ID.
                    loginByOpenId(platform, openID);
                }
                break;
            case REQ_REGISTER:
                if (resultCode == RESULT_OK) {
                    String loginNo = data.getStringExtra("phoneNo");
                    LogUtils.logDebug("REQ_REG----" + loginNo);
                    // The registered phone is placed in the field; the user still enters the
                    // password and captcha.
                    phoneInput.getInputEdit().setText(loginNo);
                }
                break;
            case REQ_FORGET_PWD:
                if (resultCode == RESULT_OK) {
                    String phoneNo = data.getStringExtra("phoneNo");
                    LogUtils.logDebug("REQ_REG----" + phoneNo);
                    phoneInput.getInputEdit().setText(phoneNo);
                }
                break;
            default:
                break;
        }

        // Forwarded for every request code, including this screen's own, so UMShareAPI can finish
        // the auth flow after the platform app returns.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
