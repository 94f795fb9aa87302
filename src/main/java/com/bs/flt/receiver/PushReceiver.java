/*
 * Handles push SDK broadcasts and picks a branch by the int action extra. One branch acknowledges
 * a message to the push service. When a user session exists, it then parses the payload as JSON
 * into a PushMessage and posts it on the default EventBus for subscribers. The other branch stores
 * the client id in ApiConfig.pushClientId, shared state that other code reads.
 */
package com.bs.flt.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.bs.flt.bill.PushMessage;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.payment.ApiConfig;
import com.igexin.sdk.PushManager;

import org.greenrobot.eventbus.EventBus;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));

        switch (bundle.getInt("action")) {
            case 10001:
                try {
                    // 获取透传（payload）数据
                    byte[] payload = bundle.getByteArray("payload");
                    String taskid = bundle.getString("taskid");
                    String messageid = bundle.getString("messageid");

                    // 第三方回执调用接口
                    boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid,
                            messageid, 90001);
                    LogUtils.logDebug("第三方回执接口调用" + "taskid--" + taskid + "---messageid----" + messageid + (result ? "成功"
                            : "失败"));

                    // The payload is dispatched only while ApiConfig.sessionUserNo is set. The
                    // receipt above has already been sent by then, so a message arriving with no
                    // session is acknowledged and then dropped.
                    if (payload != null && ApiConfig.sessionUserNo != null) {
                        // new String decodes with the platform default charset, which is UTF-8 on
                        // Android.
                        String data = new String(payload);
                        PushMessage message = JSONObject.parseObject(data, PushMessage.class);
                        EventBus.getDefault().post(message);
                    }
                } catch (Exception e) {
                    // Parse or post failures are logged and swallowed, so a bad payload does not
                    // crash the receiver.
                    LogUtils.logDebug("推送异常：" + e.getMessage());
                }
                break;

            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                ApiConfig.pushClientId = cid;
                break;
            default:
                break;
        }
    }
}
