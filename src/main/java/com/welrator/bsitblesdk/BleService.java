/*
 * Runs a bound Android service that scans for a BLE card reader, connects to it and exchanges
 * framed commands with it. Clients get the instance through LocalBinder, call connect, then
 * sendCardCommand or sendApdu. Replies arrive as GATT notifications and are parsed in
 * gattCallback. Each result goes to the most recently stored callback and is also broadcast with
 * code, msg and data extras. connect runs on its own thread and blocks on stateLock, while the
 * GATT callbacks advance connectState and gattStatus and call notifyAll. Writes are allowed only
 * once connectState reaches STATE_CONNECTED_AND_READY, which requires the notification descriptor
 * write to succeed.
 */
package com.welrator.bsitblesdk;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.welrator.bsitblesdk.entity.BleDevice;
import com.welrator.bsitblesdk.constant.BleConstants;
import com.welrator.bsitblesdk.constant.BleError;
import com.welrator.bsitblesdk.util.HexCodec;

import java.lang.reflect.Method;
import java.util.UUID;

public class BleService extends Service {

    /**
     * The connect-change broadcast carries no extras; find-card and APDU results carry code, msg
     * and data, and scan results carry a BleDevice under scanBleDevice.
     */
    public static final String ACTION_BLE_CONNECT_CHANGE = "action.ble.connect.change";         //状态改变广播
    public static final String ACTION_BLE_SCAN = "action.ble.scan.device";                      //扫描结果广播
    public static final String ACTION_BLE_FIND_CARD = "action.ble.findcard";                    //寻卡结果广播
    public static final String ACTION_BLE_SEND_APDU = "action.ble.sendapdu";                    //APDU结果广播

    private UUID serviceUuid = UUID.fromString("00000a60-0000-1000-8000-00805f9b34fb");
    private UUID writeCharUuid = UUID.fromString("00000a66-0000-1000-8000-00805f9b34fb");//写特性
    private UUID notifyCharUuid = UUID.fromString("00000a67-0000-1000-8000-00805f9b34fb"); // notification char
    /**
     * Standard Client Characteristic Configuration descriptor; writing it turns notifications on
     * the notify characteristic on or off.
     */
    private static final UUID clientConfigUuid = java.util.UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Only the latest callback of each kind is kept; sendCardCommand and sendApdu overwrite these,
     * and the 0xBA and default frame types also report to apduCallback.
     */
    private ResponseCallback cardCallback;
    private ErrorCallback apduCallback;

    private String tag = BleService.class.getSimpleName();


    /**
     * Holds the last callback status or a locally set BleError code; the wait loops in connect and
     * enableNotification stop as soon as it is not GATT_SUCCESS.
     */
    private int gattStatus = -1;//蓝牙状态
    /**
     * Advances from STATE_DISCONNECT to STATE_CONNECTED, STATE_SERVICE_DISCOVERY and then
     * STATE_CONNECTED_AND_READY; the callbacks move it back from ready only on disconnect or
     * error.
     */
    private int connectState = BleError.STATE_DISCONNECT.getErrorCode();//蓝牙连接状态
    /**
     * Used only for wait/notifyAll signalling between the connect thread and the GATT callbacks;
     * the state fields themselves are read and written outside it.
     */
    private final Object stateLock = new Object();

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice remoteDevice = null;
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattService gattService;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;//notifyCharUuid

    /**
     * Set from the descriptor value in onDescriptorWrite and cleared whenever the gatt is closed
     * in a callback.
     */
    private boolean notificationsEnabled;

    /**
     * 获取BLE服务
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    /**
     * 判断是否已经链接
     */
    public boolean isConnected() {
        Log.e("000000", "isConnect =====" + connectState);
        // Only the fully ready state counts; a link that is connected but still lacks service
        // discovery or notifications returns false.
        return connectState == BleError.STATE_CONNECTED_AND_READY.getErrorCode();
    }

