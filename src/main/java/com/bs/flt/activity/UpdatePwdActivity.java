/*
 * Lets a logged-in user change the login password. xUtils injects the layout and three password
 * fields, and the click handler either goes back or submits. submit checks in order that each
 * field is non-empty and shows only the first error. It then posts all three values with the
 * session token. On success it clears the stored user number and login token, broadcasts a logout
 * event and opens the login screen with the session phone number. Both new-password values go to
 * the server as entered.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.view.InputView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_update_pwd)
public class UpdatePwdActivity extends BaseActivity {

    @ViewInject(R.id.update_pwd_old)
    private InputView oldPwdInput;

    @ViewInject(R.id.update_pwd_new)
    private InputView newPwdInput;

    @ViewInject(R.id.update_pwd_renew)
    private InputView renewPwdInput;

    /**
     * One dialog serves field validation errors, the request's loading state and the success
     * message.
     */
    private LoadingDialog tipHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tipHelper = new LoadingDialog(this);
        oldPwdInput.enablePasswordToggle();
        newPwdInput.enablePasswordToggle();
        renewPwdInput.enablePasswordToggle();
    }

    @Event({R.id.common_head_btn_left, R.id.update_pwd_submit})
    private void handleEvent(View view){
        // Hides the soft keyboard for every handled click before dispatching.
        super.hideKeyboard(view);

        switch (view.getId()){
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.update_pwd_submit:
                submit();
                break;
            default:
                break;
        }
    }

    /**
     * 提交信息
     */
    private void submit(){
        // Checks stop at the first empty field. For example, with the old password filled and the
        // new one empty, only the new-password error shows and nothing is sent.
        if(FormatUtils.isEmptyOrNull(oldPwdInput.getInputInfo())){
            tipHelper.showError("旧登录密码不为空！");
        }else if(FormatUtils.isEmptyOrNull(newPwdInput.getInputInfo())){
            tipHelper.showError("新登录密码不为空！");
        }else if(FormatUtils.isEmptyOrNull(renewPwdInput.getInputInfo())){
            tipHelper.showError("确认新登录密码不为空！");
        }else{
            Map<String, String> params = new HashMap<>();
            // The token sent is the session user number held in ApiConfig, not the stored login
            // token.
            params.put("token", ApiConfig.sessionUserNo);
            params.put("oldPwd", oldPwdInput.getInputInfo());
            params.put("newPwd", newPwdInput.getInputInfo());
            params.put("reNewPwd", renewPwdInput.getInputInfo());
            // tipHelper is passed in so the same dialog shows the request's progress. onFailure
            // adds nothing of its own.
            HttpUtil.postWithLoading(ApiConfig.UPDATE_PWD_URL, params, tipHelper, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject resultJson) {
                    tipHelper.showSuccess("密码更新成功，请用新密码重新登录！");
                    // Both stored keys are removed before the logout event, so the old session is
                    // gone and the user must log in again with the new password.
                    AppUtils.removePref(UpdatePwdActivity.this, ApiConfig.USER_NO_KEY);
                    AppUtils.removePref(UpdatePwdActivity.this, ApiConfig.LOGIN_TOKEN_KEY);
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
                    Bundle bundle = new Bundle();
                    bundle.putString("phoneNo", ApiConfig.sessionPhone);
                    // The phone number goes to the login screen. This activity then finishes, so
                    // back does not return to the password form.
                    openNextActivityWithAnim(LoginActivity.class, bundle);
                    finish();
                }

                @Override
                public void onFailure(HttpError error) {

                }
            });
        }
    }
}
