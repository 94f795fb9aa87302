/*
 * Manages virtual (HCE) transit cards through a bound external card service: it registers the
 * user, applies for cards, lists them, sets the default card, checks the balance and loads pending
 * top-ups. Commands go as Messages to a CardCommandThread worker, which calls the service, and
 * replies come back to the main-thread handler, where handleHceMessage switches on the opcode. The
 * worker must be started and the service connected before any command is sent. Issuer names and
 * codes are fetched over HTTP, and the card list is rebuilt from per-issuer status queries. Later
 * replies then fill in each card's number and issuer id.
 */
package com.bs.flt.activity.ic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.adapter.HceCardAdapter;
import com.bs.flt.bill.CardItem;
import com.bs.flt.bill.HceCard;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.card.AutoStartHelper;
import com.bs.flt.card.CardCommandThread;
import com.bs.flt.card.CardProtocolConstants;
import com.bs.flt.card.CommandCodes;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.HexUtils;
import com.bs.flt.payment.TripleDesUtil;
import com.bs.flt.service.UpdateService;
import com.e.cep.CepCallBack;
import com.e.cep.CepService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * Works as its own ServiceConnection, so onServiceConnected and onServiceDisconnected report the
 * bind that bindHceService starts. It implements the two constant interfaces so the OPCODE_ values
 * can be used without a prefix.
 */
@ContentView(R.layout.activity_ic_hce)
public class ICHCEActivity extends BaseActivity implements ServiceConnection, CardProtocolConstants, CommandCodes {
    // issuer id read from the card -> issuer code
    private static Map<String, String> cardCodeMap = new HashMap<String, String>() {{
        // Each key has 8 characters, the same width as the issuer id cut from an OPCODE_7 reply.
        // The value is compared with HceCard.getType() to decide which listed card the reply
        // belongs to.
        put("01513950", "35040000010000");
        put("01523990", "35060000010000");
        put("01533940", "35030000010000");
        put("01544010", "35070000010000");
        put("01554050", "35080000010000");
        put("01564030", "35090000010000");
        put("01333970", "35050000010000");
        put("01343930", "35020000010000");
        put("01283910", "35010000010000");
        put("01573918", "35012800010000");
    }};

    //视图
    @ViewInject(R.id.ic_hce_load)
    private LoadView loadView;
    @ViewInject(R.id.ic_hce_type)
    private Spinner typeSpinner;
    @ViewInject(R.id.ic_hce_list)
    private ListView cardListView;
    @ViewInject(R.id.ic_hce_apply)
    private Button applyButton;

    @ViewInject(R.id.ic_hce_show)
    private LinearLayout showLayout;
    @ViewInject(R.id.ic_hce_info)
    private LinearLayout infoLayout;
    @ViewInject(R.id.ic_hce_t_info)
    private TextView infoText;
    @ViewInject(R.id.ic_hce_img_info)
    private ImageView infoImage;
    @ViewInject(R.id.ic_hce_show_apply)
    private Button showApplyButton;


    /**
     * One dialog is shared by every command: sending shows a loading state and each reply
     * dismisses it or replaces it with a result.
     */
    private LoadingDialog loadingDialog;
    private HceCardAdapter cardAdapter;

    //内容处理变量
    private List<HceCard> cardItems;
    /**
     * issuerNames is the spinner's backing list, and issuerCodes maps each displayed name to the
     * issuer code sent as "0xF0". refreshCardList also iterates over issuerCodes.
     */
    private List<String> issuerNames;
    private Map<String, String> issuerCodes;
    private ArrayAdapter issuerAdapter;
    /**
     * Position of the card a set-default request was sent for, stored at send time so the OPCODE_4
     * reply knows which row to mark.
     */
    private int selectedCardIndex = 0;

