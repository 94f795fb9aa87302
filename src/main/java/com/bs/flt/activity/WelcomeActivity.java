/*
 * Runs the splash screen. It goes fullscreen, starts the push SDK, shows a start image, checks the
 * app version and then moves to the guide or main screen after a countdown. The start image comes
 * from the cache when a URL was saved there; otherwise it comes from a request keyed by area, and
 * a successful request saves the URL for the next launch. checkVersion picks the route: a newer
 * server version shows an update dialog, a network error shows a dialog that closes the screen,
 * and anything else starts the handler countdown. The countdown field is shared by the initial
 * label and the handler, which lowers it once per second.
 */
package com.bs.flt.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.Bean.WelcomeBaseBean;
import com.bs.flt.R;
import com.bs.flt.api.WelcomeImageApi;
import com.bs.flt.base.BaseActivityFox;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.CacheManager;
import com.bs.flt.service.UpdateService;
import com.google.gson.Gson;
import com.igexin.sdk.PushManager;

import java.util.HashMap;
import java.util.Map;

import org.xutils.image.ImageOptions;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.activity_welcome)
public class WelcomeActivity extends BaseActivityFox {

    /**
     * Pref key read as the guide-finished flag. While it reads false, the guide is shown.
     */
    private static final String SHARE_FINISH_GUIDE_KEY = "SHARE_FINISH_GUIDE";

    @ViewInject(R.id.welcome_img)
    private ImageView welcomeImgView;

    @ViewInject(R.id.welcome_countdown)
    private TextView countdownView;

    @ViewInject(R.id.ad_img)
    private ImageView adImgView;

    /**
     * Area used for the image request, read from the cache or set to the fixed fallback.
     */
    private String area;
    private CacheManager cacheStore;
    private String cachedImgPath;
    /**
     * Message codes carried through the countdown, so the final tick knows which screen to open.
     */
    private final int GUIDE_MESSAGE_WHAT = 1001;
    private final int MAIN_MESSAGE_WHAT = 1002;

    ImageOptions imageOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cache must exist before the saved image path and area are read below.
        cacheStore = CacheManager.get(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        PushManager.getInstance().initialize(this.getApplicationContext());


        initImageOptions();

        countdownView.setVisibility(View.INVISIBLE);
        // Shows the starting value, 3 秒, before any handler tick. The label stays invisible until
        // showStartImage's delay ends.
        countdownView.setText(String.format("%d 秒", countdown));
        countdownView.getBackground().setAlpha(180);

        //判断本地是否已经缓存图片, 如果是, 则显示
        cachedImgPath = cacheStore.getAsString("WELCOME_IMG_PATH");

        Log.i("ACacheImgUrl", "onCreate:" + cachedImgPath);

        // With a cached URL, no welcome-image request is made on this launch. The request runs
        // only when nothing is cached.
        if (cachedImgPath != null && !cachedImgPath.equals("")) {
            showStartImage(cachedImgPath);
        } else {
            loadStartImage();
        }

        checkVersion();
    }

    private void initImageOptions() {
        imageOptions = new ImageOptions.Builder()
                .setFadeIn(true)   //使用渐近显示动画
                .build();
    }

    private void loadStartImage() {
        //判断地区参数是否保存在本地缓存中
        area = cacheStore.getAsString("AREA");
        // Null and empty both fall back to the fixed area code.
        if ((area == null) || (area.equals(""))) {
            //请求返回错误重试时使用
            area = "01283910";
        }

        //获取欢迎漫天图片
        fetchWelcomeInfo(area);
    }

