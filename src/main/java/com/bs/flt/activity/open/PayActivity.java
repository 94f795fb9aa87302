/*
 * Hosts an H5 payment page in a WebView and carries out the payments its script requests through
 * the JsBridge object, which reports back through the AppPayListener methods. Alipay runs on a
 * worker thread and returns its result to the main-thread handler. WeChat results arrive as
 * NavEvent posts on the EventBus. UnionPay results come back through onActivityResult and are then
 * confirmed by a server query. Each success is reported to the page by loading a javascript: URL
 * that calls alipayCallBack, wxpayCallBack or unionpayCallBack. ApiConfig.payPlatformNo links a
 * started payment to its later callback, and page file inputs are answered through the inherited
 * take-photo hooks.
 */
package com.bs.flt.activity.open;

import android.annotation.SuppressLint;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.PayTask;
import com.bs.flt.base.view.AlertView.Style;
import com.bs.flt.R;
import com.bs.flt.adapter.MoreListAdapter;
import com.bs.flt.bill.MenuItem;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.base.PhotoActivity;
import com.bs.flt.base.callback.ActionCallback;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.PhotoPickConfig;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadingDialog;
import com.bs.flt.base.view.ProgressWebView;
import com.bs.flt.listener.PayDownloadListener;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.Base64Util;
import com.bs.flt.view.SelectListPopup;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.unionpay.UPPayAssistEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_open_pay)
@SuppressLint("SetJavaScriptEnabled")
public class PayActivity extends PhotoActivity implements AppPayListener,ActionCallback {

    @ViewInject(R.id.open_pay_head)
    private HeadView headView;

    @ViewInject(R.id.open_pay_wb)
    private ProgressWebView webView;

    @ViewInject(R.id.open_pay_hint)
    private RelativeLayout hintLayout;

    @ViewInject(R.id.pb_web_base)
    private ProgressBar progressBar;

    /*微信支付*/
    private IWXAPI wxApi;
    /*等待对话框*/
    private LoadingDialog tipDialog;
    /*弹窗*/
    private SelectListPopup menuPopup;
    /*弹窗适配器*/
    private MoreListAdapter menuAdapter;
    /*图片选择配置*/
    private PhotoPickConfig photoPicker;
    /*H5文件*/
    private ValueCallback<Uri> filePathCallback;
    /**
     * filePathCallback is set by the older openFileChooser overloads and filePathsCallback by
     * onShowFileChooser; deliverFileUris answers whichever of the two is set.
     */
    private ValueCallback<Uri[]> filePathsCallback;
    /*支付回调参数*/
    private static final int MSG_PAY_RESULT = 1;
    /**
     * Created without an explicit Looper, so it binds to the thread that constructs the activity,
     * which is the main thread; this lets the Alipay worker thread hand its result back for UI
     * work.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_PAY_RESULT:
                    // Only MSG_PAY_RESULT is handled, and its obj must be the Map returned by
                    // PayTask.payV2.
                    PayActivity.this.showAlipayResult(msg);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This registration pairs with the unregister in onDestroy; while it is registered,
        // wxpayCallBack receives NavEvent posts on the main thread.
        EventBus.getDefault().register(this);
        //设置实体对象
        tipDialog = new LoadingDialog(this);
        //注册微信
        wxApi = WXAPIFactory.createWXAPI(this,ApiConfig.WECHAT_APP_ID);
        // The API is created and registered with the value ApiConfig.WECHAT_APP_ID holds at this
        // moment; payByWechat later reassigns that static field from the order data.
        wxApi.registerApp(ApiConfig.WECHAT_APP_ID);
        /*注入JS扩展*/
        JsBridge jsBridge = new JsBridge(this);
        jsBridge.setAppPayListener(this);
        // The page script reaches the bridge through the global name JsBridge, and the bridge
        // forwards payment requests to this activity via setAppPayListener. It is added before
        // loadUrl so the first page can already use it.
        webView.addJavascriptInterface(jsBridge,"JsBridge");
        /*设置回调*/
        webView.setWebLoadListener(this);
        /*下载监听*/
        webView.setDownloadListener(new PayDownloadListener(this));
        //设置WebView属性，能够执行Javascript脚本
        initWebView();
        //获取并设置标题
        String title = getIntent().getStringExtra("TITLE");
        // When the TITLE extra is missing or empty, neither the title nor the more icon is set.
        if (!FormatUtils.isEmptyOrNull(title)) {
            headView.setHeadTitle(title);
            headView.setRightButtonWithIcon("",R.drawable.icon_more);
        }
        /*背景透明度*/
        hintLayout.getBackground().setAlpha(225);
        /*设置窗口列表*/
        List<MenuItem> items = new ArrayList<>();
        items.add(new MenuItem("刷新",R.drawable.icon_refresh));
        items.add(new MenuItem("在浏览器打开",R.drawable.icon_open_web));
        items.add(new MenuItem("复制链接",R.drawable.icon_copy));
        /*设置选择列表*/
        menuAdapter = new MoreListAdapter(this,items);
        menuPopup = new SelectListPopup(this,menuAdapter);
        menuPopup.setSize(160,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positions follow the order in which items were added above: 0 refreshes, 1 opens the
        // page in an external browser, 2 copies the URL. Reordering the list means changing this
        // switch as well.
        menuPopup.setCallback(new SelectListPopup.SelectCallback() {
            @Override
            public void onItemSelected(int pos) {
                switch (pos) {
                    case 0: //刷新
                        webView.reload();
                        break;
                    case 1: //浏览器打开
                        // Uses the URL currently shown, which after navigation can differ from the
                        // URL extra that was first loaded.
                        Uri openUri = Uri.parse(webView.getUrl());
                        Intent openIntent = new Intent(Intent.ACTION_VIEW,openUri);
                        startActivity(openIntent);
                        break;
                    case 2: //复制链接
                        ClipboardManager cmb = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
                        cmb.setText(webView.getUrl().trim());
                        showToast("已复制到剪贴板");
                        break;
                }
            }

            @Override
            public void onPopupDismissed() {}
        });
        //加载页面地址
        webView.loadUrl(getIntent().getStringExtra("URL"));
        // The URL extra is loaded only after the bridge, the clients and the cookie are set up, so
        // the first request already carries the BSTOKEN cookie.
        Log.i("PayActivity","onCreate:" + getIntent().getStringExtra("URL"));
        //图片选择器初始化
        photoPicker = new PhotoPickConfig("flt");
    }

