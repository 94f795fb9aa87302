/*
 * Collects a bank card for binding. The user picks a bank, and then usually a deposit branch,
 * through BankListActivity; both results come back through onActivityResult and end up in
 * depositBank. requestSmsCode and bindCard run the same field checks before posting. The first
 * asks for an SMS code and starts a countdown on btn_getcode, driven by handler and second; the
 * second posts the card data with that code. A successful bind posts a NavEvent on EventBus and
 * closes the screen.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.BankCardBrief;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 添加银行卡Activity
 */
@ContentView(R.layout.activity_bcadd)
public class BCAddActivity extends BaseActivity {


    @ViewInject(R.id.bcadd_no)
    private EditText et_bno;       //银行卡no

    @ViewInject(R.id.bcadd_name)
    private EditText et_bname;     //持卡人姓名

    @ViewInject(R.id.bcadd_sms_code)
    private EditText et_sms;       //短信验证码

    @ViewInject(R.id.bcadd_btn_getcode)
    private Button btn_getcode;    //获取验证码按钮

    @ViewInject(R.id.bcadd_ll_deposit)
    private LinearLayout ll_deposit; //开户行选择布局
    @ViewInject(R.id.bcadd_v_deposit)
    private View v_deposit;         //开户行选择vies分割线

    @ViewInject(R.id.bcadd_t_bank)
    private TextView t_bank;       //银行名称
    @ViewInject(R.id.bcadd_t_deposit)
    private TextView t_deposit;    //开户行名称

    private LoadingDialog loadingDialog;   //提示框

    /**
     * A null value means no deposit branch is chosen yet, and both request paths refuse to
     * continue while it is null. It is reset to null whenever a bank other than the special-cased
     * one is picked.
     */
    private BankCardBrief  depositBank;        //开户行

    /**
     * These request codes are also passed as the "TYPE" extra, so BankListActivity receives the
     * same value in its extras.
     */
    private static final int BANK_REQUEST_CODE = 9000;   //银行名称回调码
    private static final int DEPOSIT_REQUEST_CODE = 9001;   //开户银行回调码

