// Stand-in for the TakePhoto library's TakePhoto interface (jph takephoto, not served); the work is
// done by TakePhotoImpl.
package com.jph.takephoto.app;

import android.content.Intent;
import android.net.Uri;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

public interface TakePhoto {
    interface TakeResultListener {
        void takeSuccess(TResult result);

        void takeFail(TResult result, String msg);

        void takeCancel();
    }

    void onPickFromGallery();

    void onPickFromGalleryWithCrop(Uri out, CropOptions options);

    void onPickFromDocuments();

    void onPickFromDocumentsWithCrop(Uri out, CropOptions options);

    void onPickMultiple(int max);

    void onPickMultipleWithCrop(int max, CropOptions options);

    void onPickFromCapture(Uri out);

    void onPickFromCaptureWithCrop(Uri out, CropOptions options);

    void setTakePhotoOptions(TakePhotoOptions options);

    void onEnableCompress(CompressConfig config, boolean showDialog);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
