/*
 * Holds one TakePhotoImpl for the activity, which serves as both its host and its result listener,
 * and passes every activity result to it. Photo requests started through getTakePhoto therefore
 * come back as takeSuccess, takeFail or takeCancel, which by default only log.
 */
package com.bs.flt.base;

import android.content.Intent;

import com.bs.flt.base.util.LogUtils;
import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.app.TakePhotoImpl;
import com.jph.takephoto.model.TResult;

/**
 * Base for screens that take or pick photos: one TakePhoto per screen, fed with the activity
 * results; subclasses override the three callbacks and call super.
 */
public class PhotoActivity extends BaseActivity implements TakePhoto.TakeResultListener {
    private TakePhoto takePhoto;

    public TakePhoto getTakePhoto() {
        // Created on first use and then reused, so a result always reaches the same instance that
        // started the request.
        if (takePhoto == null) {
            takePhoto = new TakePhotoImpl(this, this);
        }
        return takePhoto;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // TakePhoto sees every result first, including request codes it did not start, and then
        // the normal base handling runs.
        getTakePhoto().onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void takeSuccess(TResult result) {
        LogUtils.logDebug("takeSuccess:" + result.getImages().size());
    }

    @Override
    public void takeFail(TResult result, String msg) {
        LogUtils.logDebug("takeFail:" + msg);
    }

    @Override
    public void takeCancel() {
        LogUtils.logDebug("takeCancel");
    }
}
