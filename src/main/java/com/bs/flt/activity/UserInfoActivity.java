/*
 * Shows the current user's profile. On creation it fetches user info through HttpUtil, with the
 * LoadView driving loading and failure display, then fills each ListTextView from the JSON.
 * Tapping the referrer row copies share text built from a string resource, the download URL and
 * the referrer code. Tapping the reload-failure view repeats the fetch. Each successful fetch also
 * sets the global ApiConfig.realNameVerified flag, which other code can read.
 */
package com.bs.flt.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_user_info)
public class UserInfoActivity extends BaseActivity {

    /**
     * Passed to getWithLoadView for loading and failure states. Clicks on common_reload_fail are
     * treated as a retry of the same request.
     */
    @ViewInject(R.id.userinfo_load)
    private LoadView loadView;

    @ViewInject(R.id.userinfo_name)
    private ListTextView nameView;

    @ViewInject(R.id.userinfo_no)
    private ListTextView noView;

    @ViewInject(R.id.userinfo_phone)
    private ListTextView phoneView;

    @ViewInject(R.id.userinfo_sex)
    private ListTextView sexView;

    @ViewInject(R.id.userinfo_area)
    private ListTextView areaView;

    @ViewInject(R.id.userinfo_points)
    private ListTextView pointsView;

    @ViewInject(R.id.userinfo_referrer)
    private ListTextView referrerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadUserInfo();
    }

    @Event({R.id.common_head_btn_left, R.id.userinfo_referrer, R.id.common_reload_fail})
    private void handleEvent(View view){
        super.hideKeyboard(view);

        switch (view.getId()){
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.userinfo_referrer:
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // referre_copy is used as a format string filled with the download URL first and
                // the referrer code second, so its placeholders must keep that order.
                cmb.setText(String.format(AppUtils.getStringResource(this, R.string.referre_copy), ApiConfig.DOWNLOAD_URL, referrerView.getContent()));
                showToast(AppUtils.getStringResource(this, R.string.referre_copy_toast));
                break;
            case R.id.common_reload_fail:
                // Retry issues the same request again. Successful data simply overwrites every
                // field.
                loadUserInfo();
                break;
            default:
                break;
        }
    }

    private void loadUserInfo(){
        HttpUtil.getWithLoadView(ApiConfig.QUERY_USER_INFO_URL, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                LogUtils.logDebug("info:"+resultJson);
                nameView.setContent(resultJson.getString("userName"));
                noView.setContent(resultJson.getString("userNo"));
                phoneView.setContent(resultJson.getString("phoneNo"));
                // sex arrives as text and is parsed as a number. 1 shows 男 and any other number
                // shows 女.
                sexView.setContent(Integer.valueOf(resultJson.getString("sex")) == 1 ? "男" : "女");
                // points is read as an Integer and shown as text.
                pointsView.setContent(resultJson.getInteger("points").toString());
                // The area shown is fixed text, not a value from the response.
                areaView.setContent("福建");
                // The referrer code shown, and later copied, is userNo passed through
                // AppUtils.toHexId, not the raw user number.
                referrerView.setContent(AppUtils.toHexId(resultJson.getString("userNo")));
                referrerView.setContentColor(AppUtils.getColor(UserInfoActivity.this, R.color.blue));
                // Only the exact string "1" counts as verified. Any other value, or a missing
                // field, sets the flag to false.
                if("1".equals(resultJson.getString("realStatus"))){
                    ApiConfig.realNameVerified = true;
                }else{
                    ApiConfig.realNameVerified = false;
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }
}
