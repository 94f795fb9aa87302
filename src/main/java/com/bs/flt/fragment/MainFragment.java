/*
 * Drives the home screen by wiring an app grid, a news list and an ad banner to adapters over
 * in-memory lists, then filling those lists from network calls and refreshing the adapters. A
 * single location fix, with a default city shown first, sets the city and area code, and these
 * drive the weather, news and app requests. Picking a city by hand reruns the same chain through
 * onActivityResult. Login is judged by two stored preferences; autoLogin exchanges them for a
 * session token and posts the outcome on the event bus, whose LOGIN, AUTOLOGIN and MYAPP events
 * this fragment also consumes. Static ApiConfig fields such as the current city, coordinates and
 * session values are written here and read by later requests.
 */
package com.bs.flt.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.bs.flt.Bean.WelcomeBaseBean;
import com.bs.flt.R;
import com.bs.flt.activity.AppsActivity;
import com.bs.flt.activity.LoginActivity;
import com.bs.flt.activity.NewsActivity;
import com.bs.flt.activity.SelectCityActivity;
import com.bs.flt.activity.TestActivity;
import com.bs.flt.activity.WebActivity;
import com.bs.flt.activity.ic.ICBagActivity;
import com.bs.flt.activity.ic.ICBillActivity;
import com.bs.flt.activity.ic.ICRechargeActivity;
import com.bs.flt.activity.ic.ICWriteActivity;
import com.bs.flt.activity.open.OpenApiHelper;
import com.bs.flt.adapter.AppGridAdapter2;
import com.bs.flt.adapter.BannerImageHolder;
import com.bs.flt.adapter.MainNewsAdapter;
import com.bs.flt.api.WelcomeImageApi;
import com.bs.flt.bill.AdInfo;
import com.bs.flt.bill.AppInfo;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.bill.NewsItem;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.view.HeadView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.BaseFragment;
import com.bs.flt.map.location.LocationUtils;
import com.bs.flt.payment.ApiConfig;
import com.bs.flt.payment.AppUtils;
import com.bs.flt.payment.BankData;
import com.bs.flt.payment.CacheManager;
import com.bs.flt.view.FixGridView;
import com.bs.flt.view.FixListView;
import com.bs.flt.view.WeatherView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

/**
 * description 首页
 */
@ContentView(R.layout.fragment_main)
public class MainFragment extends BaseFragment implements AdapterView.OnItemClickListener, OnItemClickListener {

    /**
     * Milliseconds between automatic banner page turns, passed to startTurning.
     */
    private static final int BANNER_INTERVAL_MS = 5000;    //广告轮播间隔
    /**
     * Column count of the app grid; loadMyApps pads the app list to a multiple of this value so
     * the last row is full.
     */
    private final int gridColumns = 4;    //网格列数
    /**
     * Request code that identifies the city picker result in onActivityResult.
     */
    private final int REQUEST_SELECT_CITY = 20;

    @ViewInject(R.id.main_head)
    private HeadView headView;
    @ViewInject(R.id.main_load)
    private LoadView loadView;
    @ViewInject(R.id.main_app)
    private FixGridView appGrid;
    @ViewInject(R.id.main_ad)
    private ConvenientBanner adBanner;
    @ViewInject(R.id.main_t_weather)
    private WeatherView weatherView;
    @ViewInject(R.id.main_news_src)
    private TextView newsSource;
    @ViewInject(R.id.main_news_listview)
    private FixListView newsList;
    /**
     * Panel whose click opens a test screen; it is hidden as soon as the view is created.
     */
    @ViewInject(R.id.fffff)
    private LinearLayout testPanel;

    /**
     * Both adapters are built over the same list objects as apps and news, so the loaders mutate
     * those lists in place and then call notifyDataSetChanged instead of creating new adapters.
     */
    private AppGridAdapter2 appAdapter;
    private MainNewsAdapter newsAdapter;

