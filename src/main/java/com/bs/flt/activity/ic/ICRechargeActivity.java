/*
 * Runs a recharge screen for a transit card: the card number and issuer come from typing, from a
 * saved-card dropdown or from an NFC tap, and each path ends in queryRechargeLimit. That query
 * fills the amount grid with the offered amounts that do not exceed the card's limit. Tapping an
 * amount sets selectedFeeIndex and shows the submit button. Submitting goes through a one-time
 * notice dialog and then posts an order, whose payment URL opens in PayActivity. Any edit to the
 * card number calls resetIssuerInput, which clears the issuer, holder name and amounts, so the
 * limit must be queried again.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.activity.b.NfcHelper;
import com.bs.flt.activity.b.NfcResponse;
import com.bs.flt.activity.open.OpenApiHelper;
import com.bs.flt.activity.open.PayActivity;
import com.bs.flt.adapter.FeeAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.adapter.MaskedStringAdapter;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.ListTextView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.CardItem;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.RsaSigner;
import com.bs.flt.view.SelectListPopup;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 通卡充值
 */
@ContentView(R.layout.activity_ic_recharge)
public class ICRechargeActivity extends BaseActivity
        implements TextWatcher, AdapterView.OnItemClickListener {

    /**
     * Intent extra key for a serializable CardItem; when present, loadCardList pre-fills the form
     * from it and queries its limit.
     */
    public static final String EXTRA_CARD_ITEM = "CARDITEM";
    /**
     * Boolean preference key set once the user confirms the notice dialog; while true,
     * checkNfcAndSubmit skips the dialog in some cases.
     */
    private static final String SHARE_ALERT_KEY = "SHARE_IS_ALERT";

    @ViewInject(R.id.ic_recharge_head)
    private HeadView headView;
    @ViewInject(R.id.ic_recharge_load)
    private LoadView loadView;
    @ViewInject(R.id.ic_recharge_money)
    private GridView moneyGrid;
    @ViewInject(R.id.ic_recharge_holder)
    private ListTextView holderText;
    @ViewInject(R.id.ic_recharge_submit)
    private Button submitButton;
    @ViewInject(R.id.recharge_et_cardno)
    private EditText cardNoEdit;
    @ViewInject(R.id.recharge_btn_cardno)
    private ImageView cardNoButton;
    @ViewInject(R.id.recharge_btn_issuer)
    private ImageView issuerButton;
    @ViewInject(R.id.recharge_t_issuer)
    private TextView issuerText;

    private LoadingDialog messageToast;

    // Issuer related
    private MaskedStringAdapter issuerAdapter;
    private SelectListPopup issuerPopup;
    /**
     * Display names for the issuer popup, built from BankData's city keys; a popup position
     * indexes this list directly.
     */
    private List<String> issuerNames = new ArrayList<>();
    /**
     * Amounts offered for the current card, already filtered against its limit; selectedFeeIndex
     * indexes into this list.
     */
    private List<String> feeList = new ArrayList<>();

    private SelectListPopup cardNoPopup;
    private MaskedStringAdapter cardAdapter;
    private List<String> cardLabels = new ArrayList<>();
    /**
     * Replaced by each card-list response and kept in the same order as cardLabels, so a popup
     * position picks the matching card.
     */
    private List<CardItem> cardItems = new ArrayList<>();
    private FeeAdapter feeAdapter;

    /**
     * Index into feeList of the chosen amount, or -1 when none is chosen; submitRecharge refuses
     * to post while it is negative.
     */
    int selectedFeeIndex = -1;

    // NFC related
    private IsoDep isoDep;
    private NfcHelper nfcHelper = new NfcHelper();
    /**
     * Issuer codes that may not be recharged yet, filled asynchronously by loadOffIssuers; while
     * it is empty, every issuer passes the check.
     */
    private List<String> offIssuerCodes = new ArrayList<>();
    /**
     * Same text that connectCard puts in its exception; closeCard only logs it.
     */
    private final String errorMessage = "读卡失败！请移除卡片后，重新贴紧后重试！";

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Views and adapters must exist before either request returns, because both callbacks
        // write into them.
        initViews();
        loadOffIssuers();
        loadCardList();
    }

    private void initViews() {
        headView.setRightButtonWithIcon("", R.drawable.icon_issue);
        for (String city : BankData.CITY_NAMES.keySet()) {
            issuerNames.add(BankData.getCityName(city));
        }
        // 加载发卡行
        issuerAdapter = new MaskedStringAdapter(this, issuerNames);
        issuerPopup = new SelectListPopup(this, issuerAdapter);
        issuerPopup.setCallback(new SelectListPopup.SelectCallback() {
            @Override
            public void onPopupDismissed() {
                issuerButton.setImageResource(R.drawable.common_arrow_down);
            }

            @Override
            public void onItemSelected(int position) {
                // Shows the chosen name at once; the failing branches below clear it again through
                // resetIssuerInput.
                issuerText.setText(issuerNames.get(position));
                String cardNo = cardNoEdit.getText().toString();
                // A manual issuer choice needs a 19-character card number first, because the limit
                // query is built from that number and the issuer code.
                if (FormatUtils.isEmptyOrNull(cardNo) || cardNo.length() != 19) {
                    messageToast.showMessage("请输入19位卡号！");
                    resetIssuerInput();
                } else {
                    // Maps the display name back to a code, for example the name at position 2
                    // becomes BankData's code for that city, which is then checked against
                    // offIssuerCodes.
                    String cityCode = BankData.getCityCode(issuerNames.get(position));
                    if (offIssuerCodes.contains(cityCode)) {
                        messageToast.showMessage("该地区通卡公司尚未接入！");
                        resetIssuerInput();
                        return;
                    }
                    CardItem cardItem = new CardItem();
                    cardItem.setCardNo(cardNo);
                    cardItem.setIssuerID(cityCode);
                    queryRechargeLimit(cardItem);
                }
            }
        });
        // 卡号提示
        cardAdapter = new MaskedStringAdapter(this, cardLabels);
        cardNoPopup = new SelectListPopup(this, cardAdapter);
        cardNoPopup.setCallback(new SelectListPopup.SelectCallback() {
            @Override
            public void onPopupDismissed() {
                cardNoButton.setImageResource(R.drawable.common_arrow_down);
            }

            @Override
            public void onItemSelected(int position) {
                CardItem item = cardItems.get(position);
                // Setting the card number fires onTextChanged, which clears the issuer text, so
                // the issuer must be set after this line and not before.
                cardNoEdit.setText(item.getCardNo());
                issuerText.setText(BankData.getCityName(item.getIssuerID()));
                queryRechargeLimit(item);
            }
        });

        feeAdapter = new FeeAdapter(feeList, this);
        moneyGrid.setAdapter(feeAdapter);
        moneyGrid.setNumColumns(3);
        moneyGrid.setOnItemClickListener(this);
        messageToast = new LoadingDialog(this);

        // 检查NFC功能
        nfcHelper.initAdapter(this);
        cardNoEdit.addTextChangedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcHelper.isEnabled()) {
            // Foreground dispatch is enabled only while the activity is resumed and turned off in
            // onPause, so a tag tap arrives through onNewIntent.
            nfcHelper.enableForeground(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nfcHelper.isEnabled()) {
            nfcHelper.disableForeground(this);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only tech-discovered intents are read as cards; any other new intent is ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            handleNfcIntent(intent);
        }
    }

    @Event(value = {R.id.recharge_btn_cardno, R.id.recharge_btn_issuer, R.id.ic_recharge_submit,
            R.id.common_head_btn_left, R.id.common_head_btn_right, R.id.common_reload_fail})
    private void handleEvent(View v) {
        // Hides the keyboard before any button action so popups and dialogs are not covered.
        super.hideKeyboard(v);
        switch (v.getId()) {
            case R.id.recharge_btn_cardno:
                if (cardNoPopup.isShowing()) {
                    cardNoPopup.dismiss();
                } else {
                    cardNoButton.setImageResource(R.drawable.common_arrow_up);
                    cardNoPopup.showAsDropDown(cardNoEdit);
                }
                break;
            case R.id.recharge_btn_issuer:
                if (issuerPopup.isShowing()) {
                    issuerPopup.dismiss();
                } else {
                    issuerButton.setImageResource(R.drawable.common_arrow_up);
                    issuerPopup.showAsDropDown(issuerText);
                }
                break;
            case R.id.ic_recharge_submit:
                if (selectedFeeIndex < 0) {
                    messageToast.showMessage("请选择充值金额");
                } else {
                    // The submit path passes true so that confirming the notice also places the
                    // order; the head-bar right button passes false and only shows the notice.
                    checkNfcAndSubmit(true);
                }
                break;
            case R.id.common_head_btn_right:
                checkNfcAndSubmit(false);
                break;
            case R.id.common_reload_fail:
                loadCardList();
                break;
            case R.id.common_head_btn_left:
                // Falls through to the empty default case, which only breaks.
                onBackPressed();
            default:
                break;
        }
    }

    private void handleNfcIntent(Intent intent) {
        // A tag intent is ignored when the NFC helper reports NFC as disabled.
        if (nfcHelper.isEnabled()) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // IsoDep.get returns null for tags that lack the IsoDep technology, and such tags are
            // skipped without any message.
            isoDep = IsoDep.get(tag);
            if (isoDep != null) {
                try {
                    NfcResponse response;
                    connectCard();
                    // Each command's NfcResponse is checked, and a failure becomes an exception so
                    // the catch block below closes the connection.
                    response = IsoDepCommands.transceiveFormattedAlt(isoDep, IsoDepCommands.EMPTY_RESPONSE);
                    if (!response.isSuccess()) {
                        throw new Exception(response.getMsg());
                    }
                    // 读卡
                    response = IsoDepCommands.readEmpty(isoDep);
                    if (!response.isSuccess()) {
                        throw new Exception(response.getMsg());
                    }
                    // The connection is closed before parsing, because only the returned data is
                    // needed after this point.
                    closeCard();
                    // 读取卡号和发卡机构
                    FltCard fltCard = IsoDepCommands.parseCardInfo(response.getData());
                    // Card number goes first for the same reason as in the card popup: its text
                    // watcher would otherwise wipe the issuer set next.
                    cardNoEdit.setText(fltCard.getCardNo());
                    issuerText.setText(BankData.getCityName(fltCard.getIssuerId()));

                    CardItem cardItem = new CardItem();
                    cardItem.setCardNo(fltCard.getCardNo());
                    cardItem.setIssuerID(fltCard.getIssuerId());
                    queryRechargeLimit(cardItem);
                } catch (Exception e) {
                    // Any failure while reading or parsing closes the connection without a
                    // message, so the user simply taps again.
                    closeCard();
                }
            }
        }
    }

    private void closeCard() {
        try {
            // Closing is skipped when no tag is held or the link is already down; a close error is
            // only logged.
            if (isoDep != null && isoDep.isConnected()) {
                isoDep.close();
            }
        } catch (IOException e) {
            LogUtils.logDebug(errorMessage);
        }
    }

    private void connectCard() throws Exception {
        try {
            if (isoDep != null) {
                isoDep.connect();
            }
        } catch (IOException e) {
            // Turns the IOException into a plain Exception so handleNfcIntent's single catch
            // covers it.
            throw new Exception("读卡失败！请移除卡片后，重新贴紧后重试！");
        }
    }

    private void loadOffIssuers() {
        HttpUtil.get(ApiConfig.OFF_ISSUER_IDS_URL,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        JSONArray array = data.getJSONArray("data");
                        // The list is cleared before it is refilled, so only codes from the latest
                        // response are kept; on failure the previous contents stay.
                        offIssuerCodes.clear();
                        for (int i = 0; i < array.size(); i++) {
                            JSONObject object = array.getJSONObject(i);
                            offIssuerCodes.add(object.getString("CODE"));
                        }
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        // 忽略
                    }
                });
    }

    /**
     * 获取通卡列表
     */
    private void loadCardList() {
        final Map<String, String> params = new HashMap<>();
        params.put("appVer", "V01");
        params.put("devType", "IC");
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);
        // The signature is computed over the four entries above and added afterwards, so it does
        // not cover itself.
        params.put("sign", RsaSigner.signParams(params));
        HttpUtil.postWithLoadView(ApiConfig.CARD_LIST_URL,
                params, loadView,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject data) {
                        String cardEnc = data.getString("cardList");
                        // cardList arrives as Base64 text wrapping a JSON array of CardItem
                        // objects.
                        String decodeStr = new String(Base64.decode(cardEnc, Base64.DEFAULT));
                        cardItems = JSON.parseArray(decodeStr, CardItem.class);
                        // With no saved cards the dropdown button is hidden and the user has to
                        // type the number.
                        if (cardItems == null || cardItems.size() == 0) {
                            cardNoButton.setVisibility(View.GONE);
                            cardNoEdit.setHint("请输入19位卡号");
                        } else {
                            cardLabels.clear();
                            for (CardItem item : cardItems) {
                                String remark = item.getRemark();
                                if (FormatUtils.isEmptyOrNull(remark)) {
                                    // A card without a remark shows as, for example, "[匿名客户] "
                                    // followed by its number.
                                    remark = "匿名客户";
                                }
                                cardLabels.add(String.format("[%s] %s", remark, item.getCardNo()));
                            }
                            cardAdapter.notifyDataSetChanged();
                        }
                        // Extras are applied after the list loads, so a card passed in by the
                        // caller is pre-filled and queried just as if it had been picked from the
                        // dropdown.
                        Bundle extras = getIntent().getExtras();
                        if (extras != null) {
                            CardItem item = (CardItem) extras.getSerializable(EXTRA_CARD_ITEM);
                            cardNoEdit.setText(item.getCardNo());
                            issuerText.setText(BankData.getCityName(item.getIssuerID()));
                            queryRechargeLimit(item);
                        }
                    }

                    @Override
                    public void onFailure(HttpError error) {
                        // ignore
                    }
                });
    }

    /**
     * 查询充值额度
     */
    private void queryRechargeLimit(CardItem item) {
        // The submit button stays hidden until a new amount is picked from the refreshed grid.
        submitButton.setVisibility(View.GONE);
        Map<String, String> map = new HashMap<>();
        map.put("cardNo", item.getCardNo());
        map.put("issuerID", item.getIssuerID());
        map.put("token", ApiConfig.sessionUserNo);
        HttpUtil.postWithLoading(ApiConfig.RECHARGE_LIMIT_URL,
                map, messageToast, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                holderText.setVisibility(View.VISIBLE);
                holderText.setContent(data.getString("cardName"));
                BigDecimal maxLimit = data.getBigDecimal("maxLimit");
                JSONArray array = data.getJSONArray("limitMoneys");
                feeList.clear();
                for (int i = 0; i < array.size(); i++) {
                    String fee = array.getString(i);
                    // Keeps only amounts at or below maxLimit; for example, with maxLimit 300 and
                    // offers 50, 100, 200 and 500, the grid shows 50, 100 and 200.
                    if (maxLimit.compareTo(new BigDecimal(fee)) >= 0) {
                        feeList.add(fee);
                    }
                }
                feeAdapter.clearSelection();
                // Any earlier choice would point into the old list, so the selection is reset
                // along with the adapter.
                selectedFeeIndex = -1;
            }

            @Override
            public void onFailure(HttpError error) {
                submitButton.setVisibility(View.GONE);
                // A failed query clears the issuer and amounts, so the user must pick again before
                // submitting.
                resetIssuerInput();
            }
        });
    }

    /**
     * 提交充值
     */
    private void submitRecharge() {
        if (selectedFeeIndex < 0) {
            messageToast.showMessage("请选择充值金额");
            return;
        }
        String cardNo = cardNoEdit.getText().toString();
        // The issuer code is read back from the displayed name, so the order uses whatever issuer
        // text is currently shown.
        String cityCode = BankData.getCityCode(issuerText.getText().toString());
        Map<String, String> map = new HashMap<>();
        map.put("appId", "YOUR_APP_ID");
        map.put("userNo", ApiConfig.sessionOrgUserNo);
        map.put("cardNo", cardNo);
        map.put("issuerID", cityCode);
        // Sends the amount string exactly as the limit response gave it, taken from the filtered
        // list.
        map.put("fee", feeList.get(selectedFeeIndex));
        map.put("token", ApiConfig.sessionUserNo);
        map.put("display", "WAP");
        HttpUtil.post(ApiConfig.PAY_ORDER_URL, map,
                new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject data) {
                String url = data.getString("url");
                Map params = data.getJSONObject("params").getInnerMap();
                Intent intent = new Intent(ICRechargeActivity.this, PayActivity.class);
                intent.putExtra("TITLE", "畅行卡充值");
                // The payment page is the returned URL with the returned params appended, shown
                // inside PayActivity.
                intent.putExtra("URL", OpenApiHelper.appendParams(url, params));
                // The request code is the RECHARGE ordinal, so a result handler can recognise the
                // return from payment.
                startActivityForResult(intent, NavEvent.NavAction.RECHARGE.ordinal());
            }

            @Override
            public void onFailure(HttpError error) {
                // ignore
            }
        });
    }

    private void checkNfcAndSubmit(final boolean submit) {
        NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        final String action;
        // Without NFC hardware, the dialog's second button opens the service-outlet page; with
        // hardware, it opens the NFC settings.
        if (nfcAdapter == null) {
            if (AppUtils.getBooleanPref(this, SHARE_ALERT_KEY) && submit) {
                submitRecharge();
                return;
            }
            action = "网点查询";
        } else {
            // With hardware, the dialog is skipped only when NFC is on, the notice was confirmed
            // before and this is a submit; for example, NFC off with the notice confirmed still
            // shows the dialog.
            if (nfcAdapter.isEnabled() && AppUtils.getBooleanPref(this, SHARE_ALERT_KEY) && submit) {
                submitRecharge();
                return;
            }
            action = "设置NFC";
        }
        new AlertView("重要提示", "请不支持NFC的手机用户在充值前联系附近营业网点，与其确认是否有写卡功能，"
                + "如无，建议直接到营业网点充值！支持NFC的手机用户请充值完后在手机上进行写卡操作！",
                null, null, new String[]{"我已了解", action}, this,
                com.bs.flt.base.view.AlertView.Style.Alert,
                new AlertItemListener() {
                    @Override
                    public void onItemClick(Object o, int position) {
                        switch (position) {
                            case 0:
                                // Confirming stores the flag, so later submits under the
                                // conditions above go straight to submitRecharge.
                                AppUtils.putBooleanPref(ICRechargeActivity.this, SHARE_ALERT_KEY, true);
                                if (submit) {
                                    submitRecharge();
                                }
                                break;
                            case 1:
                                // action was fixed before the dialog was built, so exactly one of
                                // these two branches applies.
                                if ("网点查询".equals(action)) {
                                    OpenApiHelper.openPayPage(ICRechargeActivity.this,
                                            "营业网点", ApiConfig.SHARE_URL);
                                }
                                if ("设置NFC".equals(action)) {
                                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                                    startActivity(intent);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                })
                .show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Grid position equals the feeList index, because the adapter was built over that list.
        selectedFeeIndex = position;
        feeAdapter.selectItem(position);
        submitButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // ignore
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any change to the card number, including setText from NFC or the dropdown, drops the
        // issuer and the queried amounts.
        resetIssuerInput();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // ignore
    }

    private void resetIssuerInput() {
        // Clears the card-specific state shared by several paths; selectedFeeIndex is not changed
        // here, only the adapter's selection.
        issuerText.setHint("请选择发卡方");
        issuerText.setText("");
        holderText.setVisibility(View.GONE);
        feeList.clear();
        feeAdapter.clearSelection();
        submitButton.setVisibility(View.GONE);
    }
}
