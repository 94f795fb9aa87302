// Stand-in for the old WeChat SDK's WXAPIFactory (com.tencent.mm.sdk, not served; WeChat pay is not
// rebuilt here). WeChat counts as installed when its package (com.tencent.mm) is. A payment sent
// with sendReq comes back, as WeChat would send it, to the app's wxapi.WXPayEntryActivity, whose
// handleIntent gives the handler the answer: cancelled by the user unless a test's own call sets
// another with setPayAnswer.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    private static int payAnswer = BaseResp.ErrCode.ERR_USER_CANCEL;

    /** For tests only: the errCode the next payments answer. */
    public static void setPayAnswer(int errCode) {
        payAnswer = errCode;
    }

    public static IWXAPI createWXAPI(final Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return isWXAppInstalled();
            }

            @Override
            public boolean isWXAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isWXAppSupportAPI() {
                // True whenever WeChat is installed; the real SDK also checks that the installed
                // WeChat is new enough for the API.
                return isWXAppInstalled();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                // Any request other than a payment gets false here, while the real SDK also sends
                // login and share requests to WeChat.
                if (!(req instanceof PayReq) || !isWXAppInstalled()) return false;
                context.startActivity(new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .putExtra(EXTRA_ERR_CODE, payAnswer).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false;
                BaseResp resp = new BaseResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_USER_CANCEL);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