    /**
     * Preference key template: each distinct newAppIds string gets its own flag, so the all-apps
     * badge comes back whenever the server reports a different set of new app ids.
     */
    private final String NEW_APPS_TAG_FORMAT = "NEW_APPS_TAG_%s";
    /**
     * Backing list of the app grid; after loadMyApps it holds at most seven server apps, then the
     * all-apps item, then blank padding items.
     */
    private List<AppInfo> apps = new ArrayList<>();
    private List<NewsItem> news = new ArrayList<>();
    /**
     * Backing list of the banner; index 0 is always a blank AdInfo placeholder and server ads
     * start at index 1.
     */
    private List<AdInfo> banners = new ArrayList<>();
    /**
     * Raw newAppIDs string from the last app load, reused inside the preference key when the badge
     * is cleared.
     */
    private String newAppIds;
    /**
     * Current city name; it starts as a default in initLocation and is replaced by a location fix
     * or the city picker, and loadWeather strips the city suffix character from it in place.
     */
    private String city;
    /**
     * Area code derived from city by updateAreaCode; it is sent with the news request and the
     * welcome image request.
     */
    private String areaCode;
    /**
     * Client for the single location fix; the listener stops and destroys it after the first
     * non-null result.
     */
    public AMapLocationClient locationClient;
    /**
     * Handles the location result: a successful fix with a non-empty city updates the area code,
     * stores the coordinates and reloads weather and news, while any other outcome is reported in
     * the header or in a toast.
     */
    private AMapLocationListener locationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation amapLocation) {
            if (amapLocation != null) {
                if (amapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                    //解析定位结果
                    city = amapLocation.getCity();
                    // This runs before the emptiness check; with an empty city none of the
                    // contains tests in updateAreaCode match, so areaCode keeps its previous value
                    // and is stored again.
                    updateAreaCode();

                    if (!FormatUtils.isEmptyOrNull(city)) {
                        LogUtils.logDebug(String.format("城市:%s,经度:%f,纬度:%f", amapLocation.getCity(), amapLocation.getLatitude(), amapLocation.getLongitude()));
                        // Latitude goes to index 0 and longitude to index 1 of the shared
                        // coordinates array.
                        ApiConfig.COORDINATES[0] = amapLocation.getLatitude();
                        ApiConfig.COORDINATES[1] = amapLocation.getLongitude();
                        loadWeather();
                        loadNews();
                    } else {
                        headView.setLeftButtonWithIcon("定位失败",R.drawable.icon_local);
                    }
                } else {
                    LogUtils.logDebug(String.format("location Error, ErrCode:%d, errInfo:%s", amapLocation.getErrorCode(), amapLocation.getErrorInfo()));
                    showToast(String.format("定位失败！%s", LocationUtils.getErrorMessage(amapLocation.getErrorCode())));
                }
                // The client is stopped and released after any non-null result, success or
                // failure, matching the single-fix option set in initLocation.
                locationClient.stopLocation();
                locationClient.onDestroy();
            }
        }
    };
    /**
     * Synthetic item placed after the server apps, recreated on each app load; it carries the
     * new-apps badge and opens the full app list.
     */
    private AppInfo allAppsItem;
    /**
     * Key-value cache that persists the area code and the welcome image path.
     */
    private CacheManager preferences;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        testPanel.setVisibility(View.GONE);

        // preferences is assigned before initLocation because a location result calls
        // updateAreaCode, which writes to it.
        preferences = CacheManager.get(getActivity());
        headView.setRightButtonWithIcon("", R.drawable.icon_logo_white);

        appAdapter = new AppGridAdapter2(getActivity(), apps);
        appGrid.setAdapter(appAdapter);
        appGrid.setNumColumns(gridColumns);
        appGrid.setOnItemClickListener(this);

        newsAdapter = new MainNewsAdapter(getActivity(), news);
        newsList.setDividerHeight(0);
        newsList.setAdapter(newsAdapter);
        newsList.setOnItemClickListener(this);

        // Order matters: initLocation sets a default city and requests its weather at once while
        // the real fix arrives later through the listener; autoLogin then either starts the
        // session request or loads apps and opens login.
        initLocation();
        autoLogin();
        loadBanners();


        // The location result arrives through a callback, so areaCode is null here unless a code
        // was already assigned, and the welcome image request then uses this default.
        if (areaCode == null || areaCode.equals("")) {
            areaCode = "01283910";
        }

        loadWelcomeImage(areaCode);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and unregistered in onDestroy, so login() receives NavEvents for
        // the whole fragment lifetime.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    /**
     * Click handler for the header, feature buttons, weather view, news header and reload view.
     * Every click first needs a stored user number and login token; without both it opens login
     * and ignores which view was tapped.
     */
    @Event({R.id.main_btn_recharge, R.id.main_btn_load, R.id.main_btn_bill, R.id.main_btn_bag, R.id.main_t_weather, R.id.fffff, R.id.common_head_btn_left, R.id.common_reload_fail, R.id.main_news})
    private void handle(View view) {
        super.hideKeyboard(view);
        String userNo = AppUtils.getStringPref(getActivity(), ApiConfig.USER_NO_KEY);
        String loginToken = AppUtils.getStringPref(getActivity(), ApiConfig.LOGIN_TOKEN_KEY);
        if (FormatUtils.isEmptyOrNull(userNo) || FormatUtils.isEmptyOrNull(loginToken)) {
            openActivity(LoginActivity.class);
            return;
        }

        switch (view.getId()) {
            // Retries the session exchange.
            case R.id.common_reload_fail://重新加载
                autoLogin();
                break;
            case R.id.main_btn_recharge://充值
                openActivityWithAnim(ICRechargeActivity.class);
                break;
            case R.id.main_btn_load:
                openActivityWithAnim(ICWriteActivity.class);
                break;
            case R.id.main_btn_bill:
                openActivityWithAnim(ICBillActivity.class);
                break;
            case R.id.main_btn_bag:
                openActivityWithAnim(ICBagActivity.class);
                break;
            // Tapping the weather view refreshes it for the current city, if one is known.
            case R.id.main_t_weather:
                if (!FormatUtils.isEmptyOrNull(city)) {
                    loadWeather();
                }

                break;
            case R.id.fffff:
                Toast.makeText(getActivity(), "我是来测试的", Toast.LENGTH_LONG).show();
                startActivity(new Intent(getActivity(), TestActivity.class));
                break;
            // The header's left button shows the city and opens the picker, whose result comes
            // back through onActivityResult.
            case R.id.common_head_btn_left:
                openActivityForResult(SelectCityActivity.class, REQUEST_SELECT_CITY);
                break;
            case R.id.main_news:
                openActivityWithAnim(NewsActivity.class);
                break;
            default:
                break;

        }
    }


    /**
     * Only an OK result for the city picker is handled: the returned city replaces the current
     * one, then area code, news, weather and apps are reloaded. loadWeather runs before loadMyApps
     * so ApiConfig.currentCity already holds the new name when the app request reads it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_SELECT_CITY:
                        city = data.getStringExtra("city");
                        Log.i("onActivityResult", "onActivityResult:" + city);
                        updateAreaCode();
                        loadNews();
                        loadWeather();
                        loadMyApps();
                        break;
                }
        }
    }

    /**
     * Shows weather for a default city at once, then starts a single high-accuracy fix whose
     * result lands in locationListener.
     */
    private void initLocation() {
        city = "福州";
        loadWeather();
        //高德定位
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);//高精度定位模式
        option.setOnceLocation(true);//单次定位
        option.setOnceLocationLatest(true);//单次定位时返回最新的定位结果
        option.setMockEnable(false);//不允许模拟位置

        locationClient = new AMapLocationClient(getActivity().getApplicationContext());
        locationClient.setLocationListener(locationListener);
        locationClient.setLocationOption(option);
        locationClient.startLocation();
    }

    /**
     * 根据城市获取areaCode
     */
    private void updateAreaCode() {
        // Matches by substring, so a name with or without the city suffix maps to the same code;
        // checks run in a fixed order and the first match wins. A city matching none of the names
        // leaves areaCode unchanged.
        if (city.contains("漳州")) {
            areaCode = "01523990";
        } else if (city.contains("莆田")) {
            areaCode = "01533940";
        } else if (city.contains("南平")) {
            areaCode = "01544010";
        } else if (city.contains("龙岩")) {
            areaCode = "01554050";
        } else if (city.contains("宁德")) {
            areaCode = "01564030";
        } else if (city.contains("泉州")) {
            areaCode = "01333970";
        } else if (city.contains("厦门")) {
            areaCode = "01343930";
        } else if (city.contains("福州")) {
            areaCode = "01283910";
        } else if (city.contains("平潭")) {
            areaCode = "01573918";
        } else if (city.contains("三明")) {
            areaCode = "01513950";
        }
        // Written to preferences on every call, including when no branch matched.
        preferences.put("AREA", areaCode);
    }

    //自动登录
    private void autoLogin() {
        // Only with both stored credentials does it post them with device and app details. Success
        // stores the returned token in ApiConfig.sessionUserNo and posts LOGIN, which this
        // fragment's own subscriber turns into loadMyApps; failure posts LOGOUT, which login()
        // here does not handle.
        String userNo = AppUtils.getStringPref(getActivity(), ApiConfig.USER_NO_KEY);
        String loginToken = AppUtils.getStringPref(getActivity(), ApiConfig.LOGIN_TOKEN_KEY);

        if (!FormatUtils.isEmptyOrNull(userNo) && !FormatUtils.isEmptyOrNull(loginToken)) {
            // The stored user number is kept in ApiConfig before the request returns.
            ApiConfig.sessionOrgUserNo = userNo;
            Map<String, String> params = new HashMap<>();
            params.put("userNo", userNo);
            params.put("loginToken", loginToken);
            params.put("deviceModel", AppUtils.getDeviceModel());
            params.put("deviceVer", Build.VERSION.RELEASE);
            params.put("deviceType", "1");
            params.put("appVer", AppUtils.getVersionName(getActivity()));
            // Push client id as held in ApiConfig at the moment of the call.
            params.put("cid", ApiConfig.pushClientId);

            HttpUtil.post(ApiConfig.AUTO_LOGIN_URL, params, new ResponseCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    ApiConfig.sessionUserNo = jsonObject.getString("token");
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGIN));
                }

                @Override
                public void onFailure(HttpError error) {
                    EventBus.getDefault().post(new NavEvent(NavEvent.NavAction.LOGOUT));
                }
            });

        } else {
            // Without credentials, apps still load with whatever session token ApiConfig holds,
            // and the login screen is opened.
            loadMyApps();
            openActivity(LoginActivity.class);
        }
    }

    /**
     * 加载Banner
     */
    private void loadBanners() {
        // The banner is first shown with only the placeholder so it renders and starts turning
        // before the network answer; its pages are replaced later if ads arrive.
        banners.clear();
        banners.add(new AdInfo());
        adBanner.setPages(new CBViewHolderCreator() {
            @Override
            public Object createHolder() {
                return new BannerImageHolder();
            }
        }, banners);
        adBanner.notifyDataSetChanged();
        adBanner.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused});
        adBanner.setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.ALIGN_PARENT_RIGHT);
        adBanner.startTurning(BANNER_INTERVAL_MS);
        adBanner.setOnItemClickListener(this);

        //加载网络图片
        HttpUtil.get(String.format("%s?date=%s", ApiConfig.QUERY_ADS_URL, FormatUtils.formatToday("yyyyMMdd")), new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                JSONArray array = jsonObject.getJSONArray("data");
                // An empty data array keeps the placeholder-only banner; otherwise the list is
                // rebuilt as the placeholder followed by each parsed ad, so three ads give four
                // pages.
                if (array.size() != 0) {
                    banners.clear();
                    banners.add(new AdInfo());
                    for (int i = 0; i < array.size(); i++) {
                        // Each array element is reparsed from its JSON string into an AdInfo.
                        banners.add(JSON.parseObject(array.getString(i), AdInfo.class));
                    }

                    adBanner.setPages(new CBViewHolderCreator() {
                        @Override
                        public Object createHolder() {
                            return new BannerImageHolder();
                        }
                    }, banners);
                    adBanner.notifyDataSetChanged();
                }
            }

            @Override
            public void onFailure(HttpError httpError) {
            }
        });
    }


    /**
     * 加载天气
     */
    private void loadWeather() {
        // Strips the city suffix character in place so the shared currentCity, the header label
        // and the city-key lookup all use the bare name.
        city = city.replace("市", "");
        ApiConfig.currentCity = city;
        headView.setLeftButtonWithIcon(city, R.drawable.icon_local);

        // Weather is fetched by a city key looked up from the name, not by coordinates.
        String cityKey = AppUtils.getCityKey(city);
        String url = String.format("http://wthrcdn.etouch.cn/weather_mini?citykey=%s", cityKey);
        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String s) {
                JSONObject result = JSON.parseObject(s);
                // Only status 1000 counts as success; any other value shows a toast.
                if (result.getInteger("status") == 1000) {
                    JSONObject weather = result.getJSONObject("data");

                    String wendu = weather.getString("wendu");
                    JSONArray weatherArray = weather.getJSONArray("forecast");
                    // Walks the first two forecast entries, yet only index 0, today, reaches the
                    // view; entry 1 is read and discarded.
                    for (int i = 0; i < 2; i++) {
                        JSONObject data = weatherArray.getJSONObject(i);
                        String windDir = data.getString("fengxiang");
                        String windPower = data.getString("fengli");
                        String highTemper = data.getString("high");
                        String type = data.getString("type");
                        String lowTemper = data.getString("low");
                        String date = data.getString("date");

                        switch (i) {
                            case 0:    //今天
                                weatherView.setWeather(date, lowTemper, highTemper, type, windPower);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    showToast("获取天气失败！");
                }
            }

            @Override
            public void onError(Throwable throwable, boolean isOnCallback) {
                // Network or parse errors are only logged, and the view keeps its previous
                // contents.
                LogUtils.logDebug("weather--onError:" + throwable.getMessage());
            }

            @Override
            public void onCancelled(Callback.CancelledException e) {
            }

            @Override
            public void onFinished() {

            }
        });
    }

    //订阅方法，执行在主线程
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void login(NavEvent event) {
        // LOGIN and MYAPP both reload apps and AUTOLOGIN repeats the session exchange; other event
        // types, such as LOGOUT, are ignored here.
        switch (event.getType()) {
            case LOGIN:
                loadMyApps();
                break;
            case AUTOLOGIN:
                autoLogin();
                break;
            case MYAPP:
                loadMyApps();
                break;
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The grid and the news list share this listener, so the source view's id selects the
        // action.
        switch (adapterView.getId()) {
            case R.id.main_app:
                openApp(position);
                break;
            case R.id.main_news_listview:
                openNews(position);
                break;
        }
    }

    private void openNews(int position) {
        // Position indexes the news list directly, which lines up because the adapter is backed by
        // the same list.
        NewsItem item = news.get(position);

        Bundle bundle = new Bundle();
        String title = item.getTitle();

        // The detail page is a web page addressed by the item id as a query parameter.
        String url = String.format("%s?news_id=%s", ApiConfig.NEW_PAGE_URL, item.getId());

        // Titles longer than ten characters are cut to ten plus an ellipsis, so a 14-character
        // title becomes its first 10 characters followed by three dots.
        bundle.putString("title", title.length() > 10 ? title.substring(0, 10) + "..." : title);
        bundle.putString("url", url);

        openNextActivityWithAnim(WebActivity.class, bundle);
    }

    private void openApp(int position) {
        // Checks both stored credentials again, since a grid tap does not pass through handle().
        String userNo = AppUtils.getStringPref(getActivity(), ApiConfig.USER_NO_KEY);
        String loginToken = AppUtils.getStringPref(getActivity(), ApiConfig.LOGIN_TOKEN_KEY);
        if (FormatUtils.isEmptyOrNull(userNo) || FormatUtils.isEmptyOrNull(loginToken)) {
            openActivity(LoginActivity.class);
        } else {
            AppInfo app = apps.get(position);
            if (app != null) {
                // The action is chosen by the icon resource: the all-apps icon, the phone icon, or
                // any other app.
                switch (app.getIcon()) {
                    case R.drawable.icon_app_all: {
                        // Opening the full list clears the badge and stores the flag for this
                        // exact newAppIds string, so the badge stays cleared until the server
                        // reports a different set.
                        if (allAppsItem.isNew()) {
                            allAppsItem.setIsNew(false);
                            AppUtils.putBooleanPref(getActivity(), String.format(NEW_APPS_TAG_FORMAT, newAppIds), true);

                            appAdapter.notifyDataSetChanged();
                        }

                        openActivityWithAnim(AppsActivity.class);
                    }
                    break;
                    case R.drawable.icon_app_phone: {
                        AppUtils.callPhone(getActivity());
                    }
                    break;
                    default:
                        // Apps with a mobile URL open through the open API helper; apps without
                        // one but with a name show an under-construction toast, and items with
                        // neither do nothing.
                        if (!FormatUtils.isEmptyOrNull(app.getMbUrl())) {
                            OpenApiHelper.openAppRecharge(getActivity(), app);
                        } else {
                            if (!FormatUtils.isEmptyOrNull(app.getAppName())) {
                                showToast(String.format("[%s]业务建设中...", app.getAppName()));
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * 加载我的应用
     */
    private void loadMyApps() {
        // Sends the session token and a city code looked up from ApiConfig.currentCity, so the
        // current city must be set before calling; progress is shown through loadView.
        Map<String, String> params = new HashMap<>();
        params.put("token", ApiConfig.sessionUserNo);
        params.put("cityID", BankData.getCityCode(ApiConfig.currentCity));

        HttpUtil.postWithLoadView(ApiConfig.MY_APPS_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                String data = jsonObject.getString("data");

                List<AppInfo> serverApps = JSONObject.parseArray(data, AppInfo.class);
                LogUtils.logDebug("getMyApps:" + serverApps);
                // The list is cleared in place before refilling so the adapter keeps its
                // reference.
                apps.clear();

                if (serverApps.size() != 0) {
                    for (AppInfo appInfo : serverApps) {
                        // Icons are assigned locally from the app name, since openApp dispatches
                        // on the icon.
                        appInfo.setIcon(AppUtils.getAppIconRes(appInfo.getAppName()));
                        // Keeps at most seven server apps; with the all-apps item appended that is
                        // eight, two full rows of four.
                        if (apps.size() < 7) {
                            apps.add(appInfo);
                        }
                    }
                }

                newAppIds = jsonObject.getString("newAppIDs");
                allAppsItem = new AppInfo("全部", R.drawable.icon_app_all);
                // The badge shows only when the server reports new ids and no flag has been stored
                // for that exact string.
                if (!FormatUtils.isEmptyOrNull(newAppIds) && !AppUtils.getBooleanPref(getActivity(), String.format(NEW_APPS_TAG_FORMAT, newAppIds))) {
                    allAppsItem.setIsNew(true);
                }

                apps.add(allAppsItem);

                // 用空项补齐最后一行
                int emptyCount = (gridColumns - apps.size() % gridColumns) % gridColumns;
                for (int i = 0; i < emptyCount; i++) {
                    apps.add(new AppInfo());
                }

                appAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpError httpError) {

            }
        });
    }

    /**
     * 加载新闻
     */
    private void loadNews() {
        newsSource.setText("新闻栏目");

        // Requests the first page of type 2 news for the current areaCode with the session token.
        Map map = new HashMap();
        map.put("token", ApiConfig.sessionUserNo);
        map.put("page", String.valueOf(1));
        map.put("type", String.valueOf(2));
        map.put("area", areaCode);
        Log.i("getNews", "getNews area:" + areaCode);

        HttpUtil.post(ApiConfig.NEWS_LIST_URL, map, new ResponseCallback() {
                    @Override
                    public void onSuccess(JSONObject jsonObject) {
                        Log.i("getNews", "success:" + jsonObject.toString());
                        JSONArray arr = jsonObject.getJSONArray("data");
                        // A missing or empty data array keeps the previous list on screen;
                        // otherwise at most the first five items replace it.
                        if (arr != null && arr.size() > 0) {
                            List<NewsItem> items = JSONObject.parseArray(jsonObject.getString("data"), NewsItem.class);
                            NewsItem item = null;
                            news.clear();
                            // With more than five items only the first five are copied, so twelve
                            // results show five.
                            if (items.size() > 5) {
                                for (int i = 0; i < 5; i++) {
                                    item = items.get(i);
                                    news.add(item);
                                }
                            } else {
                                for (int i = 0; i < items.size(); i++) {
                                    item = items.get(i);
                                    news.add(item);
                                }
                            }
                            newsAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFailure(HttpError httpError) {
                    }
                }
        );
    }

    /**
     * Fetches the welcome image for an area and, when the result carries a non-empty start image
     * path, caches it under WELCOME_IMG_PATH; errors and cancellation are ignored.
     */
    private void loadWelcomeImage(String area) {
        WelcomeImageApi.fetchWelcomeImg(area, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Log.i("GetWelcomeImg", "onSuccess:" + result);
                // This response is parsed with Gson into WelcomeBaseBean, while the other
                // responses here use fastjson.
                String startImg = new com.google.gson.Gson().fromJson(result, WelcomeBaseBean.class).getResult().getStartImg();
                if (startImg != null && !startImg.isEmpty()) {
                    preferences.put("WELCOME_IMG_PATH", startImg);
                }


            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {

            }

            @Override
            public void onCancelled(Callback.CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }
        });

    }

    /**
     * Banner click: positions index the banners list, so position 0 is the placeholder. Only
     * entries with an open URL act, opening the URL-decoded address as a pay page titled with the
     * ad title.
     */
    @Override
    public void onItemClick(int position) {
        AdInfo adInfo = banners.get(position);
        if (adInfo != null) {
            if (!FormatUtils.isEmptyOrNull(adInfo.getOpenUrl())) {
                LogUtils.logDebug(URLDecoder.decode(adInfo.getOpenUrl()));
                OpenApiHelper.openPayPage(getActivity(), adInfo.getTitle(), URLDecoder.decode(adInfo.getOpenUrl()));
            }
        }
    }
}
