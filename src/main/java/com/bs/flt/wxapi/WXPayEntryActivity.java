/*
 * Receives WeChat Pay SDK results and confirms them with the backend. onCreate and onNewIntent
 * pass the intent to the SDK, which calls onResp. showPayResult then either fails at once for a
 * non-OK errCode, or posts to PAY_FINISH_URL and acts on the returned tranState. Outcomes leave
 * through EventBus NavEvent posts (WXPAY_SUCCESS or WXPAY_FAIL), each followed by finish.
 */
package com.bs.flt.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(value = R.layout.activity_wxpay_result)
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    @ViewInject(value = R.id.wxpay_t_hint)
    private TextView hintText;
    @ViewInject(value = R.id.wxpay_btn_result)
    private Button resultButton;
    private LoadingDialog loadingDialog;
	private IWXAPI wxApi;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
		// The API object is created once per activity instance and reused by onNewIntent, so
		// onCreate must run first.
		wxApi = WXAPIFactory.createWXAPI(this, ApiConfig.WECHAT_APP_ID);
        wxApi.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest payment result when this activity
		// instance is reused.
		setIntent(intent);
        wxApi.handleIntent(intent, this);
	}

    @Event(value = {R.id.common_head_btn_left, R.id.wxpay_btn_result})
    private void handleEvent(View view){
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.wxpay_btn_result:
                // The result button runs the server query again as if the SDK had reported
                // success, which is how a pending payment is checked again.
                showPayResult(BaseResp.ErrCode.ERR_OK);
                break;
            default:
                break;
        }
    }

	@Override
	public void onReq(BaseReq req) {
    }

	@Override
	public void onResp(BaseResp resp) {
        LogUtils.logDebug("onPayFinish, errCode = " + resp.errCode);
        showPayResult(resp.errCode);
    }

    /**
     * Any errCode other than ERR_OK is treated as a failure locally; only ERR_OK leads to the
     * server query.
     */
    private void showPayResult(int errCode) {
        if (errCode != BaseResp.ErrCode.ERR_OK) {
            hintText.setText("微信支付失败！");
            resultButton.setVisibility(View.GONE);
            EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.WXPAY_FAIL));
            finish();
        }
        else {
            // The server decides the outcome, not the SDK result; the query is keyed by the
            // session token and platform number held in ApiConfig.
            Map<String, String> params = new HashMap<String, String>();
            params.put("token", ApiConfig.sessionUserNo);
            params.put("platformNo", ApiConfig.payPlatformNo);
            HttpUtil.postWithLoading(ApiConfig.PAY_FINISH_URL, params, loadingDialog, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    if("T".equals(result.getString("tranState"))){
                        hintText.setText("恭喜你，已完成微信支付，请点击支付完成按钮完成后续业务流程！");
                        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.WXPAY_SUCCESS));
                        finish();
                    }
                    else if("F".equals(result.getString("tranState"))){
                        EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.WXPAY_FAIL));
                        finish();
                    }
                    else {
                        // Any other tranState, including a missing field, leaves the screen open
                        // so the user can query again with the result button.
                        hintText.setText("正在等待微信支付通知，请点击重新查询按钮查询支付结果！");
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not simply close the screen: it repeats the server query, so the activity
        // finishes only once the server reports T or F.
        showPayResult(BaseResp.ErrCode.ERR_OK);
    }
}
