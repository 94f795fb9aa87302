/*
 * Wraps xUtils HTTP and image calls for the app's JSON reply format. Request methods log the URL
 * and form parameters, may show a LoadingDialog or LoadView, and send with a callback from one of
 * three factories. Each reply is parsed into ReturnJson: state "000" passes the result to
 * ResponseCallback.onSuccess as a JSONObject. Any other state is decoded into an HttpError, given
 * first to the static globalErrorHandler and then to onFailure. Transport failures report
 * NET_ERROR, parse failures "999". The dialog and view variants wait one second before handling a
 * reply.
 */
package com.bs.flt.base.net;

import android.os.Handler;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.bs.flt.base.R;
import com.bs.flt.base.error.HttpError;
import com.bs.flt.base.error.ReturnJson;
import com.bs.flt.base.util.LogUtils;
import com.bs.flt.base.util.ToastUtils;
import com.bs.flt.base.view.LoadView;
import com.bs.flt.base.view.LoadingDialog;

import java.io.File;
import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.common.util.DensityUtil;
import org.xutils.http.RequestParams;
import org.xutils.image.ImageOptions;
import org.xutils.x;

/**
 * 说明：基于xUtils网络请求框架封装
 */
public class HttpUtil {
    /**
     * Code for transport failures, kept apart from server codes and the "999" used for parse
     * failures.
     */
    public final static String NET_ERROR_CODE = "NET_ERROR";

    /**
     * Static and shared by every request; it is called only for replies whose state is not "000",
     * never for network or parse errors.
     */
    private static ErrorHandler globalErrorHandler;

    /**
     * Delay before the dialog and view variants handle a successful transport reply; the plain
     * callbacks handle it at once.
     */
    private final static int handlerDelayMillis = 1000;

    /**
     * Shared by every bindImage call. Images are sized to 120 by 120 dp in pixels, stretched with
     * FIT_XY, cached in memory, and replaced by news_common on failure.
     */
    private static ImageOptions imageOptions = new ImageOptions.Builder()
            .setSize(DensityUtil.dip2px(120), DensityUtil.dip2px(120))
            .setImageScaleType(ImageView.ScaleType.FIT_XY)
            .setFailureDrawableId(R.drawable.news_common)
            .setUseMemCache(true)
            .build();

    /**
     * 设置全局业务异常处理
     */
    public static void setGlobalErrorHandler(ErrorHandler errorHandler){
        globalErrorHandler = errorHandler;
    }

    public static void bindImage(ImageView imageView,final String url){
        x.image().bind(imageView,url,imageOptions);
    }

    /**
     * Adapts the xUtils progress callback to DownloadCallback; on error the throwable is dropped.
     */
    public static void download(final String url, final DownloadCallback callback){
        RequestParams params = new RequestParams(url);
        x.http().get(params, new Callback.ProgressCallback<File>() {
            @Override
            public void onSuccess(File result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                callback.onError();
            }

            // Cancel, finish and waiting events are not forwarded, so a cancelled download reports
            // neither success nor error.
            @Override
            public void onCancelled(CancelledException cex) {

            }

            @Override
            public void onFinished() {

            }

            @Override
            public void onWaiting() {

            }

            @Override
            public void onStarted() {
                callback.onStart();
            }

            @Override
            public void onLoading(long total, long current, boolean isDownloading) {
                callback.onLoading(total,current,isDownloading);
            }
        });
    }

    /**
	 * 同步按照post方式请求，并处理返回的抛异常信息
	 */
	public static ReturnJson postSync(String url,Map<String, String> params) {
		logRequest(url, params);
		RequestParams requestParams = new RequestParams(url);
		// Each map entry becomes a form body parameter. This loop is outside the try, so a null
		// map throws to the caller before anything is sent.
		for (String key : params.keySet()) {
			requestParams.addBodyParameter(key, params.get(key));
		}
		ReturnJson returnJson;
		try {
			// Blocks the calling thread until the reply arrives.
			String resp = x.http().postSync(requestParams, String.class);
			returnJson = JSON.parseObject(resp, ReturnJson.class);
		} catch (Throwable e) {
			// Both arguments are Strings, so this gives state "999" and an HttpError with code
			// "999" and the exception message. Errors here never reach globalErrorHandler, and a
			// non-success reply is returned just as it was parsed.
			returnJson = new ReturnJson(ReturnJson.FAIL, e.getMessage());
		}
		return returnJson;
	}

	/**
	 * The dialog is shown before dispatch; the loading callback dismisses it on reply, network
	 * error or cancel.
	 */
	public static void getWithLoading(String url,LoadingDialog dialog,final ResponseCallback callback){
		RequestParams requestParams = new RequestParams(url);
		dialog.showLoading();
		x.http().get(requestParams, createLoadingCallback(dialog, callback));
	}

