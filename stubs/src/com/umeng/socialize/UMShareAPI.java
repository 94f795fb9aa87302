// Stand-in for Umeng social's UMShareAPI (not served; third-party sign-in is not rebuilt here).
// getPlatformInfo answers, on the main thread, the account a test's own setAccount call gave that
// platform (openid/uid, screen_name...), and cancelled when it has none.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class UMShareAPI {
    private static final UMShareAPI INSTANCE = new UMShareAPI();
    static final Map<SHARE_MEDIA, Map<String, String>> accounts = new EnumMap<>(SHARE_MEDIA.class);

    public static UMShareAPI get(Context context) {
        return INSTANCE;
    }

    /** For tests only: the account a platform signs in with and shares from (null: none). */
    public static void setAccount(SHARE_MEDIA platform, Map<String, String> account) {
        if (account == null) accounts.remove(platform);
        else accounts.put(platform, account);
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        final Map<String, String> account = accounts.get(platform);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null) listener.onCancel(platform, 0);
                else listener.onComplete(platform, 0, new HashMap<>(account));
            }
        });
    }

    // Answers come straight from getPlatformInfo and ShareAction here, not through activity results.
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
