/*
 * Reads a transit card over NFC, asks the server how much can be loaded onto it, writes that load
 * to the card and then confirms it to the server. A tag intent leads to readCard, which fills
 * loadCardData and shows the card. The query button then sends that data through requestLoadInit,
 * which builds loadOrder and shows the load button. The load button runs executeLoad on a worker
 * thread, which writes to the card, saves a LoadRecord and hands the result to handler. handler
 * then calls finishLoad to report the TAC and mark the record finished. onCreate retries every
 * stored record not yet marked finished, so the order is read, query, load, finish.
 */
package com.bs.flt.activity.ic;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.R;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.LoadInit;
import com.bs.flt.activity.b.NfcHelper;
import com.bs.flt.activity.b.NfcResponse;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.ReturnJson;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.DbConfigProvider;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.db.LoadRecord;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.RsaSigner;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * Views are injected from the layout by xUtils, and handler is the only route by which the
 * worker-thread load reaches them.
 */
@ContentView(R.layout.activity_ic_load)
public class ICLoadActivity extends BaseActivity {

    @ViewInject(R.id.load_head)
    private HeadView headView;
    @ViewInject(R.id.load_t_cardno)
    private TextView cardNoText;
    @ViewInject(R.id.load_t_issuerID)
    private TextView issuerText;
    @ViewInject(R.id.load_t_balance)
    private TextView balanceText;
    @ViewInject(R.id.load_t_fee)
    private TextView feeText;
    @ViewInject(R.id.load_btn_query)
    private Button queryButton;
    @ViewInject(R.id.load_btn_load)
    private Button loadButton;
    @ViewInject(R.id.load_img_hint)
    private ImageView hintImage;
    @ViewInject(R.id.load_t_hint)
    private TextView hintText;

    /**
     * Replaced on every discovered tag, so connectTag and closeTag, and therefore a load, always
     * act on the card from the most recent NFC intent.
     */
    private IsoDep isoDep;
    private LoadingDialog hud;
    private DbManager db;
    /**
     * Filled by readCard after a successful read. It stays null until then, and
     * requestLoadInit refuses to run without it.
     */
    private LoadInit loadCardData;
    /**
     * Set only by a verified load-init reply, from loadCardData plus the server's amount. It is
     * read by executeLoad on the worker thread when the load button is pressed.
     */
    private FltCard loadOrder;
    private final String readErrorMsg = "读卡失败！请移除卡片后，重新贴紧后重试！";

    private NfcHelper nfcHelper = new NfcHelper();

