/*
 * Runs a transit-card top-up ("圈存") flow across three parties: a card reached through
 * CardCallbacks, a signing server reached over HTTP, and a local LoadRecord table. Reading the
 * card starts a zero-amount initialize-for-load, whose result shows the card number, issuer and
 * balance. The query button asks the server how much may be loaded. The load button re-selects the
 * application, initializes with that amount, gets a MAC from the server on a background thread,
 * writes the credit command, and then reads the new balance. The loading and writing flags decide
 * which stage each initialize-for-load response belongs to, and background work reaches the UI
 * only through the handler.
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
import com.bs.flt.BsApplication;
import com.bs.flt.R;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.activity.a.CardCallbacks;
import com.bs.flt.activity.a.CardResultListener;
import com.bs.flt.activity.b.FltCard;
import com.bs.flt.activity.b.IsoDepCommands;
import com.bs.flt.activity.b.LoadInit;
import com.bs.flt.activity.b.NfcResponse;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.ReturnJson;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.DbConfigProvider;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.db.LoadRecord;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.RsaSigner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xutils.DbManager;
import org.xutils.ex.DbException;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * 交通卡圈存界面
 */

@ContentView(R.layout.activity_icbel)
public class ICBelActivity extends BaseActivity implements CardResultListener {

    @ViewInject(R.id.load_head)
    private HeadView headView;// 头部标题

    @ViewInject(R.id.load_t_cardno)
    private TextView cardNoText;// 交通卡卡号

    @ViewInject(R.id.load_t_issuerID)
    private TextView issuerText;// 交通卡发卡方

    @ViewInject(R.id.load_t_balance)
    private TextView balanceText;// 交通卡当前余额

    @ViewInject(R.id.load_t_fee)
    private TextView feeText;// 交通卡可圈存金额

    @ViewInject(R.id.load_btn_query)
    private Button queryButton;// 查询圈存按钮

    @ViewInject(R.id.load_btn_load)
    private Button loadButton;// 圈存按钮

    @ViewInject(R.id.load_img_hint)
    private ImageView hintImage;// 提示语图片

    @ViewInject(R.id.load_t_hint)
    private TextView hintText;// 提示语文本

    /**
     * Shows the searching state while findCard runs, and shows the error text when the card init
     * fails.
     */
    @ViewInject(R.id.ic_bel_load)
    private LoadView loadView;

    /**
     * Assigned only in handleNfcIntent; a tag without ISO-DEP support leaves it null and shows the
     * read-failure text.
     */
    private IsoDep isoDep;

    /**
     * Read once from the launching intent and passed to every CardCallbacks call in this class.
     */
    private String deviceType;// 设备类型
    private String deviceNo;// 设备号

    private LoadingDialog loadingDialog;

    /**
     * Parsed from the card-info response; only its card number and issuer are copied into
     * queryInfo.
     */
    private FltCard initInfo;// 初始化数据实体类

    /**
     * Result of the zero-amount initialize-for-load that follows a card read; the query request
     * sends its balance, serial number, random and MAC1, and the load button refuses to start
     * while it is null.
     */
    private LoadInit queryInfo;// 查询初始化数据实体类

    /**
     * Result of the initialize-for-load that uses the approved amount; its MAC1 goes to the load
     * request, and its card number, issuer and amount are later copied into loadRecord.
     */
    private LoadInit loadInfo;// 圈存初始化数据实体类

    /**
     * Built only when a query reply verifies, from queryInfo plus the server's amount;
     * onSelectResult reads the amount from it, so a load depends on a prior successful query.
     */
    private FltCard loadParams;// 圈存初始化参数实体类

    // 圈存轨迹记录
    private LoadRecord loadRecord;

    // 是否正在圈存
    private boolean loading;
    // 是否写卡中
    private boolean writing;

    // 读卡失败提示语
    private final String failMessage = "读卡失败！请移除卡片后，重新贴紧后重试！";

    /**
     * Message codes for handler; they only need to be distinct from each other.
     */
    private final int WHAT_HUD_SHOW = 0;
    private final int WHAT_HUD_DISMISS = 1;
    private final int WHAT_LOAD_FINISH = 2;
    private final int WHAT_ERROR = 3;

