// Stand-in for Umeng social's WXCallbackActivity (not served): the screen WeChat calls back after a
// sign-in or share. Sign-in and share answer through UMShareAPI and ShareAction here, so it closes.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
