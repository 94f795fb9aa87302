/*
 * Shows the cards waiting to be written, fetched from the server, and lets the user either open
 * the plain load screen or pick a Bluetooth device to connect to. The card list reloads on
 * creation, on the reload button and whenever a CARD_WRITE NavEvent arrives over EventBus. Scan
 * results arrive as broadcasts and are collected into scannedDevices and deviceNameAdapter side by
 * side, which together feed the picker dialog. Choosing a device sets deviceType and deviceNo and
 * connects through the shared bleManager. BleCallback.onComplete then opens ICBelActivity with
 * those two values. The receiver and the EventBus subscription made in onCreate are both undone in
 * onDestroy.
 */
package com.bs.flt.activity.ic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bs.flt.BsApplication;
import com.bs.flt.R;
import com.bs.flt.activity.MainActivity;
import com.bs.flt.adapter.WriteSwipeAdapter;
import com.bs.flt.base.BaseActivity;
import com.bs.flt.base.callback.AlertItemListener;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.net.HttpUtil;
import com.bs.flt.base.net.ResponseCallback;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.bs.flt.base.view.AlertView;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.bill.CardInfo;
import com.bs.flt.bill.NavEvent;
import com.bs.flt.payment.ApiConfig;
import com.welrator.bsitblesdk.OperationCallback;
import com.welrator.bsitblesdk.error.BleErrors;
import com.welrator.bsitblesdk.entity.BleDevice;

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

/**
 * 圈存界面
 */
@ContentView(R.layout.activity_ic_write)
public class ICWriteActivity extends BaseActivity {

    @ViewInject(R.id.ic_write_list)
    private ListView listView;
    @ViewInject(R.id.ic_write_load)
    private LoadView loadView;

    /**
     * loadCards clears and refills this same list in place and then notifies the adapter that was
     * built over it, so the list must not be replaced by a new one.
     */
    private List<CardInfo> cards;
    private WriteSwipeAdapter adapter;
    /**
     * Entry i here is the name of scannedDevices entry i; the picker uses the clicked position to
     * index scannedDevices, so both lists must always be appended together and in the same order.
     */
    private ArrayAdapter<String> deviceNameAdapter;
    // 扫描到的设备列表
    private List<BleDevice> scannedDevices = new ArrayList<BleDevice>();
    /**
     * deviceNo and deviceType are set by the last picker choice before connecting, and are read
     * later by BleCallback.onComplete.
     */
    private String deviceNo;
    private String deviceType;
    /**
     * Kept as a field so that both click listeners inside scanDevices can dismiss the same dialog.
     */
    private AlertView alertView;
    private BleCallback bleCallback = new BleCallback();

    private class BleCallback implements OperationCallback {

        @Override
        public void onComplete() {
            // Runs once the connection started from the picker succeeds, and hands the chosen
            // device's type and number to the next screen.
            Intent intent = new Intent(ICWriteActivity.this, ICBelActivity.class);
            intent.putExtra("deviceType", deviceType);
            intent.putExtra("deviceNo", deviceNo);
            startActivity(intent);
        }

        @Override
        public void onResult(String msg) {
            // called on the connecting thread: the toast needs the main thread
            runOnUiThread(() -> ToastUtils.showLongToast(ICWriteActivity.this, msg));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().register(this);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.ble.scan.device");
        registerReceiver(scanReceiver, intentFilter);

        cards = new ArrayList<CardInfo>();
        adapter = new WriteSwipeAdapter(cards, this);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        listView.setVerticalScrollBarEnabled(false);

        // Created only once and never cleared, so devices found by earlier scans stay listed each
        // time the picker is opened again.
        deviceNameAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);

        loadCards();
    }

