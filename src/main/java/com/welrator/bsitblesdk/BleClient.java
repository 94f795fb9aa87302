/*
 * Wraps a bound Android service behind a lazily created singleton, so callers can scan, connect,
 * query state and send hex-encoded commands to a card reader over Bluetooth. getInstance stores
 * the Context in a static field, and the private constructor binds BleService with it. The
 * ServiceConnection fills the shared service field when binding completes and clears it when the
 * connection drops. Every instance operation except checkService throws an Exception while that
 * field is null, so callers must wait for the asynchronous bind before sending anything. Long APDU
 * commands are split into numbered packets: the first is sent at once, the rest on timers 100 ms
 * apart.
 */
package com.welrator.bsitblesdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.welrator.bsitblesdk.bean.CardInfo;
import com.welrator.bsitblesdk.constant.BleConstants;
import com.welrator.bsitblesdk.util.HexCodec;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 蓝牙客户端类 -- 用户只需关注该类以及其中的关键方法即可
 */

public class BleClient {

    /**
     * Bluetooth service instance
     */
    private BleService service;

    private CardInfo cardInfo;

    /**
     * Bluetooth service conection -- callback for connect
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the field makes every guarded method throw, and makes the next getInstance
            // call build a new client and bind again.
            service = null;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Only after this runs do the guarded methods stop throwing; the cast requires the
            // binder to be a BleService.LocalBinder.
            service = ((BleService.LocalBinder) rawBinder).getService();
        }
    };

    /**
     * Singleton
     */
    private static BleClient instance;

    /**
     * Static so that the private constructor can read the Context that getInstance stored just
     * before calling it.
     */
    private static Context context;

    /**
     * Constructor
     */
    private BleClient() {
        // With no Context stored, no bind is attempted, service stays null and every guarded
        // method throws.
        if (context != null) {
            Intent serviceIntent = new Intent(context, BleService.class);
            // BIND_AUTO_CREATE starts the service if needed; the binder arrives later through
            // connection, not from this call.
            context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        }
    }


    /**
     * Returns the singleton BleClient, creating it again when none exists or its service is not bound.
     *
     * @param ctx The context to bind service
     * @return instance
     */
    public static synchronized BleClient getInstance(Context ctx) {
        // onServiceConnected fires asynchronously, so service is still null right after
        // construction, and a second call before it fires builds another instance and binds again.
        if (instance == null || instance.service == null) {
            context = ctx;
            instance = new BleClient();
        }
        return instance;
    }