    /**
     * Message codes for handler; executeLoad runs off the UI thread and sends these so that dialog
     * and view changes run on the thread the handler belongs to.
     */
    private final int MSG_SHOW_HUD = 0;
    private final int MSG_HIDE_HUD = 1;
    private final int MSG_LOAD_FINISH = 2;
    private final int MSG_ERROR = 3;
    /**
     * Created without a Looper, so it binds to the thread that builds the activity, which is the
     * UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_SHOW_HUD:
                    LogUtils.logDebug("TAG_HUD_SHOW");
                    hud.showLoading("正在圈存，请勿移动卡片！");
                    break;
                case MSG_HIDE_HUD:
                    LogUtils.logDebug("TAG_HUD_DISMISS");
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    break;
                case MSG_LOAD_FINISH:
                    LogUtils.logDebug("TAG_LOAD_FINISH");
                    if (hud.isShowing()) {
                        hud.dismiss();
                    }
                    // Both values are in cents, e.g. a BALANCE of 12345 is shown as 123.45.
                    int balance = msg.getData().getInt("BALANCE");
                    int amount = msg.getData().getInt("FEE");
                    balanceText.setText(String.format("当前余额：%.2f", balance / 100.00));
                    loadButton.setVisibility(View.GONE);
                    feeText.setVisibility(View.GONE);
                    hintText.setText(String.format("成功圈存%.2f", amount / 100.00));
                    hintImage.setImageResource(R.drawable.wallet_nfc_writecard);
                    // The record was already saved by executeLoad; finishLoad reports it and marks
                    // the stored row finished.
                    LoadRecord loadRecord = (LoadRecord) msg.getData().getSerializable("LOAD");
                    finishLoad(loadRecord);
                    break;
                case MSG_ERROR:
                    showError(msg.getData().getString("ERRORMSG"));
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hud = new LoadingDialog(this);
        try {
            db = x.getDb(DbConfigProvider.getDaoConfig());
            // Loads written to a card but never confirmed are found by isFinish and resent on each
            // start, each through its own finishLoad post. findAll can return null when nothing
            // matches, hence the check.
            List<LoadRecord> loads = db.selector(LoadRecord.class).where("isFinish", "=", false).findAll();
            if (loads != null) {
                for (LoadRecord load : loads) {
                    finishLoad(load);
                }
            }
            LogUtils.logDebug("loads:" + loads);
        } catch (DbException e) {
            LogUtils.logDebug("数据库异常:" + e.getMessage());
        }
        // When NFC is unavailable, the screen shows the helper's message, and the lifecycle hooks
        // and handleNfcIntent do nothing.
        nfcHelper.initAdapter(this);
        if (!nfcHelper.isEnabled()) {
            showError(nfcHelper.getMessage());
            hintImage.setImageResource(R.drawable.wallet_nfc_readcard_not_support_nfc);
        }
    }

    @Event({R.id.load_btn_query, R.id.load_btn_load, R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.load_btn_query:
                // Uses whatever the last successful readCard stored; requestLoadInit shows the
                // read error while this is still null.
                requestLoadInit(loadCardData);
                break;
            case R.id.load_btn_load:
                // The card exchange and the synchronous HTTP post block, so they run on the xUtils
                // task pool rather than the UI thread.
                x.task().run(new Runnable() {
                    @Override
                    public void run() {
                        executeLoad(ICLoadActivity.this.loadOrder);
                    }
                });
                break;
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (nfcHelper.isEnabled()) {
            // While this activity is in front, tag discoveries arrive here through onNewIntent
            // instead of starting another activity.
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
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            handleNfcIntent(intent);
        }
    }

    private void handleNfcIntent(Intent intent) {
        Log.d("NFC_TEST", "handleIntent: " + intent.getAction());
        if (!nfcHelper.isEnabled()) {
            return;
        }
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // IsoDep.get returns null for tags without ISO-DEP support, which are rejected with the
        // read error.
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            showError(readErrorMsg);
        } else {
            //读卡
            readCard();
        }
    }

    /**
     * Runs on the UI thread. It sends the opening command and reads the identity record, then
     * calls chargeAmount with 0 so that parseLoadInit yields the pre-load balance, serial number,
     * rnd and mac1 that requestLoadInit sends. The identity reply is kept in uidResponse because
     * response is reused. On any failure the message is shown, the tag is closed and loadCardData
     * is left as it was.
     */
    private void readCard() {
        try {
            connectTag();
            NfcResponse response = IsoDepCommands.transceiveFormattedAlt(isoDep, IsoDepCommands.EMPTY_RESPONSE);
            if (!response.isSuccess()) {
                throw new Exception(response.getMsg());
            }
            response = IsoDepCommands.readEmpty(isoDep);
            if (!response.isSuccess()) {
                throw new Exception(response.getMsg());
            }
            NfcResponse uidResponse = response;
            //计算余额
            response = IsoDepCommands.chargeAmount(isoDep, 0);
            if (!response.isSuccess()) {
                throw new Exception(response.getMsg());
            }
            LogUtils.logDebug("initLoadInfo : " + response.getData());
            closeTag();
            //圈存数据
            FltCard card = IsoDepCommands.parseCardInfo(uidResponse.getData());
            loadCardData = IsoDepCommands.parseLoadInit(response.getData());
            loadCardData.setCardNo(card.getCardNo());
            loadCardData.setIssuerId(card.getIssuerId());
            hintText.setText("点击圈存查询可查询可圈存金额");
            cardNoText.setText(String.format("卡        号：%s", loadCardData.getCardNo()));
            issuerText.setText(String.format("发  卡  方：%s", BankData.getCityName(loadCardData.getIssuerId())));
            // The pre-load balance is in cents, e.g. 2050 shows as 20.50.
            balanceText.setText(String.format("当前余额：%.2f", loadCardData.getPreBalance() / 100.00));
            feeText.setVisibility(View.GONE);
            loadButton.setVisibility(View.GONE);
            queryButton.setVisibility(View.VISIBLE);
            // A card read after one with nothing to load can be queried again.
            if (!queryButton.isClickable()) {
                queryButton.setClickable(true);
                queryButton.setBackgroundResource(R.drawable.bg_btn_normal);
            }
        } catch (Exception e) {
            showError(e.getMessage());
            closeTag();
        }
    }


