/*
 * Settings screen whose login-only section (logout button, top block and third-party binding list)
 * is shown only while ApiConfig.sessionUserNo is non-empty. After creation it is toggled by
 * LOGIN/LOGOUT NavEvents from EventBus. The binding list always shows WEIXIN, SINA and QQ in that
 * order: bindingMap is reset to placeholders, overlaid with the server's records, then copied into
 * the adapter's list. Binding goes through Umeng authorisation, whose result is posted to the
 * server and followed by a reload. Unbinding, logout and the version check are separate requests.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.base.view.AlertView.Style;
import com.bs.flt.R;
import com.bs.flt.adapter.ContactAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.bill.OpenAccount;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.service.UpdateService;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 系统设置
 */
@ContentView(R.layout.activity_setting)
public class SettingActivity extends BaseActivity {

    @ViewInject(R.id.setting_head)
    private HeadView headView;
    @ViewInject(R.id.setting_load)
    private LoadView loadView;
    @ViewInject(R.id.setting_logout)
    private Button logoutButton;
    @ViewInject(R.id.setting_top)
    private LinearLayout topLayout;
    @ViewInject(R.id.setting_contact)
    private ListView contactList;

    private ContactAdapter platformAdapter;
    /**
     * The adapter holds this list; applyBindings clears and refills it in place so the adapter
     * keeps seeing the same instance.
     */
    private List<OpenAccount> bindings;
    /**
     * A LinkedHashMap keeps insertion order, so rows always come out WEIXIN, SINA, QQ.
     */
    private Map<String, OpenAccount> bindingMap;

    private LoadingDialog toaster;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy so refresh receives NavEvents only while
        // the screen exists.
        EventBus.getDefault().register(this);
        toaster = new LoadingDialog(this);
        bindings = new ArrayList<>();
        platformAdapter = new ContactAdapter(this, bindings);
        contactList.setAdapter(platformAdapter);

        initBindingMap();