    @Override
    public void onDestroy() {
        if (scanReceiver != null) {
            unregisterReceiver(scanReceiver);
        }

        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread, so loadCards and the adapter update it triggers run on the UI
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void refresh(NavEvent event) {
        switch (event.getType()) {
            case CARD_WRITE:
                loadCards();
                break;
        }
    }

    @Event(value = {R.id.ic_write_card, R.id.ic_bel_write_card, R.id.common_head_btn_left,
            R.id.common_reload_fail}, type = View.OnClickListener.class)
    private void handleEvent(View view) {
        super.hideKeyboard(view);
        switch (view.getId()) {
            case R.id.ic_write_card:
                openNextActivity(ICLoadActivity.class);
                break;
            case R.id.ic_bel_write_card:
                scanDevices();
                break;
            case R.id.common_head_btn_left:
                onBackPressed();
                break;
            case R.id.common_reload_fail:
                loadCards();
                break;
        }
    }

    /**
     * Ignores intents that have no action or a different action; the "scanBleDevice" extra must
     * hold a serialized BleDevice.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                if (action.equals("action.ble.scan.device")) {
                    BleDevice bleDevice = (BleDevice) intent.getSerializableExtra("scanBleDevice");
                    addScannedDevice(bleDevice);
                }
            }
        }
    };

    private void addScannedDevice(BleDevice bleDevice) {
        LogUtils.logDebug("macAddress" + bleDevice.getMacAddress() + " deviceName:" + bleDevice.getDeviceName() + " deviceId:" +
                bleDevice.getDeviceId() + " operId:" + bleDevice.getOperId());

        // indexOf compares using BleDevice equality, so a device reported by several broadcasts is
        // listed only once.
        if (scannedDevices.indexOf(bleDevice) < 0) {
            scannedDevices.add(bleDevice);
            deviceNameAdapter.add(bleDevice.getDeviceName());
            deviceNameAdapter.notifyDataSetChanged();
        }
    }

    // 检查蓝牙状态，开始扫描并弹出设备选择框
    private void scanDevices() {
            // A positive state code means Bluetooth cannot be used; BleErrors turns the code into
            // the toast text, and both that case and an exception return before any scan or
            // dialog.
            try {
                int errorCode=BsApplication.bleManager.getDeviceState();
                if (errorCode > 0) {
                    showToast(BleErrors.getErrorMsgByCode(errorCode));
                    return ;
                }
            } catch (Exception e) {
                showToast(e.getMessage());
                return ;
            }

            // A failed startScan only shows a toast; the dialog still opens and lists any devices
            // found earlier.
            try {
                BsApplication.bleManager.startScan();
            } catch (Exception e) {
                showToast(e.getMessage());
            }

        // The dialog's only button is the cancel button, and its listener stops the scan and
        // dismisses the dialog whatever position it reports.
        alertView = new AlertView("请选择设备", null, "取消", null, null, this,
                com.bs.flt.base.view.AlertView.Style.Alert, new AlertItemListener() {
            @Override
            public void onItemClick(Object obj, int position) {
                try {
                    BsApplication.bleManager.stopScan();
                    alertView.dismiss();
                } catch (Exception e) {
                    ToastUtils.showLongToast(ICWriteActivity.this, e.getMessage());
                }
            }
        });
        LayoutInflater inflater = LayoutInflater.from(this);
        ViewGroup myView = (ViewGroup) inflater.inflate(R.layout.listview_devices, null);
        ListView devicesLV = (ListView) myView.findViewById(R.id.devices_listview);
        devicesLV.setAdapter(deviceNameAdapter);
        devicesLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The click position is also an index into scannedDevices, which depends on
                    // the two lists staying in parallel.
                    BleDevice bleDevice = scannedDevices.get(position);
                    final String macAddress = bleDevice.getMacAddress();
                    // For example, a device named "P2101" gives deviceType "11", and any other
                    // name gives "10".
                    if(bleDevice.getDeviceName().equals("P2101")){
                        deviceType = "11";
                    } else {
                        deviceType = "10";
                    }
                    // The broadcast MAC becomes deviceNo, while the connection below uses
                    // getMacAddress.
                    deviceNo = bleDevice.getBroadcastMac();
                    // The outcome comes back asynchronously through bleCallback: onResult shows a
                    // message, and onComplete opens ICBelActivity.
                    BsApplication.bleManager.connectDevice(macAddress, bleCallback);
                    BsApplication.bleManager.stopScan();
                    alertView.dismiss();
                } catch (Exception e) {
                    ToastUtils.showLongToast(ICWriteActivity.this, e.getMessage());
                }
            }
        });
        alertView.setCustomView(myView).show();
    }

    private void loadCards() {
        Map<String, String> params = new HashMap<String, String>();
        // The token sent is ApiConfig.sessionUserNo, the value that JsBridge.login stores after a
        // web login.
        params.put("token", ApiConfig.sessionUserNo);

        HttpUtil.postWithLoadView(ApiConfig.WAIT_WRITE_URL, params, loadView, new ResponseCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                JSONArray items = response.getJSONArray("data");
                // The list is cleared before it is refilled, so a reload replaces the cards rather
                // than appending duplicates.
                cards.clear();
                for (int i = 0; i < items.size(); i++) {
                    // Each array element is taken back as a JSON string and parsed into a
                    // CardInfo.
                    cards.add(JSONObject.parseObject(items.getString(i), CardInfo.class));
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFailure(HttpError error) {
                // do nothing
            }
        });
    }

    @Override
    public void onBackPressed() {
        // CLEAR_TOP together with SINGLE_TOP finishes the activities above an existing
        // MainActivity, including this one, and reuses that MainActivity instead of creating
        // another.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
