// Stand-in for Umeng social's ShareAction (not served; sharing is not rebuilt here). open() answers,
// on the main thread, a share done on the first listed platform that a test's own
// UMShareAPI.setAccount call gave an account, and cancelled on the first platform when none has one.
package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {
    private SHARE_MEDIA[] platforms = new SHARE_MEDIA[0];
    private UMShareListener callback;

    public ShareAction(Activity activity) {
    }

    /**
     * withTitle, withText, withFollow, withTargetUrl and withMedia drop their argument here, while
     * Umeng's ShareAction keeps each one as part of the content it shares.
     */
    public ShareAction withTitle(String title) {
        return this;
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction withFollow(String follow) {
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... platforms) {
        this.platforms = platforms;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        callback = listener;
        return this;
    }

    public void open() {
        if (callback == null || platforms.length == 0) return;
        SHARE_MEDIA done = null;
        for (SHARE_MEDIA p : platforms) if (done == null && UMShareAPI.accounts.containsKey(p)) done = p;
        final SHARE_MEDIA shared = done, first = platforms[0];
        final UMShareListener listener = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (shared != null) listener.onResult(shared);
                else listener.onCancel(first);
            }
        });
    }
}
