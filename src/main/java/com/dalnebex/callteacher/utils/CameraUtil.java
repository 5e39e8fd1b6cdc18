/*
 * Gets a picture from the camera or the gallery, optionally passes it through the system crop
 * activity, then scales it toward the configured output width and can save it as a PNG. The host
 * Activity or Fragment calls takePicture or selectPicture, then forwards its onActivityResult
 * calls here. A crop step answers with a second request code, and that answer comes back through
 * the same method. The target Uri given at the start is kept in the instance and serves as the
 * camera output, the crop output and the save target.
 */
package com.dalnebex.callteacher.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraUtil {
	private static final String TAG = CameraUtil.class.getName();
	/**
	 * 拍摄图片请求码
	 */
	public static final int REQUEST_CAPTURE_IMAGE = 1;
	public static final int CROP_FROM_CAMERA = 2;
	/**
	 * 选择图片请求码
	 */
	public static final int REQUEST_SELECT_IMAGE = 3;
	public static final int CROP_FROM_SELECT_IMAGE = 4;

	/**
	 * These fields are static, so configOutput and configScale change the crop size and aspect
	 * ratio for every instance, not only this one.
	 */
	private static int CROP_X = 400;
	private static int CROP_Y = 400;
	private static int ASPECTX = 1;
	private static int ASPECTY = 1;

	private Activity mActivity;
	private Fragment mFragment;

	/**
	 * When isCrop is true, a camera or gallery result starts the crop activity instead of
	 * returning a bitmap. isCach decides whether resizePic writes the result to the target file or
	 * deletes that file.
	 */
	private boolean isCrop = true;
	private boolean isCach = true;
	private Bitmap bmp;
	private Uri uri;
	
	private final int MODEL_FRAGMENT = 1;
	private final int MODEL_ACTIVITY = 2; 

	/**
	 * Decides whether intents are started from mFragment or mActivity; both constructors set it,
	 * so the default branches below do nothing.
	 */
	private int model = -1;

	public CameraUtil(Activity activity) {
		this.mActivity = activity;
		this.model = MODEL_ACTIVITY;
	}

	public CameraUtil(Fragment fragment) {
		this.mFragment = fragment;
		this.model = MODEL_FRAGMENT;
	}

	public void configOutput(int x, int y) {
		this.CROP_X = x;
		this.CROP_Y = y;
	}

	public void configScale(int x, int y) {
		ASPECTX = x;
		ASPECTY = y;
	}

	public void setCrop(boolean crop) {
		this.isCrop = crop;
	}

	public void setCach(boolean cach) {
		this.isCach = cach;
	}

	public Bitmap getBmp() {
		return this.bmp;
	}

	public Uri getUri() {
		return this.uri;
	}

	/**
	 * Recycles the previous bitmap, so a bitmap returned earlier by getBmp must not be used after
	 * a new takePicture or selectPicture.
	 */
	private void reset() {
		if (bmp != null) {
			bmp.recycle();
			bmp = null;
		}
		uri = null;
	}

	/**
	 * The camera writes the full image to uri, and the same uri is later the crop input and
	 * output. resizePic reads it through getPath and decodeFile, so it must point to a real file
	 * path.
	 */
	public void takePicture(Uri uri) throws IllegalArgumentException {
		reset();
		if (uri == null)
			throw new IllegalArgumentException("uri can not be null");
		this.uri = uri;
		Intent captrueIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		captrueIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.uri);
		switch (model) {
		case MODEL_FRAGMENT:
			mFragment.startActivityForResult(captrueIntent,
					REQUEST_CAPTURE_IMAGE);
			break;
		case MODEL_ACTIVITY:
			mActivity.startActivityForResult(captrueIntent,
					REQUEST_CAPTURE_IMAGE);
			break;
		default:
			break;
		}
	}

	// 启动手机相册
	public void selectPicture(Uri uri) {
		// The uri is not checked here; it becomes the crop output and the file that resizePic
		// writes for the picked image.
		reset();
		this.uri = uri;
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		switch (model) {
		case MODEL_FRAGMENT:
			mFragment.startActivityForResult(
					Intent.createChooser(intent, "选择一张图片"),
					REQUEST_SELECT_IMAGE);
			break;
		case MODEL_ACTIVITY:
			mActivity.startActivityForResult(
					Intent.createChooser(intent, "选择一张图片"),
					REQUEST_SELECT_IMAGE);
			break;
		default:
			break;
		}
	}

	/**
	 * 返回true --> 图片已处理,可通过getBmp获取; false --> 未得到图片或已启动裁剪
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results return false and leave bmp null, as reset left it.
		if (resultCode != Activity.RESULT_OK)
			return false;
		String path = null;
		Intent intent;
		switch (requestCode) {
		case REQUEST_CAPTURE_IMAGE:
			if (isCrop) {
				intent = new Intent("com.android.camera.action.CROP");
				intent.putExtra("crop", "true");
				intent.setDataAndType(uri, "image/*");
				intent.putExtra("scale", true);
				intent.putExtra("noFaceDetection", true);
				intent.putExtra("outputX", CROP_X);
				intent.putExtra("outputY", CROP_Y);
				intent.putExtra("aspectX", ASPECTX);
				intent.putExtra("aspectY", ASPECTY);
				intent.putExtra("output", uri);
				intent.putExtra("return-data", false);
				switch (model) {
				case MODEL_FRAGMENT:
					mFragment.startActivityForResult(intent, CROP_FROM_CAMERA);
					break;
				case MODEL_ACTIVITY:
					mActivity.startActivityForResult(intent, CROP_FROM_CAMERA);
					break;
				default:
					break;
				}
				// A false result here means the crop has started; its result comes back later as
				// CROP_FROM_CAMERA.
				return false;
			} else {
				bmp = resizePic(uri, uri);
				return true;
			}
		case CROP_FROM_CAMERA:
			// The crop activity wrote into uri, so the cropped image is read and rewritten at the
			// same path.
			bmp = resizePic(uri, uri);
			return true;
		case REQUEST_SELECT_IMAGE:
			Cursor cursor = null;
			try {
				// A content Uri is resolved to a file path through the MediaStore DATA column, and
				// a file Uri already holds the path. Any other scheme ends with false.
				if (data.getData().toString().startsWith("content://")) {
					Uri selectedImage = data.getData();
					switch (model) {
					case MODEL_FRAGMENT:
						cursor = mFragment.getActivity().getContentResolver()
								.query(selectedImage,
										new String[] { MediaStore.Images.Media.DATA },
										null, null, null);
						break;
					case MODEL_ACTIVITY:
						cursor = mActivity
								.getContentResolver()
								.query(selectedImage,
										new String[] { MediaStore.Images.Media.DATA },
										null, null, null);
						break;
					default:
						break;
					}
					if (cursor != null) {
						cursor.moveToFirst();
						int columnIndex = cursor
								.getColumnIndex(MediaStore.Images.Media.DATA);
						path = cursor.getString(columnIndex);
					}
				} else if (data.getData().toString().startsWith("file://")) {
					path = data.getData().getPath();
				} else {
					return false;
				}
				// A null data or a null path throws inside this try; the exception is caught, the
				// cursor is closed, and the method returns false.
				Uri sourceFileUri = Uri.fromFile(new File(path));
				if (isCrop) {
					intent = new Intent("com.android.camera.action.CROP");
					intent.putExtra("crop", "true");
					intent.putExtra("noFaceDetection", true);
					intent.putExtra("scale", true);
					intent.setDataAndType(sourceFileUri, "image/*");
					intent.putExtra("outputX", CROP_X);
					intent.putExtra("outputY", CROP_Y);
					intent.putExtra("aspectX", ASPECTX);
					intent.putExtra("aspectY", ASPECTY);
					intent.putExtra("output", uri);
					intent.putExtra("return-data", false);
					switch (model) {
					case MODEL_FRAGMENT:
						mFragment
								.startActivityForResult(intent,
										CROP_FROM_SELECT_IMAGE);
						break;
					case MODEL_ACTIVITY:
						mActivity
								.startActivityForResult(intent,
										CROP_FROM_SELECT_IMAGE);
						break;
					default:
						break;
					}
					return false;
				} else {
					// Without cropping, the picked file is the source and uri is only the save
					// target.
					bmp = resizePic(sourceFileUri, uri);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
			}
			// This line is reached only after an exception in the gallery branch.
			break;
		case CROP_FROM_SELECT_IMAGE:
			bmp = resizePic(uri, uri);
			return true;
		}
		return false;
	}

	/**
	 * Only a 90-degree EXIF orientation counts; 180, 270 and read failures are all treated as not
	 * rotated.
	 */
	private boolean isRotateImage(String picPath) {
		// 定义一个ExifInterface
		ExifInterface exifInterface;
		try {
			exifInterface = new ExifInterface(picPath);
			int orientation = exifInterface.getAttributeInt(
					ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90){
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Reads the image bounds first and halves the width through inSampleSize until it is near the
	 * target. A matrix then scales the decoded bitmap to the target width, rotates it when needed,
	 * and saves or discards the file.
	 */
	private Bitmap resizePic(Uri sourceFile, Uri objectFile) {
		String filePath = sourceFile.getPath();
		boolean isRotate=isRotateImage(filePath);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, opts);
		// For a 90-degree image the stored height becomes the width after rotation, so the height
		// is what gets compared with CROP_X.
		int bitmap_width;
		if(isRotate)
			 bitmap_width = opts.outHeight;
		else
			bitmap_width = opts.outWidth;

		// 原图片宽、标准宽中较小者
		int bitmap_max_width = bitmap_width < CROP_X ? bitmap_width
				: CROP_X;

		// A zero width means the bounds decode failed, so nothing is decoded and null is returned.
		if (bitmap_width > 0 && bitmap_max_width > 0) {
			int inSampleSize = 1;

			// Example with width 1600 and CROP_X 400: the loop stops at 800 with sample 2. Then
			// 800 - 400 = 400 exceeds 200, so one more halving gives 400, sample 4 and a scale of
			// 1.
			while ((bitmap_width / 2) > bitmap_max_width) {
				bitmap_width /= 2;
				inSampleSize *= 2;
			}

			// The extra halving happens only when the width is still more than 1.5 times the
			// target. The halved width then lies between about 0.75 and 1 times the target, and
			// the matrix enlarges it.
			if (bitmap_width - bitmap_max_width > bitmap_max_width / 2) {
				bitmap_width /= 2;
				inSampleSize *= 2;
			}

			// With 375 this is 400 / 375 ≈ 1.07, applied to the decoded bitmap.
			float scaleSize = (1.0F * bitmap_max_width) / bitmap_width;

			// This second pass decodes the pixels at the chosen sample size, in ARGB_8888 and
			// without density scaling.
			opts.inJustDecodeBounds = false;
			opts.inDither = false;
			opts.inSampleSize = inSampleSize;
			opts.inScaled = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

			Bitmap bitmap = BitmapFactory.decodeFile(filePath, opts);
			if (bitmap == null) {
				return null;
			}
			Matrix mx = new Matrix();

			// The scale is applied before the rotation, and both go through a single filtered
			// createBitmap call.
			mx.postScale(scaleSize, scaleSize);
			if(isRotate)
				mx.postRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), mx, true);

			File file = new File(objectFile.getPath());
			// With caching off, any existing target file is deleted, so the camera or crop output
			// at that path is removed.
			if (isCach) {
				writeFile(bitmap, file);
			} else {
				if (file.exists())
					file.delete();
			}
			return bitmap;
		}
		return null;
	}

	private void writeFile(Bitmap bmp, File file) {
		// Nothing is written when the parent folder is missing; otherwise the image is stored as a
		// PNG at quality 100, replacing the file.
		if (bmp != null && file.getParentFile().exists()) {
			Log.d(TAG, "--store local image :--" + file.getAbsolutePath());

			FileOutputStream out = null;
			try {
				out = new FileOutputStream(file);
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
			}

		} else {
			Log.d(TAG, "--can not store image:--");
		}
	}
}