    /**
     * This reassembly state persists across notifications and is reset only when a frame with
     * index 1 arrives.
     */
    private int frameIndex = 0x00;//帧序号
    private int apduTotalLength = 0;//APDU数据中总长度；长度按字节计，不是16进制的字符串长度
    private StringBuilder apduBuffer = new StringBuilder();// APDU数据缓冲区

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Every branch ends in notifyAll, so a waiting connect thread always re-checks its
            // loop condition after a state change.
            gattStatus = status;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    Log.i(tag, "Connected to GATT server");
                    // A repeated connect event does not downgrade a link that is already ready.
                    if(connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()){
                        connectState = BleError.STATE_CONNECTED.getErrorCode();
                        Log.e(tag, "conConnectionStateChange onnectState ===="+connectState);
                    }
                    if(!gatt.discoverServices()){
                        Log.e(tag, "Attempting to start service discovery...failed");
                        // Setting a non-success status makes the waiting connect thread leave its
                        // loop and report the failure.
                        gattStatus = BleError.SERVICE_DISCOVERY_NOT_STARTED.getErrorCode();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    notifyConnectChange();
                    Log.i(tag, "Disconnected from GATT server");
                    connectState = BleError.STATE_DISCONNECT.getErrorCode();
                    Log.e(tag, "newState onnectState ===="+connectState);
                    // Device cache refresh and bond removal run before the gatt is closed.
                    refreshDeviceCache(gatt);
                    if (gatt != null) {
                        notificationsEnabled = false;
                        gatt.close();
                    }
                }
            } else {
                Log.e(tag, "Connection state change error: " + status + " newState: " + newState);
                connectState = BleError.STATE_DISCONNECT.getErrorCode();
                Log.e(tag, "Connection state change error: " + status + " connectState: " + connectState);
                notifyConnectChange();
                notificationsEnabled = false;
                // The closed gatt stays referenced by bluetoothGatt until the next connect
                // replaces it.
                gatt.close();
            }
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            Log.e(tag, "onServicesDiscovered");
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(tag, "Services discovered");
                // Reaching STATE_SERVICE_DISCOVERY is what ends the connect wait loop on the
                // success path.
                if(connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()){
                    connectState = BleError.STATE_SERVICE_DISCOVERY.getErrorCode();
                    Log.e(tag, "Services discovered"+connectState);
                }
            } else {
                Log.e(tag, "Service discovery error: " + status);
            }
            gattStatus = status;
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            if (status == BluetoothGatt.GATT_SUCCESS && clientConfigUuid.equals(descriptor.getUuid())) {
                // The first byte of ENABLE_NOTIFICATION_VALUE is 1, so this is true after enabling
                // and false after disabling; indication values do not count as enabled.
                notificationsEnabled = descriptor.getValue()[0] == 1;
                if (notificationsEnabled) {
                    connectState = BleError.STATE_CONNECTED_AND_READY.getErrorCode();
                    Log.e(tag, "通知通道打开 connectState " + connectState);
                }
            }
            // The status is recorded even for other descriptors, so any failed descriptor write
            // ends the enableNotification wait.
            gattStatus = status;
            synchronized (stateLock) {
                stateLock.notifyAll();
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            byte type;
            byte[] dt = characteristic.getValue();
            // Byte 2 is the frame type; frames shorter than three bytes are dropped with no
            // callback or broadcast.
            if (dt == null || dt.length < 3) {
                Log.e(tag, "收到数据长度不足");
                return;
            }
            type = dt[2];
            Log.e(tag, "收到数据...." + HexCodec.bytesToHex(dt) + "-----type is : " + type);
            switch (type) {
                case (byte) 0xB8://APDU
                    // An APDU frame needs its index at byte 3, and a first frame also needs the
                    // total length at byte 4.
                    if (dt.length < 4 || (dt[3] == 1 && dt.length < 5)) {
                        // 帧长度不足
                        if (apduCallback != null) {
                            apduCallback.onError(BleConstants.CODE_UNAVAILABLE, "通讯异常");
                        }
                        broadcastResult(ACTION_BLE_SEND_APDU, BleConstants.CODE_UNAVAILABLE, "通讯异常", null);
                        break;
                    }
                    // A frame is accepted if its index is higher than the last one, or is 1, which
                    // restarts a response; a repeated or lower index reports a communication
                    // error.
                    if ((dt[3] > frameIndex) || (dt[3] == 1)) {
                        frameIndex = dt[3];//帧序号
                        if (frameIndex == 1) {
                            // The total counts payload bytes only, and the mask keeps it within 0
                            // to 255.
                            apduTotalLength = dt[4] & 0xFF;//总长度
                            apduBuffer.setLength(0);
                            if (apduTotalLength == 0) {
                                //总长度为0表示APDU执行出错
                                if (apduCallback != null) {
                                    apduCallback.onError(BleConstants.CODE_NOT_FOUND, "操作失败");
                                }
                                broadcastResult(ACTION_BLE_SEND_APDU, BleConstants.CODE_NOT_FOUND, "操作失败", null);
                                break;
                            } else {
                                // Ten hex characters skip the five header bytes of a first frame;
                                // later frames have four header bytes, hence substring(8).
                                apduBuffer.append(HexCodec.bytesToHex(dt).substring(10));
                            }
                        } else {
                            apduBuffer.append(HexCodec.bytesToHex(dt).substring(8));
                        }
                        /**已收数据达到总长度则最后一帧已收完 */
                        if (apduBuffer.length() / 2 == apduTotalLength) {
                            // A complete response succeeds only when it ends in status word 9000;
                            // the whole buffer, status word included, is passed on.
                            if (apduBuffer.toString().endsWith("9000")) {
                                if (apduCallback != null) {
                                    apduCallback.onSuccess(apduBuffer.toString());
                                }
                                broadcastResult(ACTION_BLE_SEND_APDU, BleConstants.CODE_OK, "", apduBuffer.toString());
                            } else {
                                if (apduCallback != null) {
                                    apduCallback.onError(BleConstants.CODE_NOT_FOUND, "操作失败");
                                }
                                broadcastResult(ACTION_BLE_SEND_APDU, BleConstants.CODE_NOT_FOUND, "操作失败", null);
                            }
                        }
                    } else {
                        // 帧序号不连续
                        if (apduCallback != null) {
                            apduCallback.onError(BleConstants.CODE_UNAVAILABLE, "通讯异常");
                        }
                        broadcastResult(ACTION_BLE_SEND_APDU, BleConstants.CODE_UNAVAILABLE, "通讯异常", null);
                    }
                    break;
                case (byte) 0xB6:    //寻卡
                    // Byte 4 gives the card data length; only the values 2 and 7 produce a result,
                    // and any other length is ignored without a report.
                    if (dt.length < 5) {
                        Log.e(tag, "寻卡数据长度不足");
                        break;
                    }
                    byte cardDataLength = dt[4];
                    Log.e(tag, "寻卡数据长度：" + cardDataLength);
                    if (cardDataLength == 2) {
                        if (cardCallback != null) {
                            cardCallback.onError(BleConstants.CODE_UNKNOWN, "设备故障");
                        }
                        broadcastResult(ACTION_BLE_FIND_CARD, BleConstants.CODE_UNKNOWN, "设备故障", null);
                    }
                    if (cardDataLength == 7 && dt.length >= 9) {
                        if (dt[5] == 0) {
                            if (cardCallback != null) {
                                cardCallback.onError(BleConstants.CODE_NOT_FOUND, "卡片不存在");
                            }
                            broadcastResult(ACTION_BLE_FIND_CARD, BleConstants.CODE_NOT_FOUND, "卡片不存在", null);
                        } else {
                            if (cardCallback != null) {
                                // Hex characters 10 to 17 are bytes 5 to 8, so four bytes are
                                // reported as eight hex characters; a zero at byte 5 has already
                                // been treated as no card.
                                cardCallback.onSuccess(HexCodec.bytesToHex(dt).substring(10, 18));
                            }
                            broadcastResult(ACTION_BLE_FIND_CARD, BleConstants.CODE_OK, "", HexCodec.bytesToHex(dt).substring(10, 18));
                        }
                    }
                    break;
                case (byte) 0xBA:
                    String data = HexCodec.bytesToHex(dt);
                    // Frame type 0xBA reports only success or failure to apduCallback, with no
                    // data and no broadcast.
                    if (data != null && data.endsWith("9000")) {
                        if (apduCallback != null) {
                            apduCallback.onSuccess("");
                        }
                    } else {
                        if (apduCallback != null) {
                            apduCallback.onError(BleConstants.CODE_NOT_FOUND, "操作失败");
                        }
                    }
                    break;
                default: //其它
                    // Unrecognized frame types go to apduCallback as the full hex of the frame,
                    // header included, with no broadcast.
                    if (apduCallback != null) {
                        apduCallback.onSuccess(HexCodec.bytesToHex(dt));
                    }
                    break;
            }
        }
    };

    private void notifyConnectChange() {
        Intent intent = new Intent(ACTION_BLE_CONNECT_CHANGE);
        sendBroadcast(intent);
    }

    /**
     * data is null on every error result, so receivers must check code before reading it.
     */
    private void broadcastResult(String action, int code, String msg, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("code", code);
        intent.putExtra("msg", msg);
        intent.putExtra("data", data);
        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new LocalBinder, but every one of them hands out this same service
        // instance.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Disconnection is retried on a background thread every 500 ms until the GATT callback has
        // set STATE_DISCONNECT, so onUnbind itself never blocks. If no device was ever connected,
        // the first call already returns true.
        new Thread() {
            @Override
            public void run() {
                super.run();
                while (!disconnect()) {
                    {
                        try {
                            Log.e(tag, "继续断开设备");
                            Thread.sleep(500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
        return super.onUnbind(intent);
    }

    /**
     * 连接设备
     */
    public synchronized void connect(final String adress, final OperationCallback callback) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // checkBluetoothState also fills bluetoothAdapter, which getRemoteDevice below
                // depends on.
                if (checkBluetoothState() != 0) {
                    callback.onResult("蓝牙未开启");
                    return;
                }
                if (TextUtils.isEmpty(adress)) {
                    callback.onResult("MAC地址为空");
                    return;
                }
                try {
                    // getRemoteDevice throws IllegalArgumentException on a malformed address; here
                    // that exception is only printed.
                    remoteDevice = bluetoothAdapter.getRemoteDevice(adress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (remoteDevice == null) {
                    callback.onResult("设备匹配失败");
                    return;
                }
                Log.e(tag, "进入链接  ");
                if (bluetoothGatt != null) {
                    // Any earlier GATT client is closed before a new one is opened, so only one
                    // connection object is held.
                    bluetoothGatt.close();
                }
                //连接
                bluetoothGatt = remoteDevice.connectGatt(BleService.this, false, gattCallback);
                try {
                    synchronized (stateLock) {
                        // Waits at least once, then keeps waiting while the link is connecting or
                        // connected without discovered services and no error status has arrived;
                        // onServicesDiscovered or any failure ends the wait.
                        do {
                            stateLock.wait();
                        } while (((connectState == BleError.STATE_CONNECTING.getErrorCode())
                                || (connectState == BleError.STATE_CONNECTED.getErrorCode()))
                                && (gattStatus == BluetoothGatt.GATT_SUCCESS));
                    }
                } catch (InterruptedException e) {
                    Log.e(tag, "Sleeping interrupted", e);
                }
                Log.e(tag, "连接步骤已经完成");
                if (bluetoothGatt == null) {
                    callback.onResult("蓝牙协议异常");
                    return;
                }
                // GATT_SUCCESS is 0, so any positive status, whether from a callback or set
                // locally, counts as a failure here.
                if (gattStatus > 0) {
                    callback.onResult("蓝牙连接异常 错误码：" + gattStatus);
                    disconnectOnError(gattStatus);
                    return;
                }
                Log.e(tag, "开始获取设备服务");
                gattService = bluetoothGatt.getService(serviceUuid);
                if (gattService == null) {
                    disconnectOnError(BleError.SERVICE_NOT_FOUND.getErrorCode());
                    callback.onResult("蓝牙服务为空");
                    return;
                }
                Log.e(tag, "获取了设备服务");
                writeCharacteristic = gattService.getCharacteristic(writeCharUuid);
                notifyCharacteristic = gattService.getCharacteristic(notifyCharUuid);

                if (writeCharacteristic == null || notifyCharacteristic == null) {
                    disconnectOnError(BleError.CHARACTERISTICS_NOT_FOUND.getErrorCode());
                    callback.onResult("蓝牙通知打开失败");
                    return;
                }

                // Blocks until onDescriptorWrite answers, or returns at once if the descriptor
                // write could not start; in that case notificationsEnabled stays false and the
                // connect fails.
                enableNotification(bluetoothGatt, notifyCharacteristic, true);
                if (!notificationsEnabled || gattStatus != BluetoothGatt.GATT_SUCCESS) {
                    disconnectOnError(gattStatus);
                    callback.onResult("蓝牙通知打开失败");
                    return;
                }
                connectState = BleError.STATE_CONNECTED_AND_READY.getErrorCode();
                callback.onComplete();
            }
        }.start();
    }

    /**
     * 刷新系统设备缓存
     */
    private void refreshDeviceCache(BluetoothGatt gatt) {
        // refresh and removeBond are not part of the public SDK and are reached by reflection; if
        // either is absent or fails, the exception is logged and the rest is skipped.
        try {
            if (gatt != null) {
                Method refresh = gatt.getClass().getMethod("refresh");
                if (refresh != null) {
                    boolean result = ((Boolean) refresh.invoke(gatt)).booleanValue();
                    Log.e(tag, "Refreshing result: " + result);
                }
                gatt.getDevice().getClass().getMethod("removeBond", new Class[0]).invoke(gatt.getDevice(), new Object[0]);
            }
        } catch (Exception e) {
            Log.e(tag, "An exception occured while refreshing device", e);
        }
    }

    /**
     * 断开连接
     */
    private void disconnectOnError(int error) {
        Log.e(tag, "将要中断连接 error = " + error);
        // Only a link that is not already disconnected gets notifications turned off and
        // disconnect called; the actual state change arrives later through
        // onConnectionStateChange.
        if (connectState != BleError.STATE_DISCONNECT.getErrorCode()) {
            Log.w(tag, "正在停止连接" + error + "---state = " + connectState);
            try {
                BluetoothGattService service = bluetoothGatt.getService(serviceUuid);
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyCharUuid);
                    enableNotification(bluetoothGatt, characteristic, false);
                }
                bluetoothGatt.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // gattStatus is reset so the error code passed in is not left behind for the next wait
        // loop.
        gattStatus = BluetoothGatt.GATT_SUCCESS;

    }


    /**
     * 断开连接，返回是否已断开
     */
    public boolean disconnect() {
        boolean result = false;
        // Returns true only once the callback has already recorded STATE_DISCONNECT; the first
        // call on a live link normally returns false because disconnect completes asynchronously.
        gattStatus = BluetoothGatt.GATT_SUCCESS;
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
        }
        if (connectState == BleError.STATE_DISCONNECT.getErrorCode()) {
            result = true;
        }
        return result;
    }

    /**
     * 发送APDU指令
     */
    public boolean sendApdu(byte[] apdu, ErrorCallback callback) throws Exception {
        // Replies go to whichever callback was stored last, so a second send before the first
        // reply arrives redirects that reply.
        this.apduCallback = callback;
        return writeData(apdu);
    }

    /**
     * 发送寻卡指令
     */
    public boolean sendCardCommand(byte[] cardCommand, ResponseCallback callback) throws Exception {
        this.cardCallback = callback;
        return writeData(cardCommand);
    }

    /**
     * 写入数据
     */
    public boolean writeData(byte[] apdu) throws Exception {
        // Throws instead of returning false, both when the link is not ready and when the write
        // could not start, so a normal return is always true.
        if (connectState != BleError.STATE_CONNECTED_AND_READY.getErrorCode()) {
            Log.e(tag, "写入数据时，蓝牙状态有误 state = " + connectState + "BleError.STATE_CONNECTED_AND_READY\n.getErrorCode()" + BleError.STATE_CONNECTED_AND_READY.getErrorCode());
            throw new Exception("蓝牙状态有误 state =" + connectState);
        }
        boolean result = false;
        if (writeCharacteristic != null && bluetoothGatt != null) {
            // writeCharacteristic only starts the write; the reply comes later through
            // onCharacteristicChanged.
            writeCharacteristic.setValue(apdu);
            Log.e(tag, "写入数据....................." + HexCodec.bytesToHex(apdu));
            if (bluetoothGatt.writeCharacteristic(writeCharacteristic)) {
                Log.e(tag, "写入数据成功");
                result = true;
            }
        }
        if (!result) {
            throw new Exception("蓝牙连接出错");
        }
        return result;
    }

    private void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic notifyCharacteristic, boolean enable) {
        // Reset first so a stale error status does not end the wait loop before the descriptor
        // write answers.
        gattStatus = BluetoothGatt.GATT_SUCCESS;
        boolean writing = false;
        if (gatt != null && notifyCharacteristic != null) {
            gatt.setCharacteristicNotification(notifyCharacteristic, enable);
            BluetoothGattDescriptor clientConfig = notifyCharacteristic.getDescriptor(clientConfigUuid);
            if (clientConfig != null) {
                clientConfig.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                writing = gatt.writeDescriptor(clientConfig);
            }
        }
        if (!writing) {
            return;// 没有描述符或写入未开始：不会有回调，不再等待
        }
        try {
            synchronized (stateLock) {
                // Keeps waiting while the flag differs from the request, the state matches the
                // direction and no error has arrived. The direction means enabling during
                // STATE_SERVICE_DISCOVERY or disabling while ready. For example, enabling from
                // STATE_SERVICE_DISCOVERY stops when onDescriptorWrite sets the flag true.
                do {
                    Log.e(tag, "mNotificationsEnabled = " + notificationsEnabled + "---enable = " + enable + "---connectState = " + connectState);
                    stateLock.wait();
                } while (((notificationsEnabled != enable) && (((connectState == BleError.STATE_SERVICE_DISCOVERY.getErrorCode()) && (enable)) || ((!enable) && (connectState == BleError.STATE_CONNECTED_AND_READY.getErrorCode())))
                        && (gattStatus == BluetoothGatt.GATT_SUCCESS)));
            }
        } catch (Exception e) {
            Log.e(tag, "Sleeping interrupted", e);
        }
    }

    /**
     * 扫描设备
     */
    public boolean startScan() {
        // Any nonzero code from checkBluetoothState, such as a disabled adapter, makes this return
        // false without scanning.
        if (checkBluetoothState() != 0) return false;
        // Stopping first keeps the same callback from being registered twice when startScan is
        // called repeatedly.
        stopScan();
        return bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * 获取蓝牙连接状态
     */
    public int getConnectState() {
        return connectState;
    }

    public void stopScan() {
        if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(scanCallback);
    }

    /**
     * 检查蓝牙状态
     */
    public int checkBluetoothState() {
        // Checks run in order and later failures overwrite earlier codes: a missing LE feature
        // turns 101 into 102, and a present but disabled adapter yields 103. A result of 0 means
        // every check passed.
        int error = 0;
        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothMgr = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothMgr == null) {
                error = 101;
            } else {
                bluetoothAdapter = bluetoothMgr.getAdapter();
            }
        }
        if (bluetoothAdapter == null) {
            error = 101;
        }

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            error = 102;
        }
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            error = 103;
        }
        return error;
    }

    /**
     * 扫描结果回调
     */
    BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            BleDevice result = new BleDevice(device, rssi, scanRecord);
            // Advertisements without a name are ignored, and only names containing one of the two
            // fragments below are broadcast.
            if (TextUtils.isEmpty(result.getDeviceName())) return;

            if (result.getDeviceName().contains("P210") || result.getDeviceName().contains("P207-A51")) {
                String info = "MAC:" + result.getMacAddress() + " scanRecord:" + HexCodec.bytesToHex(scanRecord);
                //以广播方式通知结果
                Log.e(tag, info);
                Intent intent = new Intent(ACTION_BLE_SCAN);
                intent.putExtra("scanBleDevice", result);
                sendBroadcast(intent);
            }
        }
    };

    /**
     * 销毁连接
     */
    @Override
    public void onDestroy() {
        // Only the device cache refresh and bond removal run here; this method does not close the
        // gatt.
        refreshDeviceCache(bluetoothGatt);
        super.onDestroy();
    }
}
