/*
 * Starts the system camera or a content picker through a caller-supplied IntentDispatcher and can
 * send the result through the platform crop activity. It then downsamples the image and writes it
 * as PNG to the path of the output Uri. Instance fields carry state across the activity round
 * trips: uri holds the output target, isCrop decides whether a crop step is inserted, and the
 * scale and crop sizes shape the result. The host must route results to onActivityResult, which
 * uses the request code to advance the flow. A capture or pick either launches a crop request and
 * returns false, or finishes through resizePic and returns true.
 */
package com.dalnebex.callteacher.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 便捷的获取系统相机或相册照片的绘图
 * <p>
 * 使用{@link #takePicture(Uri)}或{@link #selectPicture(Uri)}启动相机或者相册，
 * 并在Activity的{@link Activity#onActivityResult(int, int, Intent)}中调用{@link #onActivityResult(int, int, Intent)}。
 * </p>
 */
public class OriginalSystemCamera {

	/**
	 * Kept only when needBitmap is true; reset recycles it before a new flow starts.
	 */
	private Bitmap bmp;

	/**
	 * -1 means not configured; the first resizePic replaces both with SCALE_X and SCALE_Y for the
	 * rest of this instance's life.
	 */
	private int scaleX = -1;
	private int scaleY = -1;
	/**
	 * Copied from the statics when the instance is constructed.
	 */
	private int cropX = CROP_X;
	private int cropY = CROP_Y;
	private int aspectX = ASPECTX;
	private int aspectY = ASPECTY;

	/**
	 * 是否裁剪
	 */
	private boolean isCrop = false;

	/**
	 * Indicates whether to read the image into bitmap object.
	 */
	private boolean needBitmap = false;

	/**
	 * 输出图片的uri
	 */
	private Uri uri;

	/**
	 * These four codes are the ones isActivityResult recognises, so a host must not reuse them for
	 * its own requests.
	 */
	public final static int REQUEST_CAPTURE_IMAGE = 1;
	public final static int CROP_FROM_CAMERA = 2;
	public final static int REQUEST_SELECT_IMAGE = 3;
	public final static int CROP_FROM_SELECT_IMAGE = 4;

	/*
	 * 默认缩放尺寸
	 */
	private static int SCALE_X = 800;
	private static int SCALE_Y = 480;
	/*
	 * 默认裁剪尺寸
	 */
	private static int CROP_X = 400;
	private static int CROP_Y = 400;

	/*
	 * 剪裁的比例
	 */
	private static int ASPECTX = 1;
	private static int ASPECTY = 1;

	/**
	 * Changes defaults for instances created afterwards only; existing objects keep the values
	 * copied when they were constructed.
	 */
	public static void configASPECT(int x, int y) {
		ASPECTX = x;
		ASPECTY = y;
	}

	public static void configCROP(int x, int y) {
		CROP_X = x;
		CROP_Y = y;
	}

	public void configCrop(boolean b) {
		isCrop = b;
	}

	/**
	 * Both values are compared as a min and max pair in resizePic, so their order does not matter;
	 * passing -1 for either restores the defaults on the next resize.
	 */
	public void configResize(int width, int height) {
		scaleX = width;
		scaleY = height;
	}

	private void reset() {
		if (null != bmp) {
			bmp.recycle();
			bmp = null;
		}
		uri = null;
	}

	private Activity mActivity;
	private IntentDispatcher dispatcher;

	/**
	 * 此工具类替代的intent调度器
	 * 
	 */
	public interface IntentDispatcher {
		void startActivityForResult(Intent intent, int requestCode);
	}

	/**
	 * 实例化一个系统照相工具的对象
	 * 
	 * @param activity
	 * @param dispatcher
	 */
	public OriginalSystemCamera(Activity activity, IntentDispatcher dispatcher) {
		if (dispatcher == null)
			throw new IllegalArgumentException("dispatcher can not be null");
		mActivity = activity;
		this.dispatcher = dispatcher;
	}

	/**
	 * 拍照，此方法调用相机，可以进行拍摄照片。
	 * 
	 * @param imageUri
	 * @throws IllegalArgumentException
	 */
	public void takePicture(Uri imageUri) throws IllegalArgumentException {

		// State is cleared before the null check, so even a rejected call drops the previous
		// bitmap and target.
		reset();

		if (imageUri == null)
			throw new IllegalArgumentException("uri can not be null");

		uri = imageUri;
		Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes the photo to uri, and the later resize reads from and overwrites that
		// same file.
		captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		dispatcher.startActivityForResult(captrueIntent, REQUEST_CAPTURE_IMAGE);
	}

	/**
	 * 从相册选择照片
	 * 
	 * @param imageUri
	 */
	public void selectPicture(Uri imageUri) {
		reset();
		uri = imageUri;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		Intent wrapperIntent = Intent.createChooser(intent, "选择一张图片");
		dispatcher.startActivityForResult(wrapperIntent, REQUEST_SELECT_IMAGE);
	}

	public boolean isActivityResult(int requestCode) {
		// Lets the host check whether a request code belongs to this helper before forwarding the
		// result.
		return requestCode == REQUEST_CAPTURE_IMAGE || requestCode == CROP_FROM_CAMERA || requestCode == REQUEST_SELECT_IMAGE || requestCode == CROP_FROM_SELECT_IMAGE;
	}
	
	/**
	 * 在Activity中调用此方法
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns true when the flow is finished and the output file has been written if possible.
		// Returns false when a crop screen was launched instead, the capture was cancelled or the
		// pick failed. resultCode is examined only for the camera capture.
		switch (requestCode) {
		case REQUEST_CAPTURE_IMAGE:
			if (resultCode != Activity.RESULT_OK) {
				return false;
			}
			// 根据是否剪裁返回
			if (isCrop) {
				/**
				 * 裁剪图片之后再显示
				 */
				Intent crop_intent = new Intent("com.android.camera.action.CROP");
				crop_intent.putExtra("crop", "true");
				// The crop reads from and writes to the same uri, so the captured file is replaced
				// by the cropped image, which CROP_FROM_CAMERA then resizes.
				crop_intent.setDataAndType(uri, "image/*");
				crop_intent.putExtra("scale", true);
				crop_intent.putExtra("noFaceDetection", true);
				crop_intent.putExtra("outputX", cropX);
				crop_intent.putExtra("outputY", cropY);
				crop_intent.putExtra("aspectX", aspectX);
				crop_intent.putExtra("aspectY", aspectY);
				crop_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				crop_intent.putExtra("return-data", false);
				dispatcher.startActivityForResult(crop_intent, CROP_FROM_CAMERA);
				return false;
			} else {
				bmp = resizePic(uri, uri);
				// resizePic has already written the file at uri; this only decides whether the
				// bitmap is also kept.
				if (bmp == null || !needBitmap) {
					bmp = null;
				}
			}
			return true;
		case CROP_FROM_CAMERA:
			bmp = resizePic(uri, uri);
			if (bmp == null || !needBitmap) {
				bmp = null;
			}
			return true;
		case CROP_FROM_SELECT_IMAGE:
			bmp = resizePic(uri, uri);
			if (bmp == null || !needBitmap) {
				bmp = null;
			}
			return true;
		case REQUEST_SELECT_IMAGE:
			Cursor cursor = null;
			try {
				String path = null;
				// A missing data Intent or Uri throws here, and the catch below returns false.
				String fullPath = data.getData().toString();
				if (fullPath.startsWith("content://")) {
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					cursor = mActivity.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					if (null != cursor) {
						cursor.moveToFirst();
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						int index = columnIndex;
						path = cursor.getString(index);
					}

				} else if (fullPath.startsWith("file://")) {
					path = data.getData().getPath();
				} else {
					return true;
				}

				// If no path was found, new File(null) throws and the catch returns false.
				Uri src = Uri.fromFile(new File(path));
				if (isCrop) {

					/**
					 * 裁剪图片之后再显示
					 */
					Intent crop_intent = new Intent("com.android.camera.action.CROP");
					crop_intent.putExtra("crop", "true");
					crop_intent.putExtra("noFaceDetection", true);
					crop_intent.putExtra("scale", true);
					crop_intent.setDataAndType(src, "image/*");
					crop_intent.putExtra("outputX", cropX);
					crop_intent.putExtra("outputY", cropY);
					crop_intent.putExtra("aspectX", aspectX);
					crop_intent.putExtra("aspectY", aspectY);
					// Unlike the camera case, the crop reads the picked file src and writes into
					// uri, so the picked original is left unchanged.
					crop_intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					crop_intent.putExtra("return-data", false);
					dispatcher.startActivityForResult(crop_intent, CROP_FROM_SELECT_IMAGE);
					return false;
				} else {
					bmp = resizePic(src, uri);
					if (bmp == null || !needBitmap) {
						bmp = null;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			} finally {
				if (null != cursor) {
					// Runs on every exit from this case, including the early returns.
					cursor.close();
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * 压缩存入到SD卡
	 * 
	 * @param src
	 * @param target
	 */
	private Bitmap resizePic(Uri src, Uri target) {

		// Only the path of src is used, so the Uri must name a local file; this first decode reads
		// just the dimensions into options.
		String path = src.getPath();

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		Bitmap temBitmap = null;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth;
		int h = options.outHeight;
		float scale = 1;

		if (-1 == scaleX || -1 == scaleY) {
			scaleX = SCALE_X;
			scaleY = SCALE_Y;
		}

		// Example with a 3264x2448 photo and the 800x480 default: scale1 = 2448/480 = 5.1 and
		// scale2 = 3264/800 = 4.08, so scale = 4.08 and inSampleSize becomes 4. After sampling the
		// image is 816x612, and the second pass gives min(480/612, 800/816) = 0.784, ending near
		// 640x480.
		float scale1 = (float) 1 * Math.min(w, h) / Math.min(scaleX, scaleY);
		float scale2 = (float) 1 * Math.max(w, h) / Math.max(scaleX, scaleY);
		scale = Math.min(scale1, scale2);

		float filterScale = 1;
		if (scale > 1) {

			filterScale = scale;
		}

		BitmapFactory.Options options2 = new BitmapFactory.Options();
		options2.inJustDecodeBounds = false;
		options2.inDither = false;
		// The fractional factor is truncated to an int before being used as the sample size.
		options2.inSampleSize = (int) filterScale;
		options2.inScaled = false;
		options2.inPreferredConfig = Bitmap.Config.ARGB_8888;
		temBitmap = BitmapFactory.decodeFile(path, options2);

		if (null == temBitmap) {
			return null;
		}
		Bitmap bmp = null;
		if (scale > 1) {
			// Finds the size after sampling and the extra scale needed to fit the box. When scale
			// is at most 1, meaning the short or the long side already fits, the image keeps its
			// decoded size.
			float actualW = w * 1.0f / (int) filterScale;
			float actualH = h * 1.0f / (int) filterScale;
			scale1 = (float) 1 * Math.min(scaleX, scaleY) / Math.min(actualW, actualH);
			scale2 = (float) 1 * Math.max(scaleX, scaleY) / Math.max(actualW, actualH);
			scale = Math.min(scale1, scale2);
		} else {
			scale = 1;
		}
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		bmp = Bitmap.createBitmap(temBitmap, 0, 0, temBitmap.getWidth(), temBitmap.getHeight(), m, true);

		File file = new File(target.getPath());
		// When the PNG cannot be written the bitmap is recycled and null is returned, so a failed
		// write looks the same as a failed decode.
		if (!writeFile(bmp, file)) {
			bmp.recycle();
			bmp = null;
		}
		return bmp;
	}

	/**
	 * 写文件
	 * 
	 * @param bmp
	 * @param f
	 */
	private boolean writeFile(Bitmap bmp, File f) {
		if (null == bmp) {
			return false;
		}

		FileOutputStream fos = null;
		// The target directory is not created; if it is missing, nothing is written and false is
		// returned.
		if (f.getParentFile().exists()) {
			try {
				fos = new FileOutputStream(f);
				// PNG is lossless, so the quality argument of 100 does not change the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					try {
						fos.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return false;
	}
}
