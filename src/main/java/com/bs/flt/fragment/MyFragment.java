/*
 * Shows the "my" screen: a login prompt while signed out, or the user's name and phone after a
 * LOGIN event has loaded them from the server. Static session fields in ApiConfig are shared with
 * the rest of the app: loadUserInfo sends ApiConfig.sessionUserNo as the access token, then
 * overwrites it with the returned user number along with the name, phone and real-name flag, while
 * clearUserInfo nulls it. Each button click is gated on the user number and token saved in
 * preferences, so a signed-out user is sent to login first. EventBus delivers NavEvent between
 * onCreate and onDestroy.
 */
package com.bs.flt.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.BankCardsActivity;
import com.bs.flt.activity.FeedbackActivity;
import com.bs.flt.activity.LoginActivity;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.activity.SettingActivity;
import com.bs.flt.activity.UserInfoActivity;
import com.bs.flt.activity.ic.ICBagActivity;
import com.bs.flt.activity.ic.ICBillActivity;
import com.bs.flt.activity.ic.ICRechargeActivity;
import com.bs.flt.activity.ic.ICWriteActivity;
import com.bs.flt.base.BaseFragment;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.RsaSigner;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 我的 界面
 */
@ContentView(R.layout.fragment_my)
public class MyFragment extends BaseFragment {

    @ViewInject(R.id.my_ll_login)               //未登录显示区
    private LinearLayout loginLayout;

    @ViewInject(R.id.my_rl_user)                //登陆后显示区
    private RelativeLayout userLayout;

    @ViewInject(R.id.my_t_name)                 //用户名称
    private TextView nameText;

    @ViewInject(R.id.my_t_no)                   //用户手机号
    private TextView phoneText;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Also nulls ApiConfig.sessionUserNo, so recreating this view drops the in-memory token
        // until the next LOGIN event.
        clearUserInfo();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Event({R.id.my_ll_login, R.id.my_rl_user, R.id.my_btn_recharge, R.id.my_btn_load, R.id.my_btn_bill,
            R.id.my_btn_cards, R.id.my_btn_bankcards, R.id.my_btn_setting, R.id.my_btn_share, R.id.my_btn_feedback})
    private void handleEvent(View view) {
        // Runs before the login check, so the keyboard is hidden for every click, including those
        // redirected to login.
        super.hideKeyboard(view);

        String userNo = AppUtils.getStringPref(getActivity(), ApiConfig.USER_NO_KEY);
        String token = AppUtils.getStringPref(getActivity(), ApiConfig.LOGIN_TOKEN_KEY);
        // The gate uses the persisted user number and token, not ApiConfig.sessionUserNo. Any click
        // without both goes to login, whichever button it was.
        if(FormatUtils.isEmptyOrNull(userNo) || FormatUtils.isEmptyOrNull(token)) {
            openActivityWithAnim(LoginActivity.class);
            return;
        }

        // Reached only when both preferences are set; even then the login area still opens
        // LoginActivity.
        switch(view.getId()) {
            case R.id.my_ll_login:                                      //登陆
                openActivityWithAnim(LoginActivity.class);
                break;
            case R.id.my_rl_user:                                       //打开用户信息界面
                launchActivity(UserInfoActivity.class);
                break;
            case R.id.my_btn_recharge:                                  //充值
                launchActivity(ICRechargeActivity.class);
                break;
            case R.id.my_btn_load:                                      //写卡
                launchActivity(ICWriteActivity.class);
                break;
            case R.id.my_btn_bill:                                      //账单
                launchActivity(ICBillActivity.class);
                break;
            case R.id.my_btn_cards:                                     //卡包
                launchActivity(ICBagActivity.class);
                break;
            case R.id.my_btn_bankcards:                                 //银行卡
                launchActivity(BankCardsActivity.class);
                break;
            case R.id.my_btn_setting:                                   //设置
                launchActivity(SettingActivity.class);
                break;
            // Share casts the host to MainActivity, so this fragment must be hosted there.
            case R.id.my_btn_share:                                     //分享
                ((MainActivity) getActivity()).share();
                break;
            case R.id.my_btn_feedback:                                  //意见反馈
                launchActivity(FeedbackActivity.class);
                break;
        }
    }

    //加载用户信息
    private void loadUserInfo() {
        Map<String, String> params = new HashMap<>();
        // appVer, devType and app_id are fixed values sent with every request, and all of them go
        // into the signature.
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "10000000");
        params.put("access_token", ApiConfig.sessionUserNo);
        //日志中不输出access_token
        Map<String, String> loggedParams = new HashMap<>(params);
        loggedParams.remove("access_token");
        LogUtils.logDebug("params : " + loggedParams.toString());
        // The signature is computed over every parameter except sign itself, which must be added
        // only afterwards or it would be part of what it signs.
        String sign = RsaSigner.signParams(params);
        params.put("sign", sign);

        HttpUtil.post(ApiConfig.USER_INFO_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                LogUtils.logDebug("info:" + response);

                //记录用户信息
                ApiConfig.sessionUserNo = response.getString("userNo");
                ApiConfig.sessionUserName = response.getString("userName");
                ApiConfig.sessionPhone = response.getString("phoneNo");

                nameText.setText(response.getString("userName"));
                phoneText.setText(String.format("手机号：%s", ApiConfig.sessionPhone));
                loginLayout.setVisibility(View.GONE);
                // The layout switch happens only on success; realStatus "1" sets the real-name
                // flag, and any other value or a missing field clears it.
                userLayout.setVisibility(View.VISIBLE);

                //实名信息标志
                if("1".equals(response.getString("realStatus")))           //实名
                    ApiConfig.realNameVerified = true;
                else                                                      //未实名
                    ApiConfig.realNameVerified = false;
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    //清除用户信息
    private void clearUserInfo() {
        // Of the session fields, only sessionUserNo is reset; sessionUserName, sessionPhone and
        // realNameVerified keep their last values.
        ApiConfig.sessionUserNo = null;
        nameText.setText("");
        phoneText.setText("");
        loginLayout.setVisibility(View.VISIBLE);
        userLayout.setVisibility(View.GONE);
    }


    //--------------------------event handle----------------------------------
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(NavEvent event) {
        switch(event.getType()) {
            // LOGIN first switches the host MainActivity to its home tab, then starts the
            // asynchronous user-info request.
            case LOGIN:
                ((MainActivity) getActivity()).showHomeTab();

                loadUserInfo();
                break;
            case LOGOUT:
                clearUserInfo();
                break;
            default:
                break;
        }
    }

}
