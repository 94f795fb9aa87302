/*
 * Shows the details of one order. onCreate reads "platformNo" and "ordType" from the intent
 * extras, and loadOrderInfo posts them with the session token. On success it copies fields of the
 * response's "data" object into the header text views and the labelled rows. The load view's
 * reload button repeats the same request using the stored values.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.payment.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_bill_info)
public class BillInfoActivity extends BaseActivity {

    @ViewInject(R.id.bill_info_content)
    private LoadView loadView;
    @ViewInject(R.id.bill_info_ordername)
    private TextView orderName;
    @ViewInject(R.id.bill_info_orderfee)
    private TextView orderFee;
    @ViewInject(R.id.bill_info_orderstatus)
    private TextView orderStatus;
    @ViewInject(R.id.bill_info_payno)
    private ListTextView payNo;
    @ViewInject(R.id.bill_info_orderno)
    private ListTextView orderNo;
    @ViewInject(R.id.bill_info_merchant)
    private ListTextView merchant;
    @ViewInject(R.id.bill_info_createtime)
    private ListTextView createTime;
    @ViewInject(R.id.bill_info_channel)
    private ListTextView channel;
    @ViewInject(R.id.bill_info_remark)
    private ListTextView remark;

    /**
     * Set once in onCreate and reused unchanged by every reload.
     */
    private String platformNo;
    private String ordType;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent must carry extras; getExtras() returns null otherwise.
        platformNo = getIntent().getExtras().getString("platformNo");
        ordType = getIntent().getExtras().getString("ordType");
        this.loadOrderInfo();
    }

    @Event({R.id.common_head_btn_left, R.id.common_reload_fail})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                this.onBackPressed();
                break;
            case R.id.common_reload_fail:
                this.loadOrderInfo();
                break;
        }
    }


    private void loadOrderInfo() {
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("platformNo", platformNo);
        params.put("ordType", ordType);
        HttpUtil.postWithLoadView(ApiConfig.ORDER_INFO_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The whole response is written to the debug log before any field is read.
                LogUtils.logDebug(obj.toString());
                JSONObject data = obj.getJSONObject("data");
                orderName.setText(data.getString("ordName"));
                // The amount is read as a BigDecimal, formatted by FormatUtils.formatDecimal, and
                // given the "元" suffix.
                orderFee.setText(String.format("%s元", FormatUtils.formatDecimal(data.getBigDecimal("payMent"))));
                orderStatus.setText(data.getString("tranMsg"));
                orderNo.setContent(data.getString("ordNum"));
                payNo.setContent(data.getString("platformNo"));
                merchant.setContent(data.getString("merchantName"));
                // The channel row shows the raw account id from the response.
                channel.setContent(data.getString("cChannelAccID"));
                remark.setContent(data.getString("remark1"));
                // Converts a compact timestamp from yyyyMMddHHmmss to yyyy-MM-dd HH:mm, which
                // drops the seconds.
                createTime.setContent(FormatUtils.convertDateFormat(data.getString("crtDateTime"), "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm"));
            }

            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

}
