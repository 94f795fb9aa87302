/*
 * Lets the user bind an IC card to the current account, either by typing the card number and
 * picking the issuer or by tapping the card so both are filled in over NFC. onCreate fills the
 * issuer spinner from BankData.CITY_NAMES behind a prompt entry, sets up NfcHelper and starts
 * fetching the issuer codes that cannot be bound yet. onResume and onPause turn foreground
 * dispatch on and off, so a tapped card arrives through onNewIntent into readCard. bindCard checks
 * the form against the spinner and that issuer list, then sends a signed POST. On success it
 * broadcasts a BINDCARD NavEvent and closes the screen.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.activity.b.NfcHelper;
import com.bs.flt.activity.b.NfcResponse;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.RsaSigner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * ICAddActivity
 * IC卡绑定
 */
@ContentView(R.layout.activity_ic_add)
public class ICAddActivity extends BaseActivity {

    @ViewInject(R.id.icadd_issuerID)
    private Spinner issuerSpinner; //发卡方
    @ViewInject(R.id.icadd_no)
    private EditText cardNoInput; //卡号
    @ViewInject(R.id.icadd_remark)
    private EditText remarkInput; //卡昵称

    @ViewInject(R.id.icadd_img_hint)
    private ImageView hintImage;
    @ViewInject(R.id.icadd_t_hint)
    private TextView hintText;

    private ArrayAdapter<String> issuerAdapter;
    private LoadingDialog messageDialog;
    /**
     * Position 0 holds the prompt, so every issuer name sits one place after its order in
     * CITY_NAMES; bindCard treats position 0 as nothing chosen, and readCard finds entries with
     * indexOf.
     */
    private List<String> issuerNames = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //通用控件
        messageDialog = new LoadingDialog(this);

        //发卡方
        issuerNames.add("请选择发卡方");
        // Names are stored for display only; bindCard turns the chosen name back into a code with
        // getCityCode, so the reverse lookup goes by this displayed text.
        for(String code : BankData.CITY_NAMES.keySet()) {
            issuerNames.add(BankData.getCityName(code));
        }

        issuerAdapter = new ArrayAdapter<>(ICAddActivity.this,
                android.R.layout.simple_spinner_item, issuerNames);
        issuerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        issuerSpinner.setAdapter(issuerAdapter);

        //初始化NFC读卡器
        nfcHelper.initAdapter(this);
        // Without NFC the reason from nfcHelper is shown and the hint image is swapped; manual
        // entry still works, and onResume and onPause skip foreground dispatch.
        if(!nfcHelper.isEnabled()) {
            showError(nfcHelper.getMessage());
            hintImage.setImageResource(R.drawable.wallet_nfc_readcard_not_support_nfc);
        }

