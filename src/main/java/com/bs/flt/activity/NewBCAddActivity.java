/*
 * Collects a cardholder's name, ID number, card number, card type and phone, plus expiry and CVN
 * for one spinner position, and binds the card in two calls to the same endpoint. The get-code
 * button validates the form and sends the request with bindStep "0"; a good reply starts a
 * countdown on that button and stores the returned transaction number. The add button checks the
 * same fields plus the SMS code, sets bindStep to "1" and sends again with that number; a good
 * reply posts a navigation event and closes the screen. The form values live in fields shared by
 * the click handler and requestBindCard, which reads them when it builds the request.
 */
package com.bs.flt.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.gson.Gson;
import com.bs.flt.Bean.SuccessErrrorBean;
import com.bs.flt.Bean.TracNoBean;
import com.bs.flt.R;
import com.bs.flt.api.ApiClient;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.adapter.MaskedStringAdapter;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.ReturnJson;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.util.CountDownButtonTimer;
import com.bs.flt.util.DateHelper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.xutils.common.Callback;

public class NewBCAddActivity extends BaseActivity {

    @BindView(R.id.bcadd_head)
    HeadView bcaddHead;
    @BindView(R.id.bcadd_name)
    EditText bcaddName;
    @BindView(R.id.bcadd_idcard)
    EditText bcaddIdcard;
    @BindView(R.id.bcadd_bank_no)
    EditText bcaddBankNo;
    @BindView(R.id.bcadd_valid_data)
    EditText bcaddValidData;
    @BindView(R.id.valid_data_ly)
    LinearLayout validDataLy;
    @BindView(R.id.valid_data_line)
    View validDataLine;
    @BindView(R.id.bcadd_cvn2)
    EditText bcaddCvn2;
    @BindView(R.id.cvn_ly)
    LinearLayout cvnLy;
    @BindView(R.id.cvn_line)
    View cvnLine;
    @BindView(R.id.bcadd_phone)
    EditText bcaddPhone;
    @BindView(R.id.bcadd_sms_code)
    EditText bcaddSmsCode;
    @BindView(R.id.bcadd_btn_getcode)
    Button bcaddBtnGetcode;
    @BindView(R.id.bcadd_btn_add)
    Button bcaddBtnAdd;
    @BindView(R.id.bcadd_card_type_sp)
    Spinner bcaddCardTypeSp;
    /**
     * A snapshot of the form, refreshed from the text boxes on every button click and read by
     * requestBindCard when it builds the request.
     */
    private String holderName;
    private String idCard;
    private String bankCardNo;
    private String cardType;
    private String validDate;
    private String cvn2;
    private String phone;
    private String smsCode;
    // "0": requesting the SMS code, "1": submitting the card binding
    private String bindStep = "0";
    // transaction number returned with the SMS code, sent back when binding
    private String tracNo = "";