    /**
     * 初始化WebView
     */
    @SuppressWarnings("deprecation")
	private void initWebView() {
        // Wide viewport together with overview mode lays out the page at the screen width.
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true); //指定WebView属性，能够执行Javascript脚本
        //设置Web视图
        webView.setWebViewClient(new PayWebViewClient());
        webView.setWebChromeClient(new PayChromeClient());
        //Cookie管理
        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        // All existing cookies are cleared first, so the WebView starts with only the BSTOKEN
        // cookie, which holds ApiConfig.sessionUserNo for ApiConfig.OPEN_BASE_URL.
        cookieManager.removeAllCookie();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(ApiConfig.OPEN_BASE_URL,String.format("BSTOKEN=%s",ApiConfig.sessionUserNo));
        cookieManager.setCookie(ApiConfig.OPEN_BASE_URL,String.format("BSTOKEN=%s",ApiConfig.sessionUserNo));
        // Flushes the cookie store through the legacy CookieSyncManager, which needs the
        // createInstance call made above.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onBackPressed() {
        //隐藏浮动层
        if (hintLayout.getVisibility() != View.GONE) {
            hintLayout.setVisibility(View.GONE);
        }
        //判断是否允许页面返回
        if (webView.canGoBack()) {
            webView.goBack(); //goBack()表示返回webView的上一页面
        } else {
            webView.stopLoading();
            setResult(RESULT_CANCELED);
            finish(); //结束页面
        }
    }

    /**
     * xUtils binds these view IDs to this method. The keyboard is hidden before any action is
     * taken.
     */
    @Event({R.id.open_pay_hint,R.id.common_head_btn_close,R.id.common_head_btn_right,R.id.common_head_btn_left})
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                /*判断是否允许页面返回*/
                onBackPressed();
                break;
            case R.id.common_head_btn_close:
                //关闭页面
                webView.stopLoading();
                setResult(RESULT_CANCELED);
                finish();
                break;
            case R.id.common_head_btn_right:
                //打开功能窗口
                if (menuPopup.isShowing()) {
                    menuPopup.dismiss();
                } else {
                    // The popup opens anchored below the header's right button, and a second tap
                    // dismisses it.
                    menuPopup.showAsDropDown(headView.getRightBtn());
                }
                break;
            case R.id.open_pay_hint:
                //切换浮动层
                if (hintLayout.getVisibility() == View.GONE) {
                    hintLayout.setVisibility(View.VISIBLE);
                } else {
                    hintLayout.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * 处理回传的链接
     * @param str 链接地址
     */
    @Override
    public void onSubmit(String str) {
        /*拨号*/
        if (str.startsWith("tel:")) {
            // Drops the four-character "tel:" prefix, so "tel:123" gives "123". Strings that do
            // not start with "tel:" are ignored.
            final String tel = str.substring(4);
            new AlertView("温馨提示",String.format("你是否拨打电话[%s]?",tel),
                    null,null,new String[]{"确定","取消"},this,
                    Style.Alert, new AlertItemListener() {
                @Override
                public void onItemClick(Object o,int pos) {
                    // Only position 0 dials. ACTION_DIAL opens the dialer with the number filled
                    // in and does not place the call.
                    switch (pos) {
                        case 0: //拨号
                            Uri uri = Uri.parse("tel:" + tel);
                            Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                            startActivity(intent);
                            break;
                    }
                }
            }).show();
        }
    }

    @Override
    public void onPageFinished() {}

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent intent) {
        // Any request code is accepted here; handleBankResult acts only when the extras carry a
        // pay_result value.
        if (resultCode == RESULT_OK && intent != null) {
            //银联支付回调
            handleBankResult(intent);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * 显示提示层
     */
    public void showHintLayer() {
        hintLayout.setVisibility(View.VISIBLE);
    }

    /****************************JS扩展支付***********************************/
    /**
     * [支付宝APP支付]
     * @param payUrl Base64编码的订单信息
     */
    @Override
    public void payByAlipay(String payUrl) {
        // Checks by package name that the Alipay client is installed before decoding anything;
        // without it the user gets a toast and no payment starts.
        if (!AppUtils.isPackageInstalled(PayActivity.this,"com.eg.android.AlipayGphone")) {
            showToast("请安装支付宝客户端！");
            return;
        }
        // payUrl is Base64 text, and the decoded bytes become the order string using the platform
        // default charset.
        final String payInfo = new String(Base64Util.decode(payUrl));
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // payV2 blocks until the payment finishes, which is why it runs on its own thread
                // instead of the UI thread.
                PayTask alipay = new PayTask(PayActivity.this);
                Map<String,String> result = alipay.payV2(payInfo,true);
                Message msg = new Message();
                msg.what = MSG_PAY_RESULT;
                msg.obj = result;
                // Hands the result map to the main-thread handler, which passes it to
                // showAlipayResult.
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * [微信APP支付]
     * @param payUrl 支付参数JSON串(appid、partnerid、prepayid、noncestr、package、timestamp、sign)
     */
    @Override
    public void payByWechat(String payUrl) {
        //判断微信是否安装
        if (!wxApi.isWXAppInstalled()) {
            showToast("请安装微信客户端！");
            return;
        }
        //判断微信是否支持API
        if (!wxApi.isWXAppSupportAPI()) {
            showToast("您的微信客户端暂不支持！");
            return;
        }
        LogUtils.logDebug("wxpay:"+payUrl);
        //转换对象
        JSONObject appInfo = JSON.parseObject(payUrl);
        //记录交易流水
        ApiConfig.payPlatformNo = appInfo.getString("platformNo");
        //设置微信APP ID
        ApiConfig.WECHAT_APP_ID = appInfo.getString("appid");
        //实体对象
        PayReq req = new PayReq();
        req.appId = appInfo.getString("appid");
        req.partnerId = appInfo.getString("partnerid");
        req.prepayId = appInfo.getString("prepayid");
        req.nonceStr = appInfo.getString("noncestr");
        req.timeStamp = appInfo.getString("timestamp");
        req.packageValue = appInfo.getString("package");
        req.sign = appInfo.getString("sign");
        //微信支付
        wxApi.sendReq(req);
    }

    /**
     * [银联APP支付]
     * @param tn 包含交易流水号(TN)的JSON串
     */
    @Override
    public void payByUnionpay(String tn) {
        LogUtils.logDebug("unionpay:"+tn);
        // Expects JSON with platformNo and TN keys. The TN is passed to the UnionPay client, and
        // its answer comes back through onActivityResult.
        JSONObject bankInfo = JSON.parseObject(tn);
        //流水编号
        ApiConfig.payPlatformNo = bankInfo.getString("platformNo");
        UPPayAssistEx.startPay(this,null,null,bankInfo.getString("TN"),"00");
    }

    /**
     * 显示支付宝支付结果
     * @param msg 返回消息对象
     */
    private void showAlipayResult(Message msg) {
        @SuppressWarnings("unchecked")
        PayResult payResult = new PayResult(((Map<String,String>) msg.obj));
        // PayResult splits the map into the synchronous result string and the status code.
        String result = payResult.getResult(); //同步返回需要验证的信息
        String resultStatus = payResult.getResultStatus();
        //判断resultStatus为“9000”则代表支付成功
        if (TextUtils.equals(resultStatus,"9000")) {
            showToast("[支付宝]支付成功!");
            // The raw result is Base64-encoded before being placed inside the single-quoted
            // JavaScript argument, so quotes in it cannot break the call. The page's
            // alipayCallBack receives the encoded text.
            webView.loadUrl(String.format("javascript:alipayCallBack('%s');",Base64Util.encode(result.getBytes())));
        } else {
            // Every status other than 9000, including a cancel, shows this failure message.
            tipDialog.showMessage("[支付宝]支付失败！");
        }
    }

    /**
     * 处理银联返回结果
     * @param intent 返回对象
     */
    private void handleBankResult(Intent intent) {
        // Only the three known pay_result values lead to an action; any other value, or a missing
        // one, is ignored.
        if (intent.getExtras() != null) {
            String str = intent.getExtras().getString("pay_result");
            if ("success".equalsIgnoreCase(str)) {
                // A success reported by the client is not taken alone; the server is asked about
                // ApiConfig.payPlatformNo.
                queryUnionpayResult();
            } else if ("fail".equalsIgnoreCase(str)) {
                tipDialog.showMessage("[银联支付]支付失败！");
            } else if ("cancel".equalsIgnoreCase(str)) {
                tipDialog.showMessage("[银联支付]取消支付！");
            }
        }
    }

    /**
     * 微信支付回调
     * @param nav 回调消息
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wxpayCallBack(NavEvent nav) {
        // NavEvent types other than these two are ignored.
        switch (nav.getType()) {
            case WXPAY_SUCCESS: //支付成功
                showToast("[微信支付]成功！");
                // Passes the platform number that payByWechat stored when the payment started.
                webView.loadUrl(String.format("javascript:wxpayCallBack('%s');",ApiConfig.payPlatformNo));
                break;
            case WXPAY_FAIL: //支付错误
                tipDialog.showMessage("[微信支付]失败！");
                break;
        }
    }

    /**
     * 查询银联结果
     */
    private void queryUnionpayResult() {
        //封装请求参数
        Map<String,String> params = new HashMap<>();
        params.put("token",ApiConfig.sessionUserNo);
        params.put("platformNo",ApiConfig.payPlatformNo);
        // postWithLoading is given tipDialog, the same dialog used for failure messages.
        HttpUtil.postWithLoading(ApiConfig.PAY_FINISH_URL,params,tipDialog,new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject resp) {
                // tranState "T" means success and "F" means failure. Any other value is treated as
                // still pending and shows a dialog that lets the user query again.
                if ("T".equals(resp.getString("tranState"))) { //支付成功
                    showToast("[银联支付]成功！");
                    webView.loadUrl(String.format("javascript:unionpayCallBack('%s');",ApiConfig.payPlatformNo));
                } else if ("F".equals(resp.getString("tranState"))) { //支付失败
                    tipDialog.showMessage("[银联支付]支付失败！");
                } else { //支付等待
                    showQueryDialog("等待银联支付结果！");
                }
            }

            @Override
            public void onFailure(HttpError err) {
                return;
            }
        });
    }

    /**
     * 查询弹框
     * @param message 提示语
     */
    private void showQueryDialog(String message) {
        // The single button is position 0 and runs queryUnionpayResult again, so the user can keep
        // polling until the state is final.
        new AlertView("支付结果",message,
                null,null,new String[]{"查询"},this,
                Style.Alert,new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int pos) {
                switch (pos) {
                    case 0: //查询
                        queryUnionpayResult();
                        break;
                }
            }
        }).show();
    }

    /**
     * 拨打电话
     * @param str 电话URL
     */
    private void dialTel(final String str) {
        // Used by shouldOverrideUrlLoading for tel: links and follows the same prompt-then-dial
        // steps as onSubmit.
        final String tel = str.substring(4);
        new AlertView("温馨提示",String.format("你是否拨打电话[%s]?",tel),
                null,null,new String[]{"确定","取消"},this,
                Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o,int pos) {
                switch (pos) {
                    case 0: //拨号
                        Uri uri = Uri.parse("tel:" + tel);
                        Intent intent = new Intent(Intent.ACTION_DIAL,uri);
                        startActivity(intent);
                        break;
                }
            }
        }).show();
    }

    /**
     * [图片上传处理]弹窗
     */
    private void showPickerDialog() {
        // Cancel arrives as position -1. Answering the pending chooser with null gives the page's
        // file input its reply, so it can be used again.
        new AlertView("上传图片",null,
                "取消",null,new String[]{"拍照","从相册中选择"},this,
                Style.ActionSheet,new AlertItemListener() {
            @Override
            public void onItemClick(Object o,int pos) {
                switch (pos) {
                    case -1: //取消
                        deliverFileUris(null);
                        break;
                    case 0: //拍照
                        photoPicker.capture(getTakePhoto());
                        break;
                    case 1: //从相册中选择
                        photoPicker.pick(getTakePhoto());
                        break;
                }
            }
        }).show();
    }

    /**
     * 封装文件地址
     * @param uris 文件路径集合
     */
    private void deliverFileUris(Uri[] uris) {
        // The single-Uri callback receives only the first URI, while the array callback receives
        // them all; null is passed on cancel or failure.
        if (filePathCallback != null) {
            if (uris != null) {
                filePathCallback.onReceiveValue(uris[0]);
            } else {
                filePathCallback.onReceiveValue(null);
            }
        }
        if (filePathsCallback != null) {
            if (uris != null) {
                filePathsCallback.onReceiveValue(uris);
            } else {
                filePathsCallback.onReceiveValue(null);
            }
        }
    }

    /**
     * [图片上传处理]取消
     */
    @Override
    public void takeCancel() {
        // Cancel and failure both answer the pending chooser with null.
        super.takeCancel();
        LogUtils.logDebug("Pay takeCancel");
        deliverFileUris(null);
    }

    @Override
    public void takeFail(TResult result, String msg) {
        super.takeFail(result, msg);
        LogUtils.logDebug("Pay takeFail");
        deliverFileUris(null);
    }

    @Override
    public void takeSuccess(TResult result) {
        super.takeSuccess(result);
        LogUtils.logDebug("Pay takeSuccess");
        //获取上传文件
        List<TImage> images = result.getImages();
        List<Uri> uris = new ArrayList<>();
        // Each picked image's original path is turned into a Uri by AppUtils.getImageUri, so two
        // picked images give a two-element array.
        for (TImage img:images) {
            LogUtils.logDebug("图片路径:" + img.getOriginalPath());
            uris.add(AppUtils.getImageUri(this,img.getOriginalPath()));
        }
        //转换文件地址格式
        Uri[] resValue = new Uri[uris.size()];
        uris.toArray(resValue);
        //判断文件控件
        deliverFileUris(resValue);
    }

    /****************************************H5加载监听**********************************************/
    /**
     * WebView加载处理
     */
    public class PayWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (url.startsWith("tel:")) { //拨号
                    dialTel(url);
                } else if (url.startsWith("weixin://") //微信
                        || url.startsWith("alipays://")  //支付宝
                        || url.startsWith("mailto:")) { //邮件
                    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(intent);
                } else { //其他
                    return super.shouldOverrideUrlLoading(view, url);
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The progress bar is hidden once any page finishes loading.
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * WebView渲染处理
     */
    public class PayChromeClient extends WebChromeClient {

        /**
         * Returning true promises the WebView that the callback will be answered later, which
         * deliverFileUris does once the picker ends.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            System.out.println("onShowFileChooser");
            filePathsCallback = filePathCallback;
            showPickerDialog();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progressBar.setProgress(newProgress);
            super.onProgressChanged(view, newProgress);
        }

        /**
         * These overloads are not overrides; older WebView versions call them by name for file
         * inputs, and each stores the single-Uri callback.
         */
        public void openFileChooser(ValueCallback<Uri> filePathCallback) {
            PayActivity.this.filePathCallback = filePathCallback;
            showPickerDialog();
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            filePathCallback = uploadMsg;
            showPickerDialog();
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            filePathCallback = uploadMsg;
            showPickerDialog();
        }
    }
}
