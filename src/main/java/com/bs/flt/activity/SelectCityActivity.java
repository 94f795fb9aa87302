/*
 * City picker offering either a fixed list or the city found by one AMap location fix. Until a fix
 * arrives, `currentCity` and the header show the default 福州. A successful fix replaces it and also
 * writes the coordinates and city into ApiConfig's static fields for use elsewhere. Tapping a list
 * row or the location text returns a city name in the "city" extra with RESULT_OK. Refresh reruns
 * locating on the same client.
 */
package com.bs.flt.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.bs.flt.R;
import com.bs.flt.base.util.FormatUtils;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.map.location.LocationUtils;
import com.bs.flt.payment.ApiConfig;

import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

/**
 * 城市定位
 */

@ContentView(R.layout.activity_select_city)
public class SelectCityActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        AMapLocationListener{

    @ViewInject(R.id.select_city_location)
    private TextView locationText;
    @ViewInject(R.id.select_city_refresh)
    private TextView refreshText;
    @ViewInject(R.id.select_city_list)
    private ListView cityList;
    /**
     * The adapter wraps `cities` directly, so rows appear by adding to that list and calling
     * notifyDataSetChanged.
     */
    private ArrayAdapter<String> cityAdapter;
    private List<String> cities = new ArrayList<>();

    /** 高德地图服务对象 */
    public AMapLocationClient locationClient = null;

    /**
     * Returned when the location text is tapped; it starts as the default and is replaced by a
     * located city name with "市" removed.
     */
    private String currentCity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, cities);
        cityList.setAdapter(cityAdapter);
        cityList.setOnItemClickListener(this);
        // Entries are added after setAdapter, which is why notifyDataSetChanged follows the
        // additions.
        cities.add("三明");
        cities.add("漳州");
        cities.add("莆田");
        cities.add("南平");
        cities.add("龙岩");
        cities.add("宁德");
        cities.add("泉州");
        cities.add("厦门");
        cities.add("福州");
        cities.add("平潭");
        cityAdapter.notifyDataSetChanged();
        // Locating starts only after the list is filled, so the list is usable while waiting for a
        // fix.
        startLocating();
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The position indexes `cities` directly, because the adapter shows that list in order.
        String city = cities.get(position);
        Intent intent = new Intent();
        intent.putExtra("city", city);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Event(value = {R.id.common_head_btn_left, R.id.select_city_location, R.id.select_city_refresh})
    private void handleEvent(View view){
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.select_city_location:
                Intent intent = new Intent();
                // Returns whatever currentCity holds at tap time: the default if no fix has
                // arrived yet.
                intent.putExtra("city", currentCity);
                setResult(RESULT_OK, intent);
                finish();
                break;
            case R.id.select_city_refresh:
                // Reuses the client configured in startLocating; in once-mode each tap yields one
                // new result, after which onLocationChanged stops it again.
                locationClient.startLocation();
                break;
        }
    }

    private void startLocating() {
        // The default is shown first so the header is never blank while the fix is pending.
        currentCity = "福州";
        locationText.setText(currentCity);
        // 声明AMapLocationClientOption对象
        AMapLocationClientOption locationOption = new AMapLocationClientOption();
        // 设置定位模式为高精度模式
        locationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        // 设置定位一次
        locationOption.setOnceLocation(true);
        /**单次定位时返回最近精度最高的一次定位结果 **/
        locationOption.setOnceLocationLatest(true);
        /**关闭模拟定位功能**/
        locationOption.setMockEnable(false);
        // 初始化client
        locationClient = new AMapLocationClient(getApplicationContext());
        // Results are delivered to this activity's onLocationChanged.
        locationClient.setLocationListener(this);
        /** 设置定位参数 */
        locationClient.setLocationOption(locationOption);
        // 启动定位
        locationClient.startLocation();
    }

    @Override
    public void onLocationChanged(final AMapLocation location) {
        if (location != null) {
            if (location.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
                currentCity = location.getCity();
                if(!FormatUtils.isEmptyOrNull(currentCity)) {
                    LogUtils.logDebug(String.format("城市:%s,经度:%f,纬度:%f", location.getCity(),
                            location.getLatitude(), location.getLongitude()));
                    // Index 0 holds latitude and index 1 holds longitude in the shared array.
                    ApiConfig.COORDINATES[0] = location.getLatitude();
                    ApiConfig.COORDINATES[1] = location.getLongitude();
                    // Removes every "市", so "厦门市" becomes "厦门" and matches the list entries.
                    currentCity = currentCity.replace("市", "");
                    ApiConfig.currentCity = currentCity;
                    locationText.setText(ApiConfig.currentCity);
                }else{
                    locationText.setText("定位失败");
                }
            } else {
                LogUtils.logDebug(String.format("location Error, ErrCode:%d, errInfo:%s",
                        location.getErrorCode(), location.getErrorInfo()));
                showToast(String.format("定位失败！%s", LocationUtils.getErrorMessage(location.getErrorCode())));
            }
            // Stops the client after any non-null result, whether it succeeded or failed.
            locationClient.stopLocation();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the AMap client's resources when the screen goes away.
        if (locationClient != null) {
            locationClient.onDestroy();
        }
    }
}