    /**
     * Labels for the card-type spinner; the position, not the label text, decides cardType and
     * which extra rows show.
     */
    private List<String> cardTypes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_bcadd);
        ButterKnife.bind(this);

        // Three entries give spinner positions 0 to 2, the only positions the selection listener
        // handles.
        cardTypes.add("");
        cardTypes.add("");
        cardTypes.add("");

        MaskedStringAdapter cardTypeAdapter = new MaskedStringAdapter(NewBCAddActivity.this, cardTypes);
        bcaddCardTypeSp.setAdapter(cardTypeAdapter);
        bcaddCardTypeSp.setSelection(0);
        // Fires on each new pick and also for the initial selection after layout, which sets
        // cardType and the visibility of the rows.
        bcaddCardTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    cardType = "";
                } else if (i == 1) {
                    cardType = "";
                } else if (i == 2) {
                    cardType = "";
                }
                // Only position 2 shows the expiry and CVN rows and their divider lines.
                if (i == 2) {
                    validDataLy.setVisibility(View.VISIBLE);
                    validDataLine.setVisibility(View.VISIBLE);
                    cvnLy.setVisibility(View.VISIBLE);
                    cvnLine.setVisibility(View.VISIBLE);
                } else {
                    validDataLy.setVisibility(View.GONE);
                    validDataLine.setVisibility(View.GONE);
                    cvnLy.setVisibility(View.GONE);
                    cvnLine.setVisibility(View.GONE);
                    // Hiding the rows also clears both values and their boxes, so an expiry or CVN
                    // typed under position 2 is not sent after switching away.
                    validDate = "";
                    cvn2 = "";
                    bcaddValidData.setText(validDate);
                    bcaddCvn2.setText(cvn2);
                }
                Log.i("bcaddCardTypeSp", "onItemSelected:" + cardType);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }

    @OnClick({R.id.bcadd_btn_getcode, R.id.bcadd_btn_add, R.id.common_head_btn_left})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.bcadd_btn_getcode:
                // A step-1 attempt that did not close the screen (an error reply or a network
                // failure) leaves bindStep at "1"; asking for a new code then rolls back to step 0
                // and drops the old SMS code and transaction number, so the new request starts
                // clean.
                if (bindStep.equals("1")) {
                    // the card type shown stays chosen: the spinner reports no new pick of the same item
                    bcaddCardTypeSp.getOnItemSelectedListener().onItemSelected(bcaddCardTypeSp, null, bcaddCardTypeSp.getSelectedItemPosition(), 0);
                    validDate = "";
                    cvn2 = "";
                    smsCode = "";
                    tracNo = "";
                    bindStep = "0";
                }

                // The name is trimmed, passed through DateHelper.formatName and logged both before
                // and after that call.
                holderName = bcaddName.getText().toString().trim();
                Log.i("NewBCAddActivity", "onViewClicked:" + holderName);
                holderName = DateHelper.formatName(holderName);
                Log.i("NewBCAddActivity", "onViewClicked:" + holderName);
                idCard = bcaddIdcard.getText().toString().trim();
                bankCardNo = bcaddBankNo.getText().toString().trim();
                phone = bcaddPhone.getText().toString().trim();
                validDate = bcaddValidData.getText().toString().trim();
                // Unlike the other fields, the CVN is not trimmed, so spaces typed in it are sent
                // as they are and a CVN of only spaces passes the empty check below.
                cvn2 = bcaddCvn2.getText().toString();
                // The checks run in order and stop at the first failure, which shows one toast;
                // the request is sent only when all of them pass. The code request does not read
                // the SMS box, so smsCode goes out as null on the first request and as "" after a
                // reset.
                if (holderName.isEmpty()) {
                    showToast("请输入持卡人姓名");
                } else if (idCard.isEmpty()) {
                    showToast("");
                } else if (!DateHelper.isIdCard(idCard)) {
                    showToast("请输入有效的身份证号码");
                } else if (bankCardNo.isEmpty()) {
                    showToast("请输入银行卡卡号");
                } else if (cardType.isEmpty()) {
                    showToast("");
                } else if (cardType.equals("1") && validDate.isEmpty()) {
                    showToast("请输入有效期");
                } else if (cardType.equals("1") && cvn2.isEmpty()) {
                    showToast("请输入信用卡背面末三位安全码");
                } else if (phone.isEmpty()) {
                    showToast("请输入手机号");
                } else if (!FormatUtils.isPhoneNumber(phone)) {
                    showToast("请输入正确的手机号");
                } else {
                    requestBindCard();
                }
                break;
            case R.id.bcadd_btn_add:
                // The add button repeats the code-request checks and adds the SMS code; it does
                // not check that a transaction number arrived, so tracNo may still be "" here.
                holderName = bcaddName.getText().toString().trim();
                holderName = DateHelper.formatName(holderName);
                idCard = bcaddIdcard.getText().toString().trim();
                bankCardNo = bcaddBankNo.getText().toString().trim();
                phone = bcaddPhone.getText().toString().trim();
                smsCode = bcaddSmsCode.getText().toString().trim();
                validDate = bcaddValidData.getText().toString().trim();
                cvn2 = bcaddCvn2.getText().toString();
                if (holderName.isEmpty()) {

                    showToast("请输入持卡人姓名");
                } else if (idCard.isEmpty()) {
                    showToast("");
                } else if (!DateHelper.isIdCard(idCard)) {
                    showToast("请输入有效的身份证号码");
                } else if (bankCardNo.isEmpty()) {
                    showToast("请输入银行卡卡号");
                } else if (cardType.isEmpty()) {
                    showToast("");
                } else if (cardType.equals("1") && validDate.isEmpty()) {
                    showToast("请输入有效期");
                } else if (cardType.equals("1") && cvn2.isEmpty()) {
                    showToast("请输入信用卡背面末三位安全码");
                } else if (phone.isEmpty()) {
                    showToast("请输入手机号");
                } else if (!FormatUtils.isPhoneNumber(phone)) {
                    showToast("请输入正确的手机号");
                } else if (smsCode.isEmpty()) {
                    showToast("");
                } else {
                    // Set before sending because onSuccess reads bindStep when the reply arrives,
                    // not when the request was made.
                    bindStep = "1";
                    requestBindCard();
                }
                break;
        }
    }

    private void requestBindCard() {
        // Both steps call the same endpoint with the same argument list; what differs is whether
        // smsCode and tracNo are filled in.
        ApiClient.bindBankCard(ApiConfig.BIND_BANK_CARD_URL, holderName, idCard, bankCardNo,
                cardType, validDate, cvn2, phone, smsCode, tracNo, new Callback.CommonCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        Log.i("BindBankCard", "onSuccess:" + result);
                        Gson gson = new Gson();
                        // The reply is read in two stages: the outer ReturnJson gives the success
                        // flag, and its result is turned back into JSON text so that it can be
                        // searched and parsed into whichever bean fits.
                        ReturnJson bean = gson.fromJson(result, ReturnJson.class);
                        String response = gson.toJson(bean.getResult());
                        if (bean.isSuccess()) {
                            if (bindStep.equals("0")) {
                                // Started on every successful step-0 reply, including ones that
                                // carry errcode or errmsg; the timer is given 150 * 1000 = 150000
                                // and 1000.
                                new CountDownButtonTimer(bcaddBtnGetcode, 150 * 1000, 1000).start();
                                // Any result whose JSON text contains errcode or errmsg, even
                                // inside a value, counts as an error and shows errmsg, even though
                                // the outer call reported success.
                                if (response.contains("errcode") || response.contains("errmsg")) {
                                    SuccessErrrorBean successBean = gson.fromJson(response, SuccessErrrorBean.class);
                                    showToast(successBean.getErrmsg());
                                } else {
                                    TracNoBean tracNoBean = gson.fromJson(response, TracNoBean.class);
                                    // Kept for the step-1 request; if the reply has no trac_no,
                                    // Gson leaves it null and tracNo becomes null.
                                    tracNo = tracNoBean.getTrac_no();
                                    Log.i("BindBankCard", "onSuccess_trac_no:" + tracNo);
                                    showToast("获取校验短信成功");
                                }
                            } else if (bindStep.equals("1")) {
                                if (response.contains("errcode") || response.contains("errmsg")) {
                                    SuccessErrrorBean successBean = gson.fromJson(response, SuccessErrrorBean.class);
                                    showToast(successBean.getErrmsg());
                                } else {
                                    // Posted on the default EventBus before finish() so that
                                    // subscribers learn of the new card; this is the only path
                                    // that closes the screen.
                                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.BINDBANKCARD));
                                    showToast("绑定银行卡成功");
                                    finish();
                                }
                            }
                        } else {
                            // On a failed envelope the same result JSON is read as HttpError and
                            // shown as "[code]message"; for example, code 404 with message Not
                            // found shows "[404]Not found".
                            HttpError errorBean = gson.fromJson(response, HttpError.class);
                            showToast(String.format("[%s]%s", errorBean.getCode(), errorBean.getMessage()));
                        }
                    }

                    @Override
                    public void onError(Throwable ex, boolean isOnCallback) {
                        // Every transport failure gets the same toast, and bindStep is left as it
                        // was.
                        showToast("无法连接网络！请连接后重试!");
                    }

                    @Override
                    public void onCancelled(Callback.CancelledException cex) {

                    }

                    @Override
                    public void onFinished() {

                    }
                });
    }

}
