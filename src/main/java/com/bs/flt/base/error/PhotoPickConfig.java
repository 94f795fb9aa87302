/*
 * Holds photo options and turns them into calls on a TakePhoto instance. pick and capture each
 * first build a timestamped output Uri. Building it also pushes the compression and
 * TakePhotoOptions settings onto the TakePhoto. Each method then calls the crop or plain variant
 * of the matching TakePhoto method, chosen by cropEnabled. For picking, pickMaxCount and
 * pickFromDocuments choose the source.
 */
package com.bs.flt.base.error;

import android.net.Uri;
import android.os.Environment;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.LubanOptions;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.File;

/**
 * 说明：拍照/选择照片配置类
 */
public class PhotoPickConfig {
	private String folder;//文件保存路径
	private boolean cropEnabled = true;//是否剪裁，默认剪裁
	private boolean ownCrop = false;//是否使用自己剪裁工具
	private int cropWidth = 800;//剪裁宽度
	private int cropHeight = 600;//剪裁高度
	private boolean compressDisabled = true;//为true时关闭压缩
	private boolean showCompressDialog = true;//是否显示压缩弹框
	private boolean useCompressConfigBuilder = false;//是否使用CompressConfig.Builder压缩，否则使用鲁班压缩
	private int maxSize = 100 * 1024;//最大图片大小，压缩工具的参数
	private int maxWidth = 800;//最大图片宽度，压缩工具的参数
	private int maxHeight = 600;//最大图片高度，压缩工具的参数
	private boolean useOwnGallery = false;//是否使用自己的界面，如果为false，则使用手机自带的图片选择界面
	private int pickMaxCount = 1;//图片选择最大数量
	private boolean pickFromDocuments = true;//是否选择文件
	private boolean correctImage = true;//是否矫正图片（纠正角度）
	private boolean reserveRaw = false;//是否保留原图
	
	public PhotoPickConfig(String folder){
		this.folder = folder;
	}

    /**
     * 拾取图片
     */
	public void pick(TakePhoto takePhoto) {
		// This runs even on branches that never use the Uri (multi-pick and the plain document or
		// gallery picks), because it is also what applies the compress and photo options.
		Uri imageUri = createOutputUri(takePhoto);
		// Multi-pick takes priority: when pickMaxCount is above 1, pickFromDocuments is not
		// consulted.
		if (pickMaxCount > 1){
			//多图操作
			if (cropEnabled){
				takePhoto.onPickMultipleWithCrop(pickMaxCount, buildCropOptions());
			}else{
				takePhoto.onPickMultiple(pickMaxCount);
			}
		}else if (pickFromDocuments){//选择来自文档
			if (cropEnabled){
				takePhoto.onPickFromDocumentsWithCrop(imageUri, buildCropOptions());
			}else{
				takePhoto.onPickFromDocuments();
			}
		}else{//来自相册
			if (cropEnabled){
				takePhoto.onPickFromGalleryWithCrop(imageUri, buildCropOptions());
			}else{
				takePhoto.onPickFromGallery();
			}
		}
	}

    /**
     * 拍照
     */
	public void capture(TakePhoto takePhoto) {
		Uri imageUri = createOutputUri(takePhoto);
		if (cropEnabled){
			takePhoto.onPickFromCaptureWithCrop(imageUri, buildCropOptions());
		}else{
			takePhoto.onPickFromCapture(imageUri);
		}
	}

    /**
     * 生成保存图片路径
     */
	private Uri createOutputUri(TakePhoto takePhoto) {
		// The path is the external storage root, then folder, then the current milliseconds as the
		// file name. For example, folder "photos" at 12345 ms gives photos/12345.jpg under that
		// root. Two calls in the same millisecond get the same name.
		File file = new File(Environment.getExternalStorageDirectory(), String.format("/%s/%d.jpg", folder, System.currentTimeMillis()));
		// Missing parent folders are created so the image can be written to that path.
		if (!file.getParentFile().exists())file.getParentFile().mkdirs();
		Uri imageUri = Uri.fromFile(file);
		applyCompressOptions(takePhoto);
		applyTakePhotoOptions(takePhoto);
		return imageUri;
	}

    /**
     * 生成剪裁配置类
     */
	private CropOptions buildCropOptions(){
		// Returns null when cropping is off, but every caller reaches this only with cropEnabled
		// true.
		CropOptions cropOptions = null;
		if (cropEnabled) {
			CropOptions.Builder builder = new CropOptions.Builder();
			//宽高
			builder.setOutputX(cropWidth).setOutputY(cropHeight);
			builder.setWithOwnCrop(ownCrop);
			cropOptions = builder.create();
		}
		return cropOptions;
	}

    /**
     * 自定义TakePhotoOptions
     */
	private void applyTakePhotoOptions(TakePhoto takePhoto){
		TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
		// Each flag is set only when true, so a false field leaves the builder's default in place.
		if (useOwnGallery){
			builder.setWithOwnGallery(true);//是否使用自己的界面
		}
		if (correctImage) {
			builder.setCorrectImage(true);//矫正角度
		}
		takePhoto.setTakePhotoOptions(builder.create());
	}

    /**
     * 启用自己需要压缩配置
     */
	private void applyCompressOptions(TakePhoto takePhoto){
		// compressDisabled starts as true, so unless it is changed, the else branch turns
		// compression off.
		if (!compressDisabled) {//启用压缩
			CompressConfig config = null;
			int width = maxWidth;//宽
			int height = maxHeight;//高
			int size = maxSize;//最大大小
			if (useCompressConfigBuilder) {//使用cf压缩框架
				// The max pixel is the larger of the two limits, so 800 by 600 gives 800.
				config = new CompressConfig.Builder().setMaxSize(size).setMaxPixel(width >= height ? width : height).enableReserveRaw(reserveRaw).create();
			} else {//使用鲁班压缩框架
				// The Luban path passes width, height and size separately. reserveRaw is applied
				// to the returned config afterwards.
				LubanOptions option = new LubanOptions.Builder().setGear(4).setMaxHeight(height).setMaxWidth(width).setMaxSize(size).create();
				config = CompressConfig.ofLuban(option);
				config.enableReserveRaw(reserveRaw);
			}
			takePhoto.onEnableCompress(config, showCompressDialog);
		}else{//关闭压缩
			takePhoto.onEnableCompress(null, false);
		}
	}
}