    private void fetchWelcomeInfo(String _area) {

        WelcomeImageApi.fetchWelcomeImg(_area, new org.xutils.common.Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {

                Log.i("GetWelcomeImg", "onSuccess:" + result);

                Gson gson = new Gson();

                // The raw response text is parsed with Gson, and getResult().getStartImg() yields
                // the image URL.
                WelcomeBaseBean baseBean = gson.fromJson(result, WelcomeBaseBean.class);

                String startURL = baseBean.getResult().getStartImg();

                // Shows the fetched image only when nothing was cached, so a cached image is never
                // swapped mid-launch.
                if ((cachedImgPath == null) || (cachedImgPath.equals(""))) {
                    showStartImage(startURL);
                }

                //同时缓存此次请求的图片链接到本地, 下次启动时使用
                if (startURL != null && !startURL.isEmpty()) {
                    cacheStore.put("WELCOME_IMG_PATH", startURL);
                }

            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(org.xutils.common.Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });
    }


    private void showStartImage(final String imgUrl) {
        // The image is bound one second after the call. The countdown label becomes visible at the
        // same moment.
        Integer delayMills = 1000;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //显示开始图片
                countdownView.setVisibility(View.VISIBLE);
                // Loads the URL into adImgView with the fade-in options built in initImageOptions.
                x.image().bind(adImgView, imgUrl, imageOptions);
            }
        }, delayMills);
    }

    /**
     * Seconds left. The handler lowers it on each tick, so it also counts the delayed ticks before
     * navigation.
     */
    private int countdown = 3;

    // 倒计时结束后按消息类型跳转到引导页或主页
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Trace: the first message shows 3 and sets 2, the next shows 2 and sets 1, the next
            // shows 1 and sets 0. The fourth message, about three seconds after the first, opens
            // the target screen.
            if (countdown > 0) {
                countdownView.setText(String.format("%d 秒", countdown));
                countdown--;
                // Re-sends the same what, so the destination chosen in checkVersion is kept on
                // every tick.
                handler.sendEmptyMessageDelayed(msg.what, 1000);
            } else {

                // A what other than the two codes does nothing once the count reaches zero.
                switch (msg.what) {
                    case GUIDE_MESSAGE_WHAT:
                        openNextActivity(GuideActivity.class);
                        finish();
                        break;
                    case MAIN_MESSAGE_WHAT:
                        openNextActivity(MainActivity.class);
                        finish();
                        break;
                }
            }
        }
    };

    /**
     * 检查版本升级
     */
    public void checkVersion() {
        Map<String, String> params = new HashMap<>();

        // The version check sends the session user number as token and "1" as appType.
        params.put("token", ApiConfig.sessionUserNo);

        params.put("appType", "1");

        HttpUtil.post(ApiConfig.APP_VERSION_URL, params, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject resultJson) {
                String appVer = resultJson.getString("appVer");
                String localVer = AppUtils.getVersionName(getApplicationContext());

                LogUtils.logDebug(String.format("appVer---%s,localVer---%s",appVer ,localVer));

                if (AppUtils.isNewerVersion(appVer, localVer)) {
                    // The update path sends no handler message, so the splash screen stays until
                    // the user acts on the dialog.
                    showUpdateDialog(resultJson.getString("context"), resultJson.getString("downloadUrl"));
                } else {
                    // The guide is chosen when updateFirstUserFlag reports a first run for this
                    // class or the guide-finished pref is false. The pref is read only when the
                    // first call returns false, because || short-circuits.
                    boolean guideFlag = AppUtils.updateFirstUserFlag(WelcomeActivity.this, getClass().getName()) ||
                            !AppUtils.getBooleanPref(WelcomeActivity.this, WelcomeActivity.SHARE_FINISH_GUIDE_KEY);
                    if (guideFlag) {
                        // sendEmptyMessage starts the countdown with no initial delay.
                        handler.sendEmptyMessage(GUIDE_MESSAGE_WHAT);
                    } else {
                        handler.sendEmptyMessage(MAIN_MESSAGE_WHAT);
                    }
                }
            }

            @Override
            public void onFailure(HttpError error) {
                // Only the network error code stops the flow: it shows the error dialog and the
                // default welcome background, and no countdown starts.
                if (HttpUtil.NET_ERROR_CODE.equals(error.getCode())) {
                    showNetworkError(error.getMessage());
                    welcomeImgView.setBackgroundResource(R.drawable.welcome);
                } else {
                    onSuccess(new JSONObject());  // 服务端或解析错误：按无新版本继续跳转
                }
            }
        });
    }

    private void showUpdateDialog(String context, final String downloadUrl) {
        // The single 确定 button is position 0, which starts UpdateService with the download URL.
        AlertView alertView = new AlertView("版本升级", context, null, null, new String[]{"确定"}, this, AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        LogUtils.logDebug("update" + position);
                        Intent updateIntent = new Intent(WelcomeActivity.this, UpdateService.class);
                        updateIntent.putExtra("url", downloadUrl);
                        startService(updateIntent);
                        break;
                    default:
                        break;
                }
            }
        });

        alertView.show();
    }

    private void showNetworkError(String message) {
        AlertView alertView = new AlertView("网络错误", message, null, null, new String[]{"确定"}, this, AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object o, int position) {
                switch (position) {
                    case 0:
                        // Confirming the network error finishes the splash screen, ending the
                        // launch.
                        finish();
                        break;
                    default:
                        break;
                }
            }
        });

        alertView.show();
    }

    /**
     * Returns false for a null context or no active network. Otherwise it reports whether the
     * active network is available.
     */
    public static boolean isNetworkAvailable(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }
        }
        return false;
    }

}
