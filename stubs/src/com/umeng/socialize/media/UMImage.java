// Stand-in for Umeng social's UMImage (not served): the picture attached to a share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    /**
     * The context and resource id are ignored here, while Umeng's UMImage loads that picture for
     * the share.
     */
    public UMImage(Context context, int resId) {
    }
}