	public static void postWithLoading(String url,Map<String, String> params,LoadingDialog dialog,final ResponseCallback callback){
		logRequest(url, params);
		RequestParams requestParams = new RequestParams(url);
		for (String key : params.keySet()) {
			requestParams.addBodyParameter(key, params.get(key));
		}
		dialog.showLoading();
		x.http().post(requestParams, createLoadingCallback(dialog,callback));
	}

	/**
	 * The view goes to its loading state now; the view callback later hides it or shows an error.
	 */
	public static void getWithLoadView(String url,LoadView loadView,final ResponseCallback callback){
		RequestParams requestParams = new RequestParams(url);
		loadView.showLoading();
		x.http().get(requestParams, createViewCallback(loadView, callback));
	}

	public static void postWithLoadView(String url,Map<String, String> params,LoadView loadView,final ResponseCallback callback){
		logRequest(url, params);
		RequestParams requestParams = new RequestParams(url);
		for (String key : params.keySet()) {
			requestParams.addBodyParameter(key, params.get(key));
		}
		loadView.showLoading();
		x.http().post(requestParams, createViewCallback(loadView, callback));
	}

	public static void get(String url,final ResponseCallback callback){
		RequestParams requestParams = new RequestParams(url);
		x.http().get(requestParams, createCallback(callback));
	}

	/**
	 * Unlike postWithLoading, this neither logs nor calls showLoading, and sends the given
	 * RequestParams as they are.
	 */
	public static void postParamsWithLoading(RequestParams requestParams,LoadingDialog dialog,final ResponseCallback callback){
		x.http().post(requestParams, createLoadingCallback(dialog, callback));
	}
	
	public static void post(String url,Map<String, String> params,final ResponseCallback callback){
		logRequest(url, params);
		RequestParams requestParams = new RequestParams(url);
		for (String key : params.keySet()) {
			requestParams.addBodyParameter(key, params.get(key));
		}
		x.http().post(requestParams, createCallback(callback));
	}
	
	/**
	 * Every exception here, including one thrown inside callback.onSuccess, ends in the toast and
	 * an onFailure with code ReturnJson.FAIL and the exception message.
	 */
	private static void handleResponse(String result,ResponseCallback callback){
        try {
            ReturnJson returnJson = JSON.parseObject(result, ReturnJson.class);
            if (returnJson.isSuccess()) {
                //成功返回json
                callback.onSuccess(JSON.parseObject(String.valueOf(returnJson.getResult())));
            } else {
                // If result is null, toString throws a NullPointerException. The catch turns it
                // into onFailure with code "999", and the global handler is not called.
                HttpError error = JSON.parseObject(returnJson.getResult().toString(), HttpError.class);
                //业务处理异常,交给全局处理
                if (globalErrorHandler != null){globalErrorHandler.onError(error);}
                callback.onFailure(error);
            }
        } catch (Exception e) {
            ToastUtils.showShortToast(x.app(),"JSON格式不正确！");
            callback.onFailure(new HttpError(ReturnJson.FAIL, e.getMessage()));
        }
    }

    private static void handleResponseWithView(final LoadView loadView,String result,ResponseCallback callback){
        try {
            ReturnJson returnJson = JSON.parseObject(result, ReturnJson.class);
            if (returnJson.isSuccess()) {
                //成功返回json
                loadView.hideAll();
                // hideAll runs before onSuccess. If onSuccess then throws, the catch switches the
                // view to its error state.
                callback.onSuccess(JSON.parseObject(String.valueOf(returnJson.getResult())));
            } else {
                HttpError error = JSON.parseObject(returnJson.getResult().toString(), HttpError.class);
                loadView.showError(error.toString());
                //业务处理异常,交给全局处理
                if (globalErrorHandler != null){globalErrorHandler.onError(error);}
                callback.onFailure(error);
            }
        } catch (Exception e) {
            loadView.showError(e.getMessage());
            ToastUtils.showShortToast(x.app(),"JSON格式不正确！");
            callback.onFailure(new HttpError(ReturnJson.FAIL, e.getMessage()));
        }
    }

