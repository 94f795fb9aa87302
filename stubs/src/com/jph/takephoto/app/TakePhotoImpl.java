// Stand-in for the TakePhoto library's TakePhotoImpl (jph takephoto, not served): picks images from
// the gallery, the documents picker or the camera through system intents, crops them through the
// system crop screen when asked, and answers the host's TakeResultListener with the image files.
// The host activity creates it and passes its onActivityResult on. Files shared with the camera or
// the cropper go through the app's "<package>.fileprovider" on Android 7 and later.
package com.jph.takephoto.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class TakePhotoImpl implements TakePhoto {
    private static final int REQUEST_PICK = 0x5101, REQUEST_CAPTURE = 0x5102, REQUEST_CROP = 0x5103;

    private final Activity activity;
    private final TakeResultListener listener;
    private Uri outUri, cropOut;
    private CropOptions crop;
    private int limit;
    private final ArrayList<Uri> pending = new ArrayList<>();
    private final ArrayList<TImage> images = new ArrayList<>();

    /**
     * TakePhoto also offers onCreate and onSaveInstanceState to keep a pick in progress when the
     * activity is recreated. This stub holds its state only in fields, so a recreated activity
     * loses it.
     */
    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onPickFromGallery() {
        pick(Intent.ACTION_PICK, 1, null, null);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri out, CropOptions options) {
        pick(Intent.ACTION_PICK, 1, out, options);
    }

    @Override
    public void onPickFromDocuments() {
        pick(Intent.ACTION_GET_CONTENT, 1, null, null);
    }

    @Override
    public void onPickFromDocumentsWithCrop(Uri out, CropOptions options) {
        pick(Intent.ACTION_GET_CONTENT, 1, out, options);
    }

    @Override
    public void onPickMultiple(int max) {
        // TakePhoto opens its own album screen to pick several images. This stub uses the system
        // picker with EXTRA_ALLOW_MULTIPLE instead, and onActivityResult drops any picks beyond
        // max.
        pick(Intent.ACTION_GET_CONTENT, max, null, null);
    }

    @Override
    public void onPickMultipleWithCrop(int max, CropOptions options) {
        pick(Intent.ACTION_GET_CONTENT, max, null, options);
    }

    @Override
    public void onPickFromCapture(Uri out) {
        capture(out, null);
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri out, CropOptions options) {
        capture(out, options);
    }

    // The stand-in returns the files as the picker, camera or cropper wrote them.
    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
    }

    /**
     * Empty: TakePhoto would compress each image, with an optional progress dialog, and report the
     * compressed path. Here every image comes back uncompressed.
     */
    @Override
    public void onEnableCompress(CompressConfig config, boolean showDialog) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode < REQUEST_PICK || requestCode > REQUEST_CROP) return;
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        if (requestCode == REQUEST_CROP) {
            images.add(new TImage(cropOut.getPath()));
        } else if (requestCode == REQUEST_CAPTURE) {
            pending.add(crop == null ? outUri : cropOut);
        } else {
            ClipData clip = data == null ? null : data.getClipData();
            for (int i = 0; clip != null && i < clip.getItemCount() && pending.size() < limit; i++)
                pending.add(clip.getItemAt(i).getUri());
            if (clip == null && data != null && data.getData() != null) pending.add(data.getData());
            if (pending.isEmpty()) {
                listener.takeFail(new TResult(images), "no image was picked");
                return;
            }
        }
        next();
    }

    private void pick(String action, int max, Uri out, CropOptions options) {
        reset(out, options, max);
        Intent intent = new Intent(action).setDataAndType(
                Intent.ACTION_PICK.equals(action) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : null, "image/*");
        if (max > 1) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        start(intent, REQUEST_PICK);
    }

    private void capture(Uri out, CropOptions options) {
        reset(out, options, 1);
        if (options != null) cropOut = newFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, shared(options == null ? out : cropOut));
        start(intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CAPTURE);
    }

    private void reset(Uri out, CropOptions options, int max) {
        outUri = out;
        crop = options;
        limit = max;
        pending.clear();
        images.clear();
    }

    // Crops the pending images one by one (the first into the caller's Uri), then answers.
    private void next() {
        while (!pending.isEmpty()) {
            Uri source = pending.remove(0);
            if (crop != null) {
                cropOut = outUri != null && images.isEmpty() ? outUri : newFile();
                Uri target = shared(cropOut);
                Intent intent = new Intent("com.android.camera.action.CROP").setDataAndType(shared(source), "image/*")
                        .putExtra("crop", "true").putExtra("return-data", false)
                        .putExtra("outputX", crop.getOutputX()).putExtra("outputY", crop.getOutputY())
                        .putExtra("aspectX", crop.getOutputX()).putExtra("aspectY", crop.getOutputY())
                        .putExtra(MediaStore.EXTRA_OUTPUT, target);
                intent.setClipData(ClipData.newRawUri("output", target));
                start(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION), REQUEST_CROP);
                return;
            }
            String path = localPath(source);
            if (path == null) {
                listener.takeFail(new TResult(images), "the picked image could not be read");
                return;
            }
            images.add(new TImage(path));
        }
        listener.takeSuccess(new TResult(new ArrayList<>(images)));
    }

    private void start(Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.takeFail(new TResult(images), e.getMessage());
        }
    }

    private Uri newFile() {
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        return Uri.fromFile(new File(dir, System.nanoTime() + ".jpg"));
    }

    private Uri shared(Uri uri) {
        if (!"file".equals(uri.getScheme()) || Build.VERSION.SDK_INT < 24) return uri;
        return FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(uri.getPath()));
    }

    // A picked content Uri is copied into a file, since the app reads images by path.
    private String localPath(Uri uri) {
        if ("file".equals(uri.getScheme())) return uri.getPath();
        String path = newFile().getPath();
        try (InputStream in = activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return path;
        } catch (Exception e) {
            return null;
        }
    }
}
