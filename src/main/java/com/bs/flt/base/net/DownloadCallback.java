/*
 * Receives start, progress, the downloaded file or a bare error from HttpUtil.download.
 */
package com.bs.flt.base.net;

import java.io.File;

/**
 * 说明：文件下载回调
 */
public interface DownloadCallback {
	void onStart();

	void onLoading(long total, long current, boolean isDownloading);

	void onSuccess(File result);

	void onError();
}