	private static void handleResponseWithLoading(final LoadingDialog dialog,String result,ResponseCallback callback){
		try {
			//隐藏加载进度条
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			// Parsing starts only after the dismissal, so the dialog is gone on success, business
			// error and parse error alike.
			ReturnJson returnJson = JSON.parseObject(result, ReturnJson.class);
			if (returnJson.isSuccess()) {
				//成功返回json
				callback.onSuccess(JSON.parseObject(String.valueOf(returnJson.getResult())));
			} else {
				HttpError error = JSON.parseObject(returnJson.getResult().toString(), HttpError.class);
				// formatError rewrites the message of codes 1002 and 2001 inside error itself. The
				// global handler and onFailure below therefore see the rewritten text.
				dialog.showError(formatError(error));
				//业务处理异常,交给全局处理
				if (globalErrorHandler != null){globalErrorHandler.onError(error);}
				callback.onFailure(error);
			}
		} catch (Exception e) {
			dialog.showMessage(e.getMessage());
			ToastUtils.showShortToast(x.app(),"JSON格式不正确！");
			callback.onFailure(new HttpError(ReturnJson.FAIL, e.getMessage()));
		}
	}
	
	/**
	 * Plain variant with no delay and no UI besides toasts. A cancelled request is only logged,
	 * and the ResponseCallback receives nothing.
	 */
	private static Callback.CommonCallback<String> createCallback(final ResponseCallback callback){
		return new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(String result) {
            	LogUtils.logDebug(result);
            	handleResponse(result, callback);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            	ToastUtils.showLongToast(x.app(), "无法连接网络！请连接后重试!");
            	LogUtils.logDebug("http error:"+ex.getMessage());
            	// Every network failure reports NET_ERROR_CODE with a fixed message; the
            	// throwable's own message is only logged.
            	callback.onFailure(new HttpError(NET_ERROR_CODE, "无法连接网络！请连接后重试!"));
            }

            @Override
            public void onCancelled(CancelledException cex) {
            	LogUtils.logDebug(cex.getMessage());
            }

            @Override
            public void onFinished() {
            	LogUtils.logDebug("请求完成");
            }
        };
	}

    private static Callback.CommonCallback<String> createViewCallback(final LoadView loadView, final ResponseCallback callback){
        return new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(final String result) {
                LogUtils.logDebug(result);
                // new Handler() binds to the Looper of the thread running onSuccess, and the reply
                // is handled 1000 ms later on that thread. The LoadView stays in its loading state
                // meanwhile.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleResponseWithView(loadView, result, callback);
                    }
                }, handlerDelayMillis);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showLongToast(x.app(), "无法连接网络！请连接后重试!");
                LogUtils.logDebug("http error:"+ex.getMessage());
                HttpError error = new HttpError(NET_ERROR_CODE, "无法连接网络！请连接后重试!");
                // Network errors skip globalErrorHandler; the view shows the error's string form.
                loadView.showError(error.toString());
                callback.onFailure(error);
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Cancellation leaves the LoadView in its loading state and does not notify the
                // callback.
                LogUtils.logDebug(cex.getMessage());
            }

            @Override
            public void onFinished() {
                LogUtils.logDebug("请求完成");
            }
        };
    }

    private static Callback.CommonCallback<String> createLoadingCallback(final LoadingDialog dialog, final ResponseCallback callback){
        return new Callback.CommonCallback<String>(){
            @Override
            public void onSuccess(final String result) {
                LogUtils.logDebug(result);
                // Same one-second delay as the view variant; the dialog stays up until
                // handleResponseWithLoading dismisses it.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        handleResponseWithLoading(dialog, result, callback);
                    }
                },handlerDelayMillis);
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                ToastUtils.showLongToast(x.app(), "无法连接网络！请连接后重试!");
                LogUtils.logDebug("http error:"+ex.getMessage());
                //隐藏加载进度条
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                callback.onFailure(new HttpError(NET_ERROR_CODE, "无法连接网络！请连接后重试!"));
            }

            @Override
            public void onCancelled(CancelledException cex) {
                // Unlike the view variant, cancellation dismisses the dialog, but the callback
                // still gets no notice.
                if (dialog.isShowing()){
                    dialog.dismiss();
                }
                LogUtils.logDebug(cex.getMessage());
            }

            @Override
            public void onFinished() {
                LogUtils.logDebug("请求完成");
            }
        };
    }

    private static String formatError(HttpError error) {
        // 根据业务规则进行自定义异常编码提示
        if ("1002".equals(error.getCode())) {
            error.setMessage("不存在此卡号，请重新输入！");
        }
        if ("2001".equals(error.getCode())) {
            error.setMessage("该地市不存在此卡号，请重新输入！");
        }
        return String.format("[%s]%s", error.getCode(), error.getMessage());
    }

    /**
	 * 打印请求参数信息
	 */
	private static void logRequest(String url,Map<String, String> params){
		// The map is logged through its toString, so every key and value appears in the debug log.
		LogUtils.logDebug(String.format("URL:%s", url));
		LogUtils.logDebug(String.format("参数:%s", params));
	}
}