    private void requestLoadInit(LoadInit data) {
        if (data == null) {
            showError(readErrorMsg);
            return;
        }
        // The sign entry is computed from the map as filled so far, so it has to be added after
        // every other parameter.
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);
        params.put("cardNo", data.getCardNo());
        params.put("issuerID", data.getIssuerId());
        params.put("balance", String.valueOf(data.getPreBalance()));
        params.put("serialNum", String.valueOf(data.getSerialNum()));
        params.put("rnd", data.getRnd());
        params.put("mac1", data.getMac1());
        params.put("sign", RsaSigner.signParams(params));
        HttpUtil.postWithLoading(ApiConfig.CREDIT_LOAD_INIT_URL, params, hud, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                // A reply whose signature does not verify is dropped and loadOrder keeps its
                // previous value.
                if (!RsaSigner.verifyJsonSignature(jsonObject, jsonObject.getString("sign"))) {
                    showError("圈存初始化签名校验失败，请重新圈存！");
                    return;
                }
                int amount = jsonObject.getInteger("amount");
                loadOrder = new FltCard();
                loadOrder.setCardNo(data.getCardNo());
                loadOrder.setIssuerId(data.getIssuerId());
                loadOrder.setBalance(data.getPreBalance());
                loadOrder.setAmount(amount);
                // With nothing to load, the query button is disabled instead of offering a load of
                // 0, until the next card is read.
                if (amount == 0) {
                    showError("当前无可圈存额度！");
                    queryButton.setClickable(false);
                    queryButton.setBackgroundResource(R.drawable.bg_btn_disabled);
                } else {
                    feeText.setText(String.format("可圈存额度：%.2f", amount / 100.00));
                    feeText.setVisibility(View.VISIBLE);
                    queryButton.setVisibility(View.GONE);
                    loadButton.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    /**
     * Runs on the worker thread. chargeAmount with the real amount gives a fresh init (balance,
     * serial, rnd, mac1), which is posted to the load endpoint. The verified reply's tranDate,
     * tranTime and mac2 are written with sendCommand, whose data is the TAC. A re-read with 0 then
     * gets the new balance, and the record is saved before the UI is told.
     */
    private void executeLoad(FltCard loadOrder) {
        if (loadOrder == null) {
            sendErrorMessage("无法获取圈存信息！");
            return;
        }
        // The dialog is shown through handler because this thread cannot touch views; the finally
        // block always sends the matching hide.
        handler.sendEmptyMessage(MSG_SHOW_HUD);
        try {
            connectTag();
            NfcResponse nfcResponse = IsoDepCommands.transceiveFormattedAlt(isoDep, IsoDepCommands.EMPTY_RESPONSE);
            if (!nfcResponse.isSuccess()) {
                throw new Exception(nfcResponse.getMsg());
            }
            nfcResponse = IsoDepCommands.chargeAmount(isoDep, loadOrder.getAmount());
            if (!nfcResponse.isSuccess()) {
                throw new Exception(nfcResponse.getMsg());
            }
            LogUtils.logDebug("圈存准备：" + nfcResponse.toString());
            LoadInit data = IsoDepCommands.parseLoadInit(nfcResponse.getData());
            data.setCardNo(loadOrder.getCardNo());
            data.setIssuerId(loadOrder.getIssuerId());
            data.setCount(loadOrder.getCount());
            data.setAmount(loadOrder.getAmount());
            Map<String, String> params = new HashMap<>();
            params.put("app_id", "YOUR_APP_ID");
            params.put("access_token", ApiConfig.sessionUserNo);
            params.put("cardNo", data.getCardNo());
            params.put("issuerID", data.getIssuerId());
            params.put("balance", String.valueOf(data.getPreBalance()));
            params.put("serialNum", String.valueOf(data.getSerialNum()));
            params.put("rnd", data.getRnd());
            params.put("mac1", data.getMac1());
            params.put("sign", RsaSigner.signParams(params));
            // Blocks this worker thread until the server answers.
            ReturnJson loadFullJson = HttpUtil.postSync(ApiConfig.CREDIT_LOAD_URL, params);
            LogUtils.logDebug("圈存请求：" + loadFullJson);

            if (loadFullJson.isSuccess()) {
                JSONObject loadJo = JSON.parseObject(String.valueOf(loadFullJson.getResult()));
                if (!RsaSigner.verifyJsonSignature(loadJo, loadJo.getString("sign"))) {
                    throw new Exception("圈存签名校验失败，请重新圈存！");
                }
                String tranDate = loadJo.getString("tranDate");
                String tranTime = loadJo.getString("tranTime");
                String mac2 = loadJo.getString("mac2");
                //写卡
                String msgId = loadJo.getString("mainMessageId");
                nfcResponse = IsoDepCommands.sendCommand(isoDep, tranDate, tranTime, mac2);
                if (!nfcResponse.isSuccess()) {
                    throw new Exception(nfcResponse.getMsg());
                }
                String tac = nfcResponse.getData();
                //计算余额
                nfcResponse = IsoDepCommands.chargeAmount(isoDep, 0);
                // The load is on the card: if the card is gone before this re-read, its balance and
                // serial number follow from this load's init, and the record is kept all the same.
                LoadInit loadInit = nfcResponse.isSuccess() ? IsoDepCommands.parseLoadInit(nfcResponse.getData()) : null;
                // If the re-read fails, the serial number is derived from the init: e.g. an init
                // serial of 41 is stored as 42.
                final LoadRecord loadRecord = new LoadRecord(msgId, loadOrder.getCardNo(),
                        loadOrder.getIssuerId(),
                        tranDate,
                        tranTime,
                        mac2,
                        loadInit != null ? loadInit.getSerialNum() : data.getSerialNum() + 1,
                        loadOrder.getAmount(),
                        tac
                );
                // Stored before finishLoad is called; finishLoad later finds this row by msgId to
                // mark it finished.
                db.save(loadRecord);
                Message msg = new Message();
                Bundle b = new Bundle();
                b.putSerializable("LOAD", loadRecord);
                // The fallback balance is the init's balance plus this amount, e.g. 1000 + 500
                // gives 1500 cents.
                b.putInt("BALANCE", loadInit != null ? loadInit.getPreBalance() : data.getPreBalance() + loadOrder.getAmount());
                b.putInt("FEE", loadOrder.getAmount());
                msg.setData(b);
                msg.what = MSG_LOAD_FINISH;
                // Delayed by a second, so the hide message sent from finally is handled first; the
                // finish case also dismisses the dialog if it is still showing.
                handler.sendMessageDelayed(msg, 1000);
            } else {
                // A failed reply carries its error as JSON, which is parsed as HttpError for the
                // message.
                sendErrorMessage(JSON.parseObject(loadFullJson.getResult().toString(), HttpError.class).getMessage());
            }
            // The tag is closed on both the success and the exception path, but not in finally.
            closeTag();
        } catch (Exception e) {
            sendErrorMessage(e.getMessage());
            closeTag();
        } finally {
            handler.sendEmptyMessage(MSG_HIDE_HUD);
        }

    }

    /**
     * Posts the record's card, issuer, message id, TAC, serial number and fee, signed last as in
     * requestLoadInit. On a verified reply, the stored row with the same msgId is re-read, set
     * finished and updated, and a CARD_WRITE navigation event is posted. If no row matches,
     * nothing is updated but the event is still posted.
     */
    private void finishLoad(LoadRecord loadRecord) {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", "YOUR_APP_ID");
        params.put("access_token", ApiConfig.sessionUserNo);
        params.put("cardNo", loadRecord.getCardNo());
        params.put("issuerID", loadRecord.getIssuerID());
        params.put("mainMessageId", loadRecord.getMsgId());
        params.put("tac", loadRecord.getTac());
        params.put("serialNum", String.valueOf(loadRecord.getSerialNum()));
        params.put("fee", String.valueOf(loadRecord.getFee()));
        params.put("sign", RsaSigner.signParams(params));
        HttpUtil.postWithLoading(ApiConfig.LOAD_FINISH_URL, params, hud, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                if (!RsaSigner.verifyJsonSignature(jsonObject, jsonObject.getString("sign"))) {
                    showError("完成圈存签名校验失败，请重新圈存！");
                } else {
                    try {
                        final LoadRecord stored = db.selector(LoadRecord.class).where("msgId", "=", loadRecord.getMsgId()).findFirst();
                        if (stored != null) {
                            stored.setIsFinish(true);
                            db.update(stored);
                        }
                    } catch (DbException e) {
                        LogUtils.logDebug("数据库错误！" + e.getMessage());
                    }
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.CARD_WRITE));
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }


    /**
     * Sends the text through handler as MSG_ERROR, so that code off the UI thread can report an
     * error.
     */
    private void sendErrorMessage(String msgStr) {
        Message msg = new Message();
        msg.what = MSG_ERROR;
        Bundle b = new Bundle();
        b.putString("ERRORMSG", msgStr);
        msg.setData(b);
        handler.sendMessage(msg);
    }

    /**
     * Updates hintText directly, unlike sendErrorMessage, which goes through handler.
     */
    private void showError(String msgStr) {
        showMessage(msgStr);
        hintText.setText(msgStr);
    }

    /**
     * Closes only a connected tag; an IOException while closing is shown as the read error.
     */
    private void closeTag() {
        try {
            if (isoDep != null && isoDep.isConnected()) {
                isoDep.close();
            }
        } catch (IOException ex) {
            showError(readErrorMsg);
        }
    }

    /**
     * An IOException is turned into an Exception carrying the read-error text, so the caller's
     * catch shows that message.
     */
    private void connectTag() throws Exception {
        try {
            if (isoDep != null) {
                isoDep.connect();
            }
        } catch (IOException ex) {
            throw new Exception(readErrorMsg);
        }
    }

    /**
     * Returns to the existing MainActivity, clearing activities above it and reusing it if it is
     * on top, instead of only finishing this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