    /**
     * 查询当前服务状态
     *
     * @return Returns the current service status, or -1 on error.
     * @throws Exception service not bound
     */
    public int queryStatus() throws Exception {
        int status;
        // Service failures are printed and reported as -1; only an unbound service throws.
        if (service != null) {
            try {
                status = service.getConnectState();
            } catch (Exception e) {
                e.printStackTrace();
                status = -1;
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
        return status;
    }

    /**
     * 判断蓝牙是否已与读卡器连接
     *
     * @return Returns whether the bluetooth is connected to the card reader, false on error.
     * @throws Exception service not bound
     */
    public boolean isConnected() throws Exception {
        boolean isConnected;
        // Gives the same answer as isServiceReady, since both ask service.isConnected().
        if (service != null) {
            try {
                isConnected = service.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
                isConnected = false;
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
        return isConnected;
    }

    /**
     * 断开蓝牙连接
     *
     * @throws Exception service not bound
     */
    public void disconnect() throws Exception {
        if (service != null) {
            // Errors from the service are printed and dropped, so once the service is bound the
            // caller sees no failure.
            try {
                service.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    /**
     * 连接设备
     *
     * @param mac MAC地址
     * @param callback connectDevice callback
     * @throws Exception service not bound or send error
     */
    public void connectDevice(String mac, OperationCallback callback) throws Exception {
        if (service != null) {
            try {
                // Unlike the query methods, a failure here is rethrown after printing, so the
                // caller has to handle it.
                service.connect(mac, callback);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    /**
     * Whether the bluetooth service is ready, false on error.
     *
     * @throws Exception service not bound
     */
    public boolean isServiceReady() throws Exception {
        boolean isReady;
        if (service != null) {
            try {
                isReady = service.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
                isReady = false;
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
        return isReady;
    }

    /**
     * Get the device status, or -1 on error.
     *
     * @throws Exception service not bound
     */
    public int getDeviceState() throws Exception {
        int statusCode;
        if (service != null) {
            try {
                statusCode = service.checkBluetoothState();
            } catch (Exception e) {
                e.printStackTrace();
                statusCode = -1;
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
        return statusCode;
    }

    /**
     * 发送APDU指令
     *
     * @param apduCmd     确保是一个格式正确的APDU指令
     * @param sendTypeStr 发送类型前缀
     * @param callback    发送结果回调
     * @throws Exception service not bound or odd command length
     */
    public void sendApdu(String apduCmd, String sendTypeStr, ErrorCallback callback) throws Exception {
        if (service != null) {
            //根据apduCmd(apdu指令)长度，判断是否要分包发送
            int cmdLen = apduCmd.length();
            // Each byte is two hex characters, so an odd length cannot form whole bytes and is
            // rejected before anything is sent.
            if (cmdLen % 2 != 0) throw new Exception("指令长度有误");

            // The header counts bytes, not characters: a 70-character command gives 35,
            // Integer.toHexString(35) is "23", and HexCodec.padHex is applied with width 2.
            String totalLen = HexCodec.padHex(Integer.toHexString(cmdLen / 2), 2);

            // Commands of up to 30 hex characters (15 bytes) go in a single packet with no packet
            // index; longer ones switch to multi-packet mode.
            if (cmdLen > 30) { //超过一个包长度
                int idx = 1; //第几包
                String idxStr = HexCodec.padHex(Integer.toHexString(idx), 2); //第几包
                String chunk = apduCmd.substring(0, 30);
                // The first packet carries the prefix, index "01", the total byte length and the
                // first 30 characters; in the 70-character example, 40 characters are left for the
                // timer chain.
                service.sendApdu(HexCodec.toPacket(sendTypeStr + idxStr + totalLen + chunk), callback);
                apduCmd = apduCmd.substring(30);
                idx++;

                // Later packets carry no length field and up to 32 characters, so after the prefix
                // every packet holds at most 34 characters: index, length and 30 in the first,
                // index and 32 after it.
                sendApduChunk(sendTypeStr, apduCmd, idx, callback);
            } else {
                service.sendApdu(HexCodec.toPacket(sendTypeStr + totalLen + apduCmd), callback);
            }
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    // 延时发送后续分包，每包最多 32 个十六进制字符
    private void sendApduChunk(final String sendTypeStr, final String apduCmd, final int idx, final ErrorCallback callback) {

        final String idxStr = HexCodec.padHex(Integer.toHexString(idx), 2); //第几包
        // Each later packet waits 100 ms after the previous send, on a new Timer created for that
        // packet.
        int timeout = 100;

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {

                String chunk;

                try {
                    // In the 70-character example, packet 2 takes 32 of the 40 remaining
                    // characters and packet 3 carries the last 8.
                    if (apduCmd.length() > 32) {

                        chunk = apduCmd.substring(0, 32);
                        service.sendApdu(HexCodec.toPacket(sendTypeStr + idxStr + chunk), callback);

                        // The next chunk is scheduled only after this send returns, which keeps
                        // the packets in index order.
                        sendApduChunk(sendTypeStr, apduCmd.substring(32), idx + 1, callback);
                    } else {
                        chunk = apduCmd;
                        service.sendApdu(HexCodec.toPacket(sendTypeStr + idxStr + chunk), callback);
                    }

                } catch (Exception e) {
                    // Failures on the timer thread cannot reach the caller of sendApdu, so they go
                    // to the callback as CODE_UNAVAILABLE, and no further packets are scheduled.
                    callback.onError(BleConstants.CODE_UNAVAILABLE, e.getMessage());
                }
            }
        }, timeout);
    }

    /**
     * Never throws: an unbound service and a failing isConnected both yield false, and the log
     * records which case occurred.
     */
    public boolean checkService() {
        boolean isOk = false;
        if (service == null) {
            Log.e("000000", "mService is null");
        } else {
            try {
                Log.e("000000", "mService not is null");
                isOk = service.isConnected();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    public void sendCode(int code, String sendType, ResponseCallback callback) throws Exception {
        if (service != null) {
            // The frame is the prefix plus the code in hex, for example 10 becomes "a" before
            // padHex with width 2; the reply goes to the ResponseCallback through sendCardCommand,
            // not sendApdu.
            service.sendCardCommand(HexCodec.toPacket(sendType + HexCodec.padHex(Integer.toHexString(code), 2)), callback);
        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    public void sendValue(String sendType, int value, ErrorCallback callback) throws Exception {
        if (service != null) {

            // Negative values are rejected before encoding, because Integer.toHexString renders
            // them in two's complement, for example -1 as "ffffffff".
            if (value < 0) throw new Exception("");

            // The value fills an 8-hex-character (4-byte) field: 1000 becomes "3e8" before padHex
            // with width 8.
            byte[] payload = HexCodec.toPacket(sendType + HexCodec.padHex(Integer.toHexString(value), 8));

            service.sendApdu(payload, callback);

        } else {
            throw new Exception("蓝牙服务绑定出错");
        }
    }

    public boolean startScan() throws Exception {
        if (service == null) throw new Exception("蓝牙服务绑定出错");
        // Returns the service's own result; nothing is caught here, so service errors reach the
        // caller.
        return service.startScan();
    }

    public void stopScan() throws Exception {
        if (service == null) throw new Exception("蓝牙服务绑定出错");
        service.stopScan();
    }
}