    /**
     * Opened in onCreate from the shared DAO config and reused for every LoadRecord read and
     * write.
     */
    private DbManager dbManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the pending-record loop below because finishLoad hands it to
        // postWithLoading.
        loadingDialog = new LoadingDialog(this);

        try {
            dbManager = x.getDb(DbConfigProvider.getDaoConfig());
            // An unfinished record means the card was credited but the server never confirmed it;
            // each one is sent again through finishLoad, which marks it finished only on a
            // verified reply.
            List<LoadRecord> loads = dbManager.selector(LoadRecord.class).where("isFinish", "=", false).findAll();
            // The null check keeps an empty query result from reaching the loop.
            if (loads != null) {
                for (LoadRecord load : loads) {
                    finishLoad(load);
                }
            }
            LogUtils.logDebug("loads:" + loads);
        } catch (DbException e) {
            LogUtils.logDebug("数据库异常:" + e.getMessage());
        }

        deviceType = getIntent().getStringExtra("deviceType");
        deviceNo = getIntent().getStringExtra("deviceNo");

        // Both flags start cleared, so the first initialize-for-load response is handled as a
        // balance query.
        loading = false;
        writing = false;

        // Starts the chain findCard, onInitResult, selectApplet, onCardInfoResult and
        // onInitializeForLoadResult, which fills in the card details.
        findCard();
    }

    @Event(value = {R.id.load_btn_query, R.id.load_btn_load, R.id.common_head_btn_left, R.id.common_reload_fail})
    private void handleEvent(View v) {
        super.hideKeyboard(v);

        switch (v.getId()) {
            case R.id.load_btn_query:// 查询
                // If no card has been read yet, queryInfo is null and requestLoadInit shows the
                // read-failure text instead of sending anything.
                requestLoadInit(queryInfo);
                break;
            case R.id.load_btn_load:// 圈存
                if (queryInfo == null) {
                    postError("无法获取圈存信息！");// 圈存提示语
                    break;
                }
                // The HUD is shown and loading is set before the select, so the next
                // initialize-for-load response goes to the load branch rather than the query
                // branch.
                handler.sendEmptyMessage(WHAT_HUD_SHOW);
                loading = true;
                try {
                    // Only selects the application here; onSelectResult continues the load with
                    // the amount held in loadParams.
                    CardCallbacks.selectApplication(this, "00A4040008A000000632010105", deviceType, this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_reload_fail:
                findCard();
                break;
        }
    }

    /**
     * The outcome of the card search arrives in one of the two onInitResult overloads.
     */
    private void findCard() {
        loadView.showLoading();
        CardCallbacks.initCard(this, 0, deviceType, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Disconnect errors are swallowed so that super.onDestroy always runs.
        try {
            BsApplication.bleManager.disconnect();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only tech-discovered intents are handled; any other intent delivered to the running
        // activity is ignored.
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(intent.getAction())) {
            handleNfcIntent(intent);
        }
    }

    private void handleNfcIntent(Intent intent) {
        Log.d("NFC_TEST", "handleIntent: " + intent.getAction());
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        // IsoDep.get returns null for tags without ISO-DEP support, which is reported as a read
        // failure.
        isoDep = IsoDep.get(tag);
        if (isoDep == null) {
            showError(failMessage);
        } else {
            selectApplet();
        }
    }

    /**
     * Reads card info rather than only selecting; the result continues in onCardInfoResult, and an
     * exception thrown while issuing the command is shown directly.
     */
    private void selectApplet() {
        try {
            CardCallbacks.readCardInfo(this, "00A4040008A000000632010105", deviceType, this);
        } catch (Exception e) {
            showError(e.getMessage());
        }
    }

    /**
     * Sends the state from a zero-amount initialize-for-load to the server to learn how much may
     * be loaded. A verified reply builds loadParams and switches the UI. An amount of 0 disables
     * the query button; any other amount is displayed and the load button replaces the query
     * button.
     */
    private void requestLoadInit(final LoadInit info) {
        if (info == null) {
            showError(failMessage);
        } else {
            Map<String, String> map = new HashMap<>();
            map.put("app_id", "YOUR_APP_ID");
            map.put("access_token", ApiConfig.sessionUserNo);
            map.put("cardNo", info.getCardNo());
            map.put("issuerID", info.getIssuerId());
            map.put("balance", String.valueOf(info.getPreBalance()));
            map.put("serialNum", String.valueOf(info.getSerialNum()));
            map.put("rnd", info.getRnd());
            map.put("mac1", info.getMac1());
            // The signature covers only the entries put before this line, so any new field must be
            // added above it.
            map.put("sign", RsaSigner.signParams(map));
            HttpUtil.postWithLoading(ApiConfig.CREDIT_LOAD_INIT_URL, map, loadingDialog, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject result) {
                    // The reply's own sign field is checked against the reply; a failed check
                    // leaves loadParams unchanged, so the load button stays hidden.
                    boolean verifyState = RsaSigner.verifyJsonSignature(result, result.getString("sign"));

                    if (!verifyState) {
                        showError("圈存初始化签名校验失败，请重新圈存！");// 结果提示语
                    } else {
                        // 可圈存金额（可用余额）
                        int amount = result.getInteger("amount");

                        // Card identity and balance come from the query snapshot; the amount comes
                        // from the server.
                        loadParams = new FltCard();
                        loadParams.setCardNo(info.getCardNo());
                        loadParams.setIssuerId(info.getIssuerId());
                        loadParams.setBalance(info.getPreBalance());
                        loadParams.setAmount(amount);

                        if (amount == 0) {
                            showError("当前无可圈存额度！");// 结果提示语
                            queryButton.setClickable(false);
                            queryButton.setBackgroundResource(R.drawable.bg_btn_disabled);
                        } else {
                            // Amounts are in cents: 1250 displays as 可圈存额度：12.50.
                            feeText.setText(String.format("可圈存额度：%.2f", amount / 100d));// 圈存交易金额
                            feeText.setVisibility(View.VISIBLE);
                            queryButton.setVisibility(View.GONE);
                            loadButton.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onFailure(HttpError error) {
                    // A network failure is only logged; the screen keeps its current state.
                    LogUtils.logDebug(error.getMessage());
                }
            });
        }
    }

    // 在后台线程同步请求圈存
    private void requestLoad(final LoadInit info) {
        // Runs on an xUtils task thread. It blocks on postSync and reaches the UI only through
        // postError and handler messages. The fields mirror requestLoadInit but come from
        // loadInfo, whose MAC1 was produced by the initialize-for-load with the approved amount.
        try {
            Map<String, String> map = new HashMap<>();
            map.put("app_id", "YOUR_APP_ID");
            map.put("access_token", ApiConfig.sessionUserNo);
            map.put("cardNo", info.getCardNo());
            map.put("issuerID", info.getIssuerId());
            map.put("balance", String.valueOf(info.getPreBalance()));
            map.put("serialNum", String.valueOf(info.getSerialNum()));
            map.put("rnd", info.getRnd());
            map.put("mac1", info.getMac1());
            map.put("sign", RsaSigner.signParams(map));
            // On success the result is parsed again as a JSON object; otherwise it is parsed as an
            // HttpError.
            ReturnJson returnJson = HttpUtil.postSync(ApiConfig.CREDIT_LOAD_URL, map);
            LogUtils.logDebug("圈存请求：" + returnJson);
            if (returnJson.isSuccess()) {
                JSONObject jsonObject = JSON.parseObject(String.valueOf(returnJson.getResult()));
                boolean verifyState = RsaSigner.verifyJsonSignature(jsonObject, jsonObject.getString("sign"));
                if (!verifyState) {
                    // Throwing routes the message through the catch below to postError, so an
                    // unverified reply never reaches the card write.
                    throw new Exception("圈存签名校验失败，请重新圈存！");
                }
                String tranDate = jsonObject.getString("tranDate");
                String tranTime = jsonObject.getString("tranTime");
                String mac2 = jsonObject.getString("mac2");
                String mainMessageId = jsonObject.getString("mainMessageId");
                loadRecord = new LoadRecord();// 生成记录对象（写卡前生成，卡片应答时记录已在）
                loadRecord.setMsgId(mainMessageId);
                loadRecord.setTranDate(tranDate);
                loadRecord.setTranTime(tranTime);
                loadRecord.setMac2(mac2);
                // The credit command is a fixed header, then tranDate, tranTime and mac2 exactly
                // as received, then a fixed trailer; the card's answer arrives in onCreditResult.
                CardCallbacks.creditForLoad(this,
                        String.format("805200000B%s%s%s04", tranDate, tranTime, mac2),
                        deviceType, this);
            } else {
                HttpError error = JSON.parseObject(returnJson.getResult().toString(), HttpError.class);
                postError(error.getMessage());
            }
        } catch (Exception e) {
            postError(e.getMessage());
        } finally {
            // Runs on every exit path, so the HUD is dismissed whether the request failed or the
            // credit command was handed to the card.
            handler.sendEmptyMessage(WHAT_HUD_DISMISS);// 圈存隐藏菊花
        }
    }

    /**
     * Reports a credited load as complete, sending the TAC with the record's card, issuer, message
     * id, serial number and fee. Called at startup for unfinished records and after each
     * successful write. Only a verified reply marks the stored row finished and posts a CARD_WRITE
     * navigation event. On a failed check or network failure the row stays unfinished and is
     * retried the next time the screen opens.
     */
    private void finishLoad(final LoadRecord record) {
        Map<String, String> map = new HashMap<>();
        map.put("app_id", "YOUR_APP_ID");
        map.put("access_token", ApiConfig.sessionUserNo);
        map.put("cardNo", record.getCardNo());
        map.put("issuerID", record.getIssuerID());
        map.put("mainMessageId", record.getMsgId());
        map.put("tac", record.getTac());
        map.put("serialNum", String.valueOf(record.getSerialNum()));
        map.put("fee", String.valueOf(record.getFee()));
        map.put("sign", RsaSigner.signParams(map));
        HttpUtil.postWithLoading(ApiConfig.LOAD_FINISH_URL, map, loadingDialog, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject result) {
                boolean verifyState = RsaSigner.verifyJsonSignature(result, result.getString("sign"));
                if (!verifyState) {
                    showError("完成圈存签名校验失败，请重新圈存！");// 结果提示语
                } else {
                    try {
                        // The row is looked up again by msgId instead of updating the passed
                        // object; if no row matches, nothing is marked.
                        LoadRecord load = dbManager.selector(LoadRecord.class).where("msgId", "=", record.getMsgId()).findFirst();
                        if (load != null) {
                            load.setIsFinish(true);
                            dbManager.update(load);
                        }
                    } catch (DbException e) {
                        LogUtils.logDebug("数据库错误！" + e.getMessage());
                    }
                    org.greenrobot.eventbus.EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.CARD_WRITE));
                }
            }

            @Override
            public void onFailure(HttpError error) {

            }
        });
    }

    /**
     * Created with the activity on the main thread, so messages posted from requestLoad's
     * background thread are handled on the UI thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_HUD_SHOW:// 菊花显示
                    LogUtils.logDebug("TAG_HUD_SHOW");
                    loadingDialog.showLoading("正在圈存，请勿移动卡片！");
                    break;
                case WHAT_HUD_DISMISS:// 菊花隐藏
                    LogUtils.logDebug("TAG_HUD_DISMISS");
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    break;
                // Arrives one second after the post-credit balance read. Both flags are cleared so
                // that a later initialize-for-load is treated as a query again.
                case WHAT_LOAD_FINISH:
                    LogUtils.logDebug("TAG_LOAD_FINISH");
                    loading = false;
                    writing = false;
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }
                    // BALANCE and FEE are in cents: 5000 and 2000 display as 当前余额：50.00 and
                    // 成功圈存20.00.
                    int balance = msg.getData().getInt("BALANCE");
                    int fee = msg.getData().getInt("FEE");
                    balanceText.setText(String.format("当前余额：%.2f", balance / 100d));// 圈存后交通卡余额
                    loadButton.setVisibility(View.GONE);
                    feeText.setVisibility(View.GONE);
                    hintText.setText(String.format("成功圈存%.2f", fee / 100d));// 提示语文本
                    hintImage.setImageResource(R.drawable.wallet_nfc_writecard);

                    // The record comes back from the message bundle as a Serializable and is then
                    // reported to the server.
                    LoadRecord loadRecord = (LoadRecord) msg.getData().getSerializable("LOAD");
                    finishLoad(loadRecord);
                    try {
                        // Passes the new balance to the card layer for the current device type;
                        // any exception is only logged.
                        CardCallbacks.notifyCard(deviceType, balance);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case WHAT_ERROR:
                    showError(msg.getData().getString("ERRORMSG"));
                    break;
            }
        }
    };

    // 发送 圈存失败通知到主线程
    private void postError(String errorMsg) {
        // Wraps the text in a WHAT_ERROR message so that callers on background threads never touch
        // views directly.
        Message msg = new Message();
        msg.what = WHAT_ERROR;
        Bundle bundle = new Bundle();
        bundle.putString("ERRORMSG", errorMsg);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

    private void showError(String errorMsg) {
        // Shows the text as a toast and also in hintText, so it stays visible after the toast is
        // gone.
        showToast(errorMsg);
        hintText.setText(errorMsg);// 结果提示语
    }

    @Override
    public void onBackPressed() {
        // Back never calls super; it returns to MainActivity instead of just finishing this
        // screen.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//如果这个目标Activity已经运行，将在它之上的activity销毁掉，让其处于栈顶
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);//与CLEAR_TOP配合使用，复用栈顶已有的实例
        startActivity(intent);
    }

    @Override
    public void onInitResult(String cardUid) {
        LogUtils.logDebug("cardUid : " + cardUid);
        loadView.hideAll();
        selectApplet();
    }

    @Override
    public void onInitResult(int code, String log) {
        LogUtils.logDebug("findCard fail : " + log);
        loadView.showError(log + "，请将卡片放在补登机相应位置");
    }

    @Override
    public void onCardInfoResult(String response) {
        LogUtils.logDebug("readCard : " + response);
        try {
            initInfo = IsoDepCommands.parseCardInfo(new NfcResponse(response).getData());// 存储初始化返回数据（二次解析）

            // 初始化交易
            String cmdInitLoad = String.format("805000020B01%08x%s10", 0, "000000000000");// 金额(8位十六进制)+终端号
            // With amount 0 the %08x field becomes 00000000, giving
            // 805000020B0100000000000000000010.
            LogUtils.logDebug("INIT_LOAD : " + cmdInitLoad);
            CardCallbacks.initializeForLoad(this, cmdInitLoad, deviceType, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCardInfoResult(int code, String log) {
        LogUtils.logDebug("readCard fail : " + log);
    }

    /**
     * Three stages share this callback and are told apart by the flags. Loading false is the query
     * after a card read. Loading without writing is the second init, before the server load
     * request. Both set is the balance re-read after the credit write.
     */
    @Override
    public void onInitializeForLoadResult(String response) {
        LogUtils.logDebug("forLoadCardInit : " + response);

        if (loading) {
            // 写卡
            if (writing) {
                try {
                    // The balance returned by this init is the card balance after the credit, and
                    // it is shown as the new balance.
                    LoadInit writeCard = IsoDepCommands.parseLoadInit(new NfcResponse(response).getData());// 圈存初始化返回数据（二次解析）

                    if (loadRecord != null) {
                        loadRecord.setCardNo(loadInfo.getCardNo());
                        loadRecord.setIssuerID(loadInfo.getIssuerId());
                        loadRecord.setSerialNum(writeCard.getSerialNum());
                        loadRecord.setFee(loadInfo.getAmount());

                        // Stores the record again, now with the serial number read after the
                        // write.
                        dbManager.saveOrUpdate(loadRecord);
                    }

                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("LOAD", loadRecord);
                    bundle.putInt("BALANCE", writeCard.getPreBalance());// 文本显示后的余额
                    bundle.putInt("FEE", loadInfo.getAmount());// 文本显示后的圈存额度
                    msg.setData(bundle);
                    msg.what = WHAT_LOAD_FINISH;// 圈存成功标识符
                    // Posted with a one-second delay; WHAT_LOAD_FINISH then updates the screen and
                    // sends the server confirmation.
                    handler.sendMessageDelayed(msg, 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                    showError(failMessage);
                }

            } else {// 查询后进行圈存
                try {
                    // Card number, issuer, count and amount are overwritten from loadParams, which
                    // ties the server request to the values the query approved.
                    loadInfo = IsoDepCommands.parseLoadInit(new NfcResponse(response).getData());// 圈存初始化返回数据（二次解析）
                    loadInfo.setCardNo(loadParams.getCardNo());
                    loadInfo.setIssuerId(loadParams.getIssuerId());
                    loadInfo.setCount(loadParams.getCount());
                    loadInfo.setAmount(loadParams.getAmount());

                    LogUtils.logDebug("圈存 mac : " + loadInfo.getMac1());

                    // The load request blocks on the network, so it runs as an xUtils background
                    // task instead of on this callback's thread.
                    x.task().run(new Runnable() {
                        @Override
                        public void run() {
                            requestLoad(loadInfo);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // The HUD shown by the load button is dismissed here because requestLoad,
                    // whose finally block would dismiss it, never runs on this path.
                    handler.sendEmptyMessage(WHAT_HUD_DISMISS);
                    showError(failMessage);
                }
            }
        } else {// 查询（不更改余额）
            try {
                // Stores the zero-amount init result that the query button will send, then shows
                // the card number, issuer city and balance, for example 1999 cents as 19.99.
                queryInfo = IsoDepCommands.parseLoadInit(new NfcResponse(response).getData());// 圈存初始化返回数据（二次解析）
                queryInfo.setCardNo(initInfo.getCardNo());// 卡号
                queryInfo.setIssuerId(initInfo.getIssuerId());// 发卡方

                LogUtils.logDebug("mac1 : " + queryInfo.getMac1());

                hintText.setText("点击圈存查询可查询可圈存金额");// 结果提示语
                cardNoText.setText(String.format("卡        号：%s", queryInfo.getCardNo()));
                issuerText.setText(String.format("发  卡  方：%s", BankData.getCityName(queryInfo.getIssuerId())));
                balanceText.setText(String.format("当前余额：%.2f", queryInfo.getPreBalance() / 100d));// 交通卡当前余额
                feeText.setVisibility(View.GONE);
                loadButton.setVisibility(View.GONE);
                queryButton.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onInitializeForLoadResult(int code, String log) {
        LogUtils.logDebug("forLoadCardInit fail : " + log);
    }

    /**
     * The credit write has succeeded. Its response data is stored as the TAC and the record is
     * saved right away. A zero-amount init then re-reads the balance, and that response returns to
     * the third stage of onInitializeForLoadResult.
     */
    @Override
    public void onCreditResult(String response) {
        String tac = new NfcResponse(response).getData();// 写卡返回的数据作为TAC保存

        if (loadRecord != null) {
            loadRecord.setTac(tac);
            loadRecord.setCardNo(loadInfo.getCardNo());
            loadRecord.setIssuerID(loadInfo.getIssuerId());
            loadRecord.setFee(loadInfo.getAmount());
            try {
                dbManager.save(loadRecord);// 卡已写入即保存记录，之后读卡失败时下次进入再完成圈存
            } catch (DbException e) {
                LogUtils.logDebug("数据库异常:" + e.getMessage());
            }
        }

        String cmd = String.format("805000020B01%08x%s10", 0, "000000000000");// 金额(8位十六进制)+终端号
        LogUtils.logDebug("INIT_LOAD : " + cmd);
        // Must be set before the init is sent, so that its response is routed to the post-write
        // branch.
        writing = true;

        CardCallbacks.initializeForLoad(this, cmd, deviceType, this);
    }

    @Override
    public void onCreditResult(int code, String log) {
        LogUtils.logDebug(log);
    }

    /**
     * Once the application is selected for a load, initializes with the approved amount from
     * loadParams; 2000 cents becomes 000007d0 in the command.
     */
    @Override
    public void onSelectResult(String response) {
        String cmdInitLoad = String.format("805000020B01%08x%s10", loadParams.getAmount(), "000000000000");// 圈存金额(8位十六进制)+终端号
        LogUtils.logDebug("INIT_LOAD 222 : " + cmdInitLoad);
        CardCallbacks.initializeForLoad(this, cmdInitLoad, deviceType, this);
    }

    @Override
    public void onSelectResult(int code, String log) {

    }
}