        //加载不支持地区
        loadUnsupportedIssuers();
    }

    //事件处理
    @Event({R.id.common_head_btn_left, R.id.icadd_btn_add})
    private void handleEvent(View v) {
        super.hideKeyboard(v); //隐藏键盘
        switch(v.getId()) {
            case R.id.common_head_btn_left:
                //返回
                onBackPressed();
                break;
            case R.id.icadd_btn_add:
                //绑卡
                bindCard();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(nfcHelper.isEnabled()) {
            // Sends tag discoveries to this activity while it is visible; it is paired with
            // disableForeground in onPause.
            nfcHelper.enableForeground(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(nfcHelper.isEnabled()) {
            nfcHelper.disableForeground(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only ACTION_TECH_DISCOVERED intents start a read; other intents are ignored.
        if(NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            readCard(intent);
        }
    }


    //------------------------------------------- 读卡 -------------------------------------------

    /**
     * 开始读卡
     */
    private void readCard(Intent intent) {
        if(nfcHelper.isEnabled()) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // IsoDep.get returns null for a tag without ISO-DEP support, which is reported with
            // the generic read error.
            isoDep = IsoDep.get(tag);
            if(isoDep == null) {
                showError(readCardError);
                return;
            }

            // Every failure below, including an NfcResponse that is not a success turned into an
            // Exception, reaches the catch, which shows the message and closes the connection.
            try {
                //连接
                connectCard();

                //读卡
                NfcResponse resp;

                // Both commands run in order on the same connection; only the data of the second
                // response is passed to parseCardInfo.
                resp = IsoDepCommands.transceiveFormattedAlt(isoDep, IsoDepCommands.EMPTY_RESPONSE);
                if(!resp.isSuccess()) {
                    throw new Exception(resp.getMsg());
                }

                resp = IsoDepCommands.readEmpty(isoDep);
                if(!resp.isSuccess()) {
                    throw new Exception(resp.getMsg());
                }

                //断开
                closeCard();

                // Parsing runs after the card is closed because it only uses the bytes already
                // received.
                FltCard card = IsoDepCommands.parseCardInfo(resp.getData());

                cardNoInput.setText(card.getCardNo()); //自动填入卡号
                // The issuer code from the card is turned into its display name and looked up in
                // issuerNames; the list index is the spinner position because the adapter was
                // built on that list.
                issuerSpinner.setSelection(issuerNames.indexOf(BankData.getCityName(card.getIssuerId()))); //自动选择发卡方

            }
            catch (Exception e) {
                showError(e.getMessage());
                //关闭连接
                closeCard();
            }
        }
    }

    //------------------------------------------- 响应 -------------------------------------------

    /**
     * 绑定IC卡
     */
    private void bindCard() {
        // Checks run in order and only the first failure is shown: a 19-character number, an
        // issuer other than the prompt, an issuer not in unsupportedIssuers, a non-empty nickname,
        // then a nickname of at most 8 characters. For example, an 18-digit number with no issuer
        // chosen shows only the card-number message.
        final String cardNo = cardNoInput.getText().toString();
        String remark = remarkInput.getText().toString();

        // This is worked out before the checks, but its result is used only after position 0 has
        // been ruled out.
        String issuerId = BankData.getCityCode(issuerSpinner.getSelectedItem().toString());

        //其他判断
        if(FormatUtils.isEmptyOrNull(cardNo) || cardNo.length() != 19) {
            messageDialog.showInfo("请输入19位卡号！");
        }
        else if(issuerSpinner.getSelectedItemPosition() == 0) {
            messageDialog.showInfo("请选择发卡方！");
        }
        else if(unsupportedIssuers.contains(issuerId)) {
            //地区不支持
            messageDialog.showInfo("该地区通卡公司尚未接入！");
        }
        else if(FormatUtils.isEmptyOrNull(remark)) {
            messageDialog.showInfo("请输入卡昵称！");
        }
        else if(remark.length() > 8) {
            messageDialog.showInfo("卡昵称最长为8个字符！");
        }
        else {
            //请求
            Map<String, String> params = new HashMap<>();
            params.put("appVer", "V01");
            params.put("devType", "IC");
            params.put("app_id", "YOUR_APP_ID");
            params.put("access_token", ApiConfig.sessionUserNo);

            params.put("cardNo", cardNo);
            params.put("issuerID", issuerId);
            params.put("remark", remark);

            // The signature covers the map as it is at this point, so every field has to be put in
            // before this line.
            params.put("sign", RsaSigner.signParams(params));
            HttpUtil.postWithLoading(ApiConfig.BIND_CARD_URL, params, messageDialog, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject obj) {
                    //绑定成功
                    showToast(String.format("[%s]卡绑定成功！", cardNo));

                    // BINDCARD lets subscribers such as ICBagActivity reload their card list
                    // before this screen finishes.
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.BINDCARD));

                    //关闭界面
                    ICAddActivity.this.finish();
                }
                @Override
                public void onFailure(HttpError error) {
                }
            });
        }
    }

    /**
     * Starts empty and is filled only when loadUnsupportedIssuers succeeds, so a bind tried before
     * that response arrives passes this check.
     */
    private List<String> unsupportedIssuers = new ArrayList<>();
    private void loadUnsupportedIssuers() {
        HttpUtil.get(ApiConfig.OFF_ISSUER_IDS_URL, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject obj) {
                JSONArray array = obj.getJSONArray("data");
                // Clearing first makes a repeated response replace the list rather than add to it;
                // each CODE is compared with the getCityCode result in bindCard.
                unsupportedIssuers.clear();
                for(int i = 0 ; i < array.size() ; ++i) {
                    JSONObject issuer = array.getJSONObject(i);
                    unsupportedIssuers.add(issuer.getString("CODE"));
                }
            }
            @Override
            public void onFailure(HttpError error) {
            }
        });
    }

    //------------------------------------------- nfc -------------------------------------------

    private final String readCardError = "读卡失败！请移除卡片后，重新贴紧后重试！";
    private NfcHelper nfcHelper = new NfcHelper();
    /**
     * Holds the tag from the latest readCard and is shared by connectCard and closeCard.
     */
    private IsoDep isoDep;

    //显示错误
    private void showError(String text) {
        // The text appears both as a message and in the hint text, which stays visible after the
        // message is gone.
        showMessage(text);
        hintText.setText(text);
    }

    private void closeCard() {
        try {
            // Closing only while connected lets readCard call this on both the success path and
            // the catch path without closing twice.
            if(isoDep != null && isoDep.isConnected()) {
                isoDep.close();
            }
        }
        catch (IOException e) {
            // A failed close is reported with the generic read message instead of being thrown.
            showError(readCardError);
        }
    }

    private void connectCard() throws Exception {
        try {
            if(isoDep != null) {
                isoDep.connect();
            }
        }
        catch (IOException e) {
            // The IOException is rewrapped with the message for the user, so the catch in readCard
            // shows it.
            throw new Exception(readCardError);
        }
    }
}