    /**
     * Stays null until onServiceConnected and is cleared on disconnect, so applyCard and
     * loadIssuerList check it before calling the service.
     */
    private CepService hceService = null;
    private Intent serviceIntent;
    private CardCommandThread hceWorker;
    /**
     * Delayed message the handler treats separately: when it fires, it checks whether the bind
     * completed within timeoutMillis.
     */
    private final int msgCheckService = 988;
    /**
     * Set only in onServiceConnected and never reset, so the timeout check reports a bind that
     * never completed, not a later disconnect.
     */
    private boolean hceBound = false;
    private final int timeoutMillis = 6000;
    /**
     * Remains -1 until queryPendingRecharge stores the card position that the OPCODE_12
     * confirmation later tops up.
     */
    private int pendingRechargeIndex = -1;
    /**
     * Filled only from the server issuer list. The spinner listener uses it to show a note for the
     * selected issuer.
     */
    private Map<String, String> issuerMemos = new HashMap<String, String>();

    /**
     * When the NFC check returns an error, no views are set up and nothing is bound. Only the
     * status panel shows the message, with no action button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化方法
        HttpError error = AppUtils.checkNfcAvailability(this);
        if (error == null) {
            initViews();
            bindHceService();
        } else {
            showStatus(error.getMessage(), "");
        }
    }

    /**
     * The adapters wrap the same list objects that are later cleared and refilled, so
     * notifyDataSetChanged is enough to refresh them. The server issuer list is requested last,
     * after the lists it fills exist.
     */
    private void initViews() {
        loadingDialog = new LoadingDialog(this);
        loadView.showLoading();
        issuerNames = new ArrayList<>();
        issuerCodes = new HashMap<>();
        // Two built-in issuers let the spinner work before the server list arrives. loadIssuerList
        // clears issuerNames but only adds to issuerCodes, so these codes stay in the map
        // afterwards.
        issuerNames.add("南平一卡通");
        issuerNames.add("漳州一卡通");
        issuerCodes.put("南平一卡通", "35070000010000");
        issuerCodes.put("漳州一卡通", "35060000010000");
        issuerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, issuerNames);
        typeSpinner.setAdapter(issuerAdapter);
        typeSpinner.setOnItemSelectedListener(new SpinnerSelectedListener());
        cardListView.setDividerHeight(0);
        cardItems = new ArrayList<>();
        cardAdapter = new HceCardAdapter(cardItems, this);
        cardListView.setAdapter(cardAdapter);
        loadIssuerList();
    }

    /**
     * The bind result is only logged. Whether the bind succeeded shows up later through hceBound,
     * when the timeout message is handled.
     */
    private void bindHceService() {
        serviceIntent = new Intent();
        // An explicit component is needed because the service lives in another app package. The
        // bind fails if that app is not installed.
        serviceIntent.setComponent(new ComponentName("com.zjtech.cep", "com.zjtech.cep.service.HCEService"));
        if (bindService(serviceIntent, this, Context.BIND_AUTO_CREATE)) {
            LogUtils.logDebug("HCE SDK Binding finished.");
        } else {
            LogUtils.logDebug("HCE SDK Binding failed.");
        }

        // The worker thread is started here, before any reply target is set. setReplyTarget in
        // onServiceConnected later supplies the main handler and the service.
        hceWorker = new CardCommandThread();
        hceWorker.start();
        // After 6000 ms the handler checks hceBound and, if it is still false, asks the user to
        // allow the service to be started.
        handler.sendEmptyMessageDelayed(msgCheckService, timeoutMillis);
    }

    /**
     * Pending timeout checks and replies are dropped first, so nothing touches views after
     * destruction. Unbinding and quitting the worker looper happen only if bindHceService ran,
     * which is marked by serviceIntent being set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        if (serviceIntent != null) {
            unbindService(this);
            hceWorker.getWorkerHandler().getLooper().quit();
        }
    }

    /**
     * Called with top-up extras, apparently from the recharge flow. The issuer is looked up from
     * the listed cards by card number, and the last matching card wins. Nothing happens if no card
     * matches. orderNo is used directly as the serial number in the load command.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        //获取圈存充值信息
        String fee = intent.getStringExtra("fee");
        String cardNo = intent.getStringExtra("cardNo");
        String orderNo = intent.getStringExtra("orderNo");
        LogUtils.logDebug(String.format("onNewIntent 圈存：%s-%s-%s", fee, cardNo, orderNo));

        //开始圈存
        if (!FormatUtils.isEmptyOrNull(cardNo)) {
            String issuerID = "";
            for (HceCard card : cardItems) {
                if (card.getId().equals(cardNo)) {
                    issuerID = card.getType();
                }
            }
            if (!FormatUtils.isEmptyOrNull(issuerID)) {
                rechargeCard(cardNo, issuerID, orderNo, 1, new BigDecimal(fee));
            }
        }
    }

    /**
     * The status-panel button has three roles, chosen by its current label, which showStatus sets:
     * show the apply panel, start the update download, or repeat real-name registration.
     */
    @Event({R.id.ic_hce_show_apply, R.id.ic_hce_apply, R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        try {
            switch (view.getId()) {
                case R.id.ic_hce_show_apply:
                    if ("马上申请".equals(showApplyButton.getText().toString())) {
                        infoLayout.setVisibility(View.GONE);
                        showLayout.setVisibility(View.VISIBLE);
                    }
                    if ("马上更新".equals(showApplyButton.getText().toString())) {
                        showUpdateDialog("HCE服务更新！", ApiConfig.APP_DOWNLOAD_URL);
                    }
                    if ("重新注册".equals(showApplyButton.getText().toString())) {
                        checkRealNameAuth();
                    }
                    break;
                case R.id.ic_hce_apply:
                    applyCard();
                    break;
                case R.id.common_head_btn_left:
                    this.onBackPressed();
                    break;
            }
        } catch (RemoteException e) {
            // A RemoteException can come only from applyCard, which may already have opened the
            // loading dialog, so the dialog is closed before the error toast.
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            showError(e.getMessage());
        }
    }

    /**
     * The callback is registered and the worker gets its reply target before any command, so
     * replies have somewhere to go. A service that is not ready needs registration first. A ready
     * one enables applying and rebuilds the list at once.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        LogUtils.logDebug(("HCE Service Connected"));
        hceBound = true;
        hceService = CepService.Stub.asInterface(service);
        if (hceService != null) {
            try {
                hceService.registerCallback(hceCallback);
                hceWorker.setReplyTarget(handler, hceService);
                if (!hceService.isReady()) {
                    checkRealNameAuth();
                } else {
                    applyButton.setEnabled(true);
                    applyButton.setBackgroundResource(R.color.bg_head);
                    refreshCardList();
                }
                // The update check is sent on every connection, ready or not. A "2" flag in its
                // reply prompts an update.
                sendHceMessage(OPCODE_11, new Bundle());
            } catch (RemoteException e) {
                showError(e.getMessage());
            }
        }

        LogUtils.logDebug("Init View Finished");
    }

    /**
     * Only the service reference is cleared. The worker keeps its old service, and hceBound stays
     * true.
     */
    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (hceService != null) {
            hceService = null;
        }
        LogUtils.logDebug("Service exit with exception");
    }

    /**
     * The user has a single choice: it opens the system auto-start settings and closes this
     * screen.
     */
    private void showEnableHceDialog() {
        AlertView mAlert = new AlertView("温馨提示", "请允许CEP支付关联启动！", null, null,
                (new String[]{"确定"}), this, com.bs.flt.base.view.AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        new AutoStartHelper().openAutoStartSettings(getApplicationContext());
                        finish();
                        break;
                }
            }
        });
        mAlert.show();
    }

    /**
     * The URL is passed to UpdateService in the intent's "url" extra, and the download is left to
     * that service.
     */
    private void showUpdateDialog(String msg, String url) {
        AlertView mAlert = new AlertView("版本升级", msg, null, null,
                (new String[]{"确定"}), this, com.bs.flt.base.view.AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        LogUtils.logDebug("update" + position);
                        Intent intent = new Intent(ICHCEActivity.this, UpdateService.class);
                        intent.putExtra("url", url);
                        startService(intent);
                        break;
                }

            }
        });
        mAlert.show();
    }

    /**
     * The worker puts a nonzero error code under "A0" and the raw response bytes under "A1". An
     * error reply shows its code in hex with its text for every opcode.
     */
    private void handleHceMessage(Message msg) {
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        Bundle msgData = msg.getData();
        int error = msgData.getInt("A0");
        byte[] response = msgData.getByteArray("A1");

        if (error != 0) {
            String errorCode = Integer.toHexString(error);
            LogUtils.logDebug(String.format("[%s]%s", errorCode, errorCodeToText(errorCode)));
            loadingDialog.showError(String.format("[%s]%s", errorCode, errorCodeToText(errorCode)));

            //注册相关
            if (msg.what == OPCODE_1) {
                // A failed registration leaves a "重新注册" button, whose click runs checkRealNameAuth
                // again.
                showStatus(String.format("注册失败:[%s]%s", errorCode, errorCodeToText(errorCode)), "重新注册");
            }
        } else {
            switch (msg.what) {
                case OPCODE_11:
                    // The update flag arrives as a string under key "10"; values other than "2"
                    // are ignored.
                    String flag = msgData.getString("10");
                    LogUtils.logDebug("CHECKUPDATE:" + flag);
                    if ("2".equals(flag)) {
                        showStatus("HCE服务更新！", "马上更新");
                        showUpdateDialog("HCE服务更新！", ApiConfig.APP_DOWNLOAD_URL);
                    }
                    break;
                // A successful registration enables the apply button, just as a ready service
                // does, and builds the card list.
                case OPCODE_1:
                    LogUtils.logDebug("注册成功");
                    applyButton.setEnabled(true);
                    applyButton.setBackgroundResource(R.color.bg_head);
                    try {
                        refreshCardList();
                    } catch (RemoteException e) {
                        showError("注册失败:" + e.getMessage());
                    }
                    break;
                case OPCODE_2:
                    try {
                        refreshCardList();
                    } catch (RemoteException e) {
                        showError("申请失败:" + e.getMessage());
                    }
                    break;
                // Every card is marked or unmarked, so exactly one row shows as default: the one
                // at selectedCardIndex.
                case OPCODE_4:
                    loadingDialog.showSuccess("设置默认卡成功！");
                    for (int i = 0; i < cardItems.size(); i++) {
                        HceCard card = cardItems.get(i);
                        if (i == selectedCardIndex) {
                            card.setDefault(true);
                        } else {
                            card.setDefault(false);
                        }
                    }
                    LogUtils.logDebug("HCE list " + cardItems);
                    cardAdapter.notifyDataSetChanged();
                    break;
                // Shows the service's text from key "6" as a warning, without changing state.
                case OPCODE_6:
                    String text = msgData.getString("6");
                    loadingDialog.showWarning(text);
                    break;
                // Reads the reply as a hex string of at least 66 characters (33 bytes). Characters
                // 6–13 give the issuer id and characters 27–45 the card number, which starts in
                // the middle of a byte. Cards are matched through cardCodeMap, so a card whose
                // code is not in that map keeps its earlier values.
                case OPCODE_7:
                    String cardInfo = HexUtils.bytesToHex(response);
                    LogUtils.logDebug(cardInfo);
                    if (cardInfo.length() >= 66) {
                        String issuerID = cardInfo.substring(6, 14);
                        String cardNo = cardInfo.substring(27, 46);
                        for (HceCard card : cardItems) {
                            if (card.getType().equals(cardCodeMap.get(issuerID))) {
                                card.setIssuerId(issuerID);
                                card.setId(cardNo);
                            }
                        }
                        LogUtils.logDebug("卡信息:" + cardItems);
                        cardAdapter.notifyDataSetChanged();
                    }
                    break;
                case OPCODE_9:
                    String balance = HexUtils.bytesToHex(response);
                    LogUtils.logDebug("GET_BALANCE:" + balance);
                    // The balance is the 4 bytes at characters 6–13, read as cents. For example,
                    // "000003E8" parses to 1000, which is shown as 10 yuan.
                    if (balance.length() >= 14) {
                        String balanceHex = balance.substring(6, 14);
                        loadingDialog.showSuccess("余额：" + (new BigDecimal(Integer.parseInt(balanceHex, 16)).divide(new BigDecimal(100))) + "元");
                    }
                    break;
                // The card number and amount shown come from the request bundle, which the worker
                // hands back in this reply. A successful load is then reported to the server.
                case OPCODE_10:
                    LogUtils.logDebug("LOAD:" + HexUtils.bytesToHex(response));
                    loadingDialog.showSuccess(String.format("卡号[%s]成功圈存[%s]元!", msgData.getString("LOAD_CARD_NO"), msgData.getString("LOAD_FEE")));
                    submitRechargeRecord();
                    break;
                case OPCODE_12:
                    String result = HexUtils.bytesToHex(response);
                    LogUtils.logDebug("圈存额度:" + result);
                    // Characters 6–9 hold the count of pending orders and characters 10–17 the
                    // total in cents. For example, "0002" and "00001388" give 2 orders and 50
                    // yuan. A reply shorter than 18 characters is shown as a failed query.
                    if (result.length() >= 18) {
                        String fee = result.substring(10, 18);
                        int count = Integer.parseInt(result.substring(6, 10), 16);
                        BigDecimal amount = new BigDecimal(Integer.parseInt(fee, 16)).divide(new BigDecimal(100));
                        LogUtils.logDebug(String.format("可圈存额度%d-%s", count, amount.toString()));

                        if (count == 0) {
                            loadingDialog.showWarning("当前无可圈存金额！");
                        } else {
                            showRechargeConfirm(count, amount);
                        }
                    } else {
                        loadingDialog.showError("查询圈存余额失败，请重新查询！");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Confirming loads the whole pending amount in one command, onto the card at
     * pendingRechargeIndex, so queryPendingRecharge must have run first.
     */
    private void  showRechargeConfirm(final int count, final BigDecimal amount) {
        AlertView mAlert = new AlertView("圈存提示", String.format("您有%d笔充值订单未圈存，共%s元。\n请确认进行圈存!", count, amount.toString()), null, null,
                (new String[]{"确认"}), this, com.bs.flt.base.view.AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        HceCard card = cardItems.get(pendingRechargeIndex);
                        // The serial number is the current time in milliseconds reduced to 12
                        // decimal digits, which gives an even-length hex string of 6 bytes.
                        rechargeCard(card.getId(), card.getType(), String.format("%012d", System.currentTimeMillis() % 1000000000000L), count, amount);
                        break;
                }
            }
        });
        mAlert.show();
    }

    private void rechargeCard(String cardNo, String issuerID, String serialNo, int rechargeCount, BigDecimal fee) {
        loadingDialog.showLoading("圈存中，请稍后...");
        //卡圈存指令数据 53 + 数据长度(2字节) + 充值金额(4字节) + 充值序号 (2字节)+充值订单号
        String processCardCmdData = String.format("53%04x%08x%04x%s", 6 + serialNo.length() / 2, new BigDecimal(100).multiply(fee).intValue(), rechargeCount, serialNo);
        LogUtils.logDebug("processCardCmdData:" + processCardCmdData.toUpperCase());

        Bundle b = new Bundle();
        // Every command names its target card by issuer code under "0xF0". The card number and fee
        // are carried along only so the OPCODE_10 reply can show them.
        b.putString("0xF0", issuerID);
        b.putByteArray("0xF5", HexUtils.hexToBytes(processCardCmdData));
        b.putString("LOAD_CARD_NO", cardNo);
        b.putString("LOAD_FEE", fee.toString());
        sendHceMessage(OPCODE_10, b);
    }

    /**
     * Status 1 means a card for the selected issuer is already held, and 0 means none has been
     * applied for. Any other value is shown as an error code. The OPCODE_2 reply then rebuilds the
     * list.
     */
    private void applyCard() throws RemoteException {
        if (hceService == null) {
            showError("HCE服务未初始化！");
        } else {
            String issuerID = issuerCodes.get(typeSpinner.getSelectedItem().toString());
            int state = hceService.queryStatus(issuerID);
            LogUtils.logDebug(String.format("申请[%s]---[%s]", issuerID, Integer.toHexString(state)));
            if (state == 1) { //已拥有一直卡
                loadingDialog.showError(String.format("已拥有[%s]！一地市仅核发一张！", typeSpinner.getSelectedItem().toString()));
            } else if (state == 0) { //未申请
                cardAdapter.hideAllExtend();
                loadingDialog.showLoading("卡片申请中，请稍后...");
                Bundle b = new Bundle();
                b.putString("0xF0", issuerID);
                sendHceMessage(OPCODE_2, b);
            } else {
                String errorCode = Integer.toHexString(state);
                loadingDialog.showError(String.format("[%s]%s", errorCode, errorCodeToText(errorCode)));
            }
        }
    }

    /**
     * The index is recorded after sending. This still works because the reply is handled later, on
     * the main thread.
     */
    public void setDefaultCard(int position) throws RemoteException {
        HceCard card = cardItems.get(position);
        if (card.isDefault()) {
            loadingDialog.showWarning(String.format("[%s]已是默认卡，无需设置！", card.getId()));
        } else {
            Bundle b = new Bundle();
            b.putString("0xF0", card.getType());
            sendHceMessage(OPCODE_4, b);
            selectedCardIndex = position;
        }
    }

    /**
     * The card number is also stored in ApiConfig.hceRechargeCardNo, which submitRechargeRecord
     * later uses to find the card after a load.
     */
    public void openRecharge(int position) throws RemoteException {
        HceCard card = cardItems.get(position);

        CardItem cardItem = new CardItem();
        cardItem.setCardNo(card.getId());
        cardItem.setIssuerID(card.getIssuerId());
        ApiConfig.hceRechargeCardNo = card.getId();

        Bundle data = new Bundle();
        data.putSerializable("CARDITEM", cardItem);
        launchActivity(ICRechargeActivity.class, data);
    }

    /**
     * The single command byte goes under key "11". Storing the position tells the confirmation
     * dialog which card to load.
     */
    public void queryPendingRecharge(int position) {
        HceCard card = cardItems.get(position);
        byte[] purposeFee = new byte[]{(byte) 0x52};

        Bundle b = new Bundle();
        b.putString("0xF0", card.getType());
        b.putByteArray("11", purposeFee);
        sendHceMessage(OPCODE_12, b);

        pendingRechargeIndex = position;
    }

    /**
     * The command byte goes under key "9". The reply is read in the OPCODE_9 branch.
     */
    public void queryCardBalance(int position) throws RemoteException {
        HceCard card = cardItems.get(position);
        byte[] getBalanceCmd = new byte[]{(byte) 0x5c};
        Bundle b = new Bundle();
        b.putString("0xF0", card.getType());
        b.putByteArray("9", getBalanceCmd);
        sendHceMessage(OPCODE_9, b);
    }

    /**
     * Sent once for each held card while the list is built. Each OPCODE_7 reply then fills in that
     * card's number and issuer id.
     */
    private void queryCardInfo(String issuerID) {
        byte[] getCardInfo = new byte[]{(byte) 0x5d};
        Bundle b = new Bundle();
        b.putString("0xF0", issuerID);
        b.putByteArray("7", getCardInfo);
        sendHceMessage(OPCODE_7, b);
    }

    /**
     * Rebuilds the list from scratch, with one synchronous status query per issuer code. HashMap
     * key order is unspecified, so the row order is too, and saved positions become invalid after
     * a rebuild.
     */
    private void refreshCardList() throws RemoteException {
        cardItems.clear();
        String issuerID;
        for (String name : issuerCodes.keySet()) {
            issuerID = issuerCodes.get(name);
            int state = hceService.queryStatus(issuerID);
            LogUtils.logDebug(String.format("%s---%s", issuerID, Integer.toHexString(state)));
            if (state == 1) { //已拥有一直卡
                HceCard cardInfo = new HceCard();
                cardInfo.setId("01");
                cardInfo.setIssuerId("01283910");
                cardInfo.setType(issuerID);
                // The default flag comes from the return value of hceService.remove for this
                // issuer: a result of 1 marks the card as the default.
                cardInfo.setDefault(hceService.remove(issuerID) == 1);
                cardInfo.setTran(false);
                cardItems.add(cardInfo);
                queryCardInfo(issuerID);
            }
        }
        loadView.hideAll();
        // With no cards held, the status panel offers "马上申请", which reveals the apply panel.
        if (cardItems.size() == 0) {
            showStatus("当前手机无虚拟卡", "马上申请");
        } else {
            infoLayout.setVisibility(View.GONE);
            showLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * An empty label hides the action button, so handleEvent never sees a blank label. The status
     * and card panels are always switched opposite ways.
     */
    private void showStatus(String status, String buttonText) {
        infoText.setText(status);
        if (FormatUtils.isEmptyOrNull(buttonText)) {
            showApplyButton.setText("");
            showApplyButton.setVisibility(View.GONE);
        } else {
            showApplyButton.setText(buttonText);
            showApplyButton.setVisibility(View.VISIBLE);
        }
        infoLayout.setVisibility(View.VISIBLE);
        showLayout.setVisibility(View.GONE);
    }

    /**
     * Every command runs on the worker thread. The worker must exist, so this only works after
     * bindHceService.
     */
    private void sendHceMessage(int msgID, Bundle parameters) {
        Message msg = new Message();
        msg.what = msgID;
        msg.setData(parameters);
        hceWorker.getWorkerHandler().sendMessage(msg);
    }

    private void showError(String text) {
        if (!FormatUtils.isEmptyOrNull(text)) {
            showToast(text);
            LogUtils.logDebug(text);
        }
    }

    /**
     * The code arrives as the hex text built from the int. For example, 4097 becomes "1001" and
     * parses back to 4097, which gives "参数为空". Unknown values fall to the default text.
     */
    private String errorCodeToText(String errorCode) {
        String text = "";
        int code = Integer.parseInt(errorCode, 16);
        switch (code) {
            case 4097:
                text = "参数为空";
                break;
            case 4098:
                text = "用户姓名错误";
                break;
            case 4099:
                text = "APP登录账户ID错误";
                break;
            case 4100:
                text = "用户身份证号码错误";
                break;
            case 4101:
                text = "用户手机号码错误";
                break;
            case 4102:
                text = "卡片唯一标识错误";
                break;
            case 4103:
                text = "网络连接失败";
                break;
            case 4105:
                text = "APP认证失败";
                break;
            case 4106:
                text = "APP没有权限";
                break;
            case 4107:
                text = "卡片不支持";
                break;
            case 4108:
                text = "此手机已经注册";
                break;
            case 4109:
                text = "申请卡片超过最大数";
                break;
            case 4110:
                text = "此卡片已经申请";
                break;
            case 4112:
                text = "数据获取失败";
                break;
            case 4113:
                text = "目标数据空间不足";
                break;
            case 4114:
                text = "指令不支持";
                break;
            case 4115:
                text = "卡片支持但没有申请过（不存在此卡）";
                break;
            case 4116:
                text = "卡片数据异常丢失";
                break;
            case 0xFF00:
                text = "其他错误";
                break;
            default:
                text = "未知错误";
                break;
        }
        return text;
    }

    /**
     * Reports the load to the server for every listed card whose number matches the stored
     * recharge card number. Both the result and any failure are ignored.
     */
    private void submitRechargeRecord() {
        for (HceCard card : cardItems) {
            if (card.getId().equals(ApiConfig.hceRechargeCardNo)) {
                Map<String, String> params = new HashMap<>();
                params.put("token", ApiConfig.sessionUserNo);
                params.put("cardNo", card.getId());
                params.put("issuerID", card.getIssuerId());
                HttpUtil.post(ApiConfig.IGNORE_WRITE_URL, params, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject result) {

                    }

                    @Override
                    public void onFailure(HttpError httpError) {

                    }
                });
            }
        }
    }

    private CepCallBack.Stub hceCallback = new CepCallBack.Stub() {

        Handler innerHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                }
            }
        };

        // Text pushed by the service is shown as a toast, and empty text is ignored.
        @Override
        public void onEvent(String response) throws RemoteException {
            showError(response);
        }
    };

    /**
     * Registration needs the user's verified identity. The server returns it encrypted, and it is
     * decrypted with a key taken from the app signature hash.
     */
    private void checkRealNameAuth() {
        Map<String, String> params = new HashMap<>();
        params.put("userID", ApiConfig.sessionOrgUserNo);
        HttpUtil.postWithLoadView(ApiConfig.QUERY_AUTH_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // A missing AUTHSTATUS, a decryption failure or any other exception in this
                    // block ends in the same "注册失败" error.
                    if (result.getInteger("AUTHSTATUS") == 1) {
                        String data = AppUtils.getSignatureHash(getBaseContext());
                        String IDCard = TripleDesUtil.decrypt(result.getString("IDCARD"), data);
                        String IDName = TripleDesUtil.decrypt(result.getString("IDNAME"), data);
                        String PHONENUM = TripleDesUtil.decrypt(result.getString("PHONENUM"), data);
                        loadingDialog.showLoading("注册中，请稍后...");
                        LogUtils.logDebug("注册中，请稍后...");
                        Bundle b = new Bundle();
                        b.putString("0xF1", ApiConfig.sessionOrgUserNo);
                        b.putString("0xF2", IDName);
                        b.putString("0xF3", IDCard);
                        b.putString("0xF4", PHONENUM);
                        // The account id, name, ID number and phone are sent under keys "0xF1" to
                        // "0xF4". The OPCODE_1 reply decides between enabling the apply button and
                        // offering "重新注册".
                        sendHceMessage(OPCODE_1, b);
                    } else {
                        loadingDialog.showError("用户未实名！");
                    }
                } catch (Exception e) {
                    loadingDialog.showError("注册失败！");
                }

            }

            @Override
            public void onFailure(HttpError httpError) {

            }
        });
    }

    /**
     * Replaces the spinner names with the server list and merges codes and notes by name. The card
     * list is rebuilt only if the service is already connected. Otherwise onServiceConnected
     * builds it.
     */
    private void loadIssuerList() {
        HttpUtil.get(ApiConfig.HCE_ISSUER_IDS_URL, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                String name;
                String code;
                String memo;
                JSONArray data = result.getJSONArray("data");
                issuerNames.clear();

                for (int i = 0; i < data.size(); i++) {
                    JSONObject item = data.getJSONObject(i);
                    name = item.getString("NAME");
                    code = item.getString("CODE");
                    memo = item.getString("MEMO");

                    issuerNames.add(name);
                    issuerCodes.put(name, code);
                    issuerMemos.put(name, memo);
                }
                issuerAdapter.notifyDataSetChanged();
                //刷新虚拟卡列表
                try {
                    if (hceService != null) {
                        refreshCardList();
                    }
                } catch (RemoteException e) {
                    showToast("刷新卡列表失败！");
                }
            }

            @Override
            public void onFailure(HttpError httpError) {

            }
        });
    }

    /**
     * Runs on the main thread and gets both the bind-timeout check and every reply the worker
     * sends back, so every view update happens here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case msgCheckService: //Check bind service timeout
                    if (!hceBound) {
                        showEnableHceDialog();
                    }
                    break;
                default:
                    // Any message other than the timeout check is treated as a command reply.
                    handleHceMessage(msg);
            }
        }
    };

    /**
     * Shows the server-supplied note for the issuer the user picks. The two built-in issuers have
     * no note, so nothing is shown for them.
     */
    public class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String memo = issuerMemos.get(typeSpinner.getSelectedItem());
            if (!FormatUtils.isEmptyOrNull(memo)) {
                    showToast(memo);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }
}
