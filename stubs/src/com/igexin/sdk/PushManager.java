// Stand-in for the Getui push SDK's PushManager (not served; the push service is not rebuilt here).
// initialize gives the app a client id the way the push service does: a broadcast
// "com.igexin.sdk.action.PUSH" with action 10002 and "clientid" to the app's PushReceiver. Pushes
// reach PushReceiver the same way (action 10001, "payload", "taskid", "messageid"), sent by a test
// or the start. Feedback calls are accepted.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

public class PushManager {
    public static final String ACTION_PUSH = "com.igexin.sdk.action.PUSH";
    private static final PushManager INSTANCE = new PushManager();
    /**
     * A new id is made each time the process starts, whereas Getui keeps one client id per
     * installed app.
     */
    private final String clientId = UUID.randomUUID().toString().replace("-", "");

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        context.sendBroadcast(new Intent(ACTION_PUSH).setPackage(context.getPackageName())
                .putExtra("action", 10002).putExtra("clientid", clientId));
    }

    public boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        // Always true, and nothing is sent anywhere.
        return true;
    }
}