    /**
     * Seconds left on the SMS countdown. It is set from the server's "sendsec" value and
     * decremented once per handler tick.
     */
    private int second;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new LoadingDialog(this);
    }

    @Event({R.id.bcadd_ll_bank, R.id.bcadd_ll_deposit, R.id.bcadd_btn_getcode, R.id.bcadd_btn_add
            , R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.bcadd_ll_bank:                  // 选择银行
                Bundle bankExtras = new Bundle();
                bankExtras.putInt("TYPE", BANK_REQUEST_CODE);
                openActivityForResult(BankListActivity.class, BANK_REQUEST_CODE, bankExtras);
                break;
            case R.id.bcadd_ll_deposit:
                Bundle depositExtras = new Bundle();
                depositExtras.putInt("TYPE", DEPOSIT_REQUEST_CODE);
                // The currently shown bank name is passed as "BANK" so the branch list is opened
                // for that bank.
                depositExtras.putString("BANK", t_bank.getText().toString());
                openActivityForResult(BankListActivity.class, DEPOSIT_REQUEST_CODE, depositExtras);
                break;
        case R.id.bcadd_btn_getcode:
               requestSmsCode();
               break;
        case R.id.bcadd_btn_add:
               bindCard();
               break;
        case R.id.common_head_btn_left:                  // 头部标题栏->返回按钮
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK results are handled; a cancelled pick leaves the labels and depositBank
        // unchanged.
        if (requestCode == BANK_REQUEST_CODE && resultCode == RESULT_OK) {
            String bank = data.getStringExtra("bank");
            t_bank.setText(bank);
            // For this one bank the branch row is hidden, and depositBank is filled directly with
            // the BOC flag set and fribkn "0".
            if ("中国银行".equals(bank)) {
                v_deposit.setVisibility(View.GONE);
                ll_deposit.setVisibility(View.GONE);
                depositBank = new BankCardBrief();
                depositBank.setBocCard(true);
                depositBank.setFribkn("0");
                depositBank.setDepositBank("中国银行");
            } else {
                // Picking any other bank clears the previously shown branch, so a branch from the
                // old bank cannot be submitted.
                t_deposit.setText("");
                v_deposit.setVisibility(View.VISIBLE);
                ll_deposit.setVisibility(View.VISIBLE);
                depositBank = null;
            }

        } else if (requestCode == DEPOSIT_REQUEST_CODE && resultCode == RESULT_OK) {
            // The returned extra may be null; in that case the label keeps its old text but
            // depositBank is null, which blocks submission.
            depositBank = (BankCardBrief) data.getSerializableExtra("depositBank");
            if (depositBank != null) {
                t_deposit.setText(depositBank.getDepositBank());
            }
        }
    }

    /**
     * 绑定银行卡
     */
    private void bindCard() {
        String bno = et_bno.getText().toString();
        String bname = et_bname.getText().toString();
        String sms = et_sms.getText().toString();

        // Checks run in order, and only the first failing one shows a message. The SMS check
        // exists only here, not in requestSmsCode.
        if (FormatUtils.isEmptyOrNull(bname)) {
               loadingDialog.showInfo("请输入持卡人姓名");
           } else if (bname.length() > 60) {
               loadingDialog.showInfo("持卡人姓名长度请小于60位");
           } else if (FormatUtils.isEmptyOrNull(bno)) {
               loadingDialog.showInfo("请输入银行卡卡号");
           } else if (FormatUtils.isEmptyOrNull(t_bank.getText().toString())) {
               loadingDialog.showInfo("请选择银行");
           } else if (depositBank==null) {
               loadingDialog.showInfo("请选择开户行");
           } else if (FormatUtils.isEmptyOrNull(sms)) {
               loadingDialog.showWarning("请输入短信校验码");
        }else {

            Map<String, String> params = new HashMap<String, String>();
            params.put("bankCardNo", bno);
            params.put("cardHolder", bname);
            // The BOC flag is sent as the text "true" or "false".
            params.put("isBocCard", String.valueOf(depositBank.isBocCard()));  // 中行标识
            params.put("fribkn", depositBank.getFribkn());
            params.put("smsCode", sms);  // 短信验证码
            params.put("token", ApiConfig.sessionUserNo);  // 当前用户Token
            HttpUtil.postWithLoading(ApiConfig.BIND_BANK_CARD_URL, params, loadingDialog, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    loadingDialog.showSuccess("绑定成功！");
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.BINDBANKCARD));
                    // The NavEvent is posted before finish so that subscribers can react to the
                    // new binding.
                    finish();
                }

                @Override
                public void onFailure(HttpError error) {
                }
            });

        }
    }

    /**
     * 请求短信验证码
     */
    private void requestSmsCode() {

        String bno = et_bno.getText().toString();
        String bname = et_bname.getText().toString();

        if (FormatUtils.isEmptyOrNull(bname)) {
            loadingDialog.showInfo("请输入持卡人姓名");
        } else if (bname.length() > 60) {
            loadingDialog.showInfo("持卡人姓名长度请小于60位");
        } else if (FormatUtils.isEmptyOrNull(bno)) {
            loadingDialog.showInfo("请输入银行卡卡号");
        } else if (FormatUtils.isEmptyOrNull(t_bank.getText().toString())) {
            loadingDialog.showInfo("请选择银行");
        } else if (depositBank == null) {
            loadingDialog.showInfo("请选择开户行");
        }else {

            // 网络请求参数
            Map<String, String> params = new HashMap<String, String>();
            // Only the session token is sent, so the typed card fields are validated locally but
            // not included in this request.
            params.put("token", ApiConfig.sessionUserNo);  // 当前用户Token
            HttpUtil.post(ApiConfig.BANKCARD_SEND_SMS_URL, params, new ResponseCallback() {

                @Override
                public void onSuccess(JSONObject response) {
                    // The button is disabled before the first tick so a second request cannot be
                    // started in between.
                    btn_getcode.setClickable(false);
                    second = response.getInteger("sendsec");
                    // Starts the countdown; handler does not check the message code.
                    handler.sendEmptyMessage(1);
                }

                @Override
                public void onFailure(HttpError error) {
                    loadingDialog.showInfo(String.format("[%s]%s", error.getCode(), error.getMessage()));
                }
            });
        }
    }

    /**
     * Each tick shows the current count, decrements it, and schedules another tick one second
     * later while the count is still above zero. With sendsec 3 the ticks show 3, then 2, then 1;
     * on the third tick the count reaches 0 and the text is replaced by the retry label right
     * away, re-enabling the button. A sendsec of 0 or less re-enables it on the first tick.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            btn_getcode.setText(String.format("%d秒后重试",second));
            btn_getcode.setClickable(false);
            btn_getcode.setBackgroundResource(R.drawable.bg_btn_disabled);
            second--;
            if (second > 0){
                handler.sendEmptyMessageDelayed(1, 1000);
            }else{
                btn_getcode.setText("重新获取");
                btn_getcode.setClickable(true);
                btn_getcode.setBackgroundResource(R.drawable.bg_btn_normal);
            }

        }
    };
}
