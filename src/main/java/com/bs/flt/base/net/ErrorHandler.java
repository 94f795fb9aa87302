/*
 * Receives business errors that HttpUtil decodes from non-success replies, before each request's
 * own callback.
 */
package com.bs.flt.base.net;

import com.bs.flt.base.error.HttpError;

/**
 * 说明：全局错误处理
 */
public interface ErrorHandler {
    void onError(HttpError error);
}
