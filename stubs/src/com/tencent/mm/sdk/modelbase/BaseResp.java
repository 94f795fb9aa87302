// Stand-in for the old WeChat SDK's BaseResp (com.tencent.mm.sdk, not served): WeChat's answer.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
    }

    public int errCode;
}