        // An empty or null session number counts as logged out, so the login-only section is
        // hidden and no bindings are loaded.
        if(!FormatUtils.isEmptyOrNull(ApiConfig.sessionUserNo)){
            // 加载第三方平台绑定
            loadBindingsWithLoading();
        }else{
            logoutButton.setVisibility(View.GONE);
            topLayout.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
        }
    }

    /**
     * Each placeholder has only its platform key set, so unbound platforms still show up as rows.
     */
    private void initBindingMap() {
        bindingMap = new LinkedHashMap<>();
        bindingMap.put("WEIXIN", new OpenAccount("", "WEIXIN", "", ""));
        bindingMap.put("SINA", new OpenAccount("", "SINA", "", ""));
        bindingMap.put("QQ", new OpenAccount("", "QQ", "", ""));
    }

    /**
     * Receives the result of bindPlatform. The user id comes from a different key per platform:
     * "openid" for WEIXIN and QQ, "uid" for SINA. All three send "screen_name" as the info value.
     */
    private UMAuthListener authListener = new UMAuthListener() {

        /**
         * @des 授权成功的回调
         * @param platform 平台名称
         * @param action 动作
         * @param data 用户资料返回
         */
        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            showToast(AppUtils.getPlatformName(platform) +" 授权成功！");
            // Logs only the key names of the returned data, not its values.
            LogUtils.logDebug("getPlatformInfo:" + (data == null ? null : data.keySet()));
            switch(platform){
                case WEIXIN:
                    submitBinding(platform.toString(), data.get("openid"), data.get("screen_name"));
                    break;
                case SINA:
                    submitBinding(platform.toString(), data.get("uid"), data.get("screen_name"));
                    break;
                case QQ:
                    submitBinding(platform.toString(), data.get("openid"), data.get("screen_name"));
                    break;
            }
        }

        /**
         * @des 授权失败的回调
         * @param platform 平台名称
         * @param action 动作
         * @param t 错误原因
         */
        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            showToast(AppUtils.getPlatformName(platform) + " 授权失败！");
        }

        /**
         * @des 授权取消的回调
         * @param platform 平台名称
         * @param action 动作
         */
        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            showToast(AppUtils.getPlatformName(platform) + " 授权取消！");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 接收指定事件
     * @param navEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(NavEvent navEvent){
        // LOGIN shows the section and reloads without the load view. LOGOUT hides the section and
        // the header's right button.
        switch(navEvent.getType()) {
            case LOGIN:
                logoutButton.setVisibility(View.VISIBLE);
                topLayout.setVisibility(View.VISIBLE);
                contactList.setVisibility(View.VISIBLE);
                loadBindings();
                break;
            case LOGOUT:
                logoutButton.setVisibility(View.GONE);
                topLayout.setVisibility(View.GONE);
                contactList.setVisibility(View.GONE);
                headView.hideRightButton();
                break;
            default:
                break;
        }
    }

    @Event(value = {R.id.common_head_btn_left, R.id.setting_pwd, R.id.common_reload_fail,
            R.id.setting_update, R.id.setting_about, R.id.setting_logout})
    private void handleEvent(View view){
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_reload_fail:
                // The retry after a failed load uses the load-view variant again, so the failure
                // view can reappear.
                loadBindingsWithLoading();
                break;
            case R.id.setting_pwd:
                openNextActivity(UpdatePwdActivity.class);
                break;
            case R.id.setting_update:
                checkUpdate();
                break;
            case R.id.setting_about:
                openNextActivity(AboutActivity.class);
                break;
            case R.id.setting_logout:
                showLogoutDialog();
                break;
            default:
                break;
        }
    }

    /**
     * 弹出登出对话框
     */
    private void showLogoutDialog() {
        // Button 0 is 确定; only that button triggers logout, and any other index does nothing.
        new AlertView("重要提示", "您确认退出登录?", null, null, new String[]{"确定", "取消"},
                    this, Style.Alert, new AlertItemListener() {
                @Override
                public void onItemClick(Object o, int position) {
                    switch (position) {
                        case 0:
                            logout();
                            break;//账号退出
                        default:
                            break;
                    }
                }
            }).show();
    }

    /**
     * 弹出解绑对话框
     */
    public void confirmUnbind(final OpenAccount account) {
        // The message names the platform through getPlatformNameByKey. Confirming with button 0
        // unbinds by the account's platform key.
        new AlertView("重要提示",
                String.format("您确认解除[%s]授权?", AppUtils.getPlatformNameByKey(account.getPlatform())),
                null, null, new String[]{"确定", "取消"},
                SettingActivity.this, Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                LogUtils.logDebug(String.format("unBindAlert----%d", position));
                switch (position) {
                    case 0:
                        unbindPlatform(account.getPlatform());
                        break;//解除授权
                    default:
                        break;
                }
            }
        }).show();
    }

    public void bindPlatform(final OpenAccount account) {
        // 用户授权
        UMShareAPI.get(this).getPlatformInfo(this, SHARE_MEDIA.valueOf(account.getPlatform()), authListener);
    }

    /**
     * 弹出更新对话框
     * @param description
     */
    private void showUpdateDialog(String description, final String downloadUrl) {
        // Single-button dialog; tapping starts UpdateService with the download address in the
        // "url" extra.
        new AlertView("版本升级", description, null, null, new String[]{"确定"},
                this, Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int index) {
                switch (index) {
                    case 0:
                        LogUtils.logDebug("update" + index);
                        Intent updateIntent = new Intent(getBaseContext(), UpdateService.class);
                        updateIntent.putExtra("url", downloadUrl);
                        startService(updateIntent);
                        break;//更新
                    default:
                        break;
                }
            }
        }).show();
    }

    /**
     * 安全退出
     */
    private void logout(){
        // Sends the session user number as the token query parameter. On success it removes both
        // stored login prefs, broadcasts LOGOUT and finishes; failure leaves everything unchanged.
        HttpUtil.get(String.format("%s?token=%s", ApiConfig.LOGOUT_URL, ApiConfig.sessionUserNo), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                AppUtils.removePref(SettingActivity.this, ApiConfig.USER_NO_KEY);
                AppUtils.removePref(SettingActivity.this, ApiConfig.LOGIN_TOKEN_KEY);
                // This activity is still registered, so its own refresh also receives this event
                // and hides the section.
                EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
                showToast("用户已退出登录！");
                logoutButton.setVisibility(View.GONE);
                finish();
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void checkUpdate(){
        Map<String, String> params = new HashMap<>();
        // The token may be empty when logged out; appType is a fixed "1".
        params.put("token", ApiConfig.sessionUserNo);
        params.put("appType", "1");
        HttpUtil.post(ApiConfig.APP_VERSION_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                String version = response.getString("appVer");
                String localVersion = AppUtils.getVersionName(getBaseContext());
                LogUtils.logDebug(String.format("appVer---%s,localVer---%s,appVer.compareTo(localVer)",
                        version, localVersion));
                // Only a server version newer than the installed versionName opens the upgrade
                // dialog, using the response's "context" and "downloadUrl".
                if(AppUtils.isNewerVersion(version, localVersion)){
                    String description = response.getString("context");
                    String downloadUrl = response.getString("downloadUrl");
                    showUpdateDialog(description, downloadUrl);
                }else{
                    showMessage("当前已是最新版本！");
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void submitBinding(String platformName, final String openId,
                               final String info) {
        Map<String, String> params = new HashMap<>();
        // This request identifies the user by sessionOrgUserNo, while the others send
        // sessionUserNo as the token.
        params.put("userNo", ApiConfig.sessionOrgUserNo);
        params.put("platform", platformName);
        params.put("openID", openId);
        params.put("info", info);

        HttpUtil.post(ApiConfig.OPEN_LOGIN_BIND_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                // Reloading after a successful bind makes the new binding replace its placeholder
                // row.
                loadBindings();
            }

            @Override
            public void onFailure(HttpError error) {
                toaster.showError(String.format("[%s]%s", error.getCode(), error.getMessage()));
            }
        });
    }

    private void unbindPlatform(final String platform){
        Map<String, String> params = new HashMap<>();
        params.put("platform", platform);
        params.put("token", ApiConfig.sessionUserNo);
        // The LoadingDialog shows progress, and the success message names the platform taken from
        // the response's "platform" field.
        HttpUtil.postWithLoading(ApiConfig.OPEN_LOGIN_UNBIND_URL, params, toaster, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                toaster.showSuccess(String.format("[%s]授权已解除！", AppUtils.getPlatformNameByKey(response.getString("platform"))));
                loadBindings();
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void loadBindings(){
        // Loads without the load view; used after bind, unbind and login, when the list is already
        // on screen. Failures are ignored.
        HttpUtil.get(ApiConfig.OPEN_LOGIN_LIST_URL, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                applyBindings(response);
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    private void loadBindingsWithLoading(){
        // Shows the load view while fetching; used on first entry and on retry.
        HttpUtil.getWithLoadView(ApiConfig.OPEN_LOGIN_LIST_URL, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                applyBindings(response);
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    /**
     * Parses the response's "data" string as OpenAccount records and keeps only QQ, WEIXIN and
     * SINA; for a duplicate platform the later record wins. Example: records for QQ and OTHER give
     * rows WEIXIN placeholder, SINA placeholder, QQ server record, and OTHER is dropped.
     */
    private void applyBindings(JSONObject response){
        List<OpenAccount> openAccounts = JSON.parseArray(response.getString("data"), OpenAccount.class);
        // Resetting first means a platform unbound since the last load goes back to its
        // placeholder.
        initBindingMap();
        for(OpenAccount bind : openAccounts){
            String platform = bind.getPlatform();
            if("QQ".equals(platform)
                    || "WEIXIN".equals(platform)
                    || "SINA".equals(platform)) {
                bindingMap.put(platform, bind);
            }
        }
        bindings.clear();
        for(String key : bindingMap.keySet()){
            bindings.add(bindingMap.get(key));
        }
        platformAdapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to Umeng so it can finish the authorisation started in bindPlatform.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }
}
