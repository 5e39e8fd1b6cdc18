/*
 * Downloads an image from a URL on a background thread, decodes it into a Bitmap, saves a PNG copy
 * in the image cache directory, and shows the result in the ImageView passed to the constructor.
 * doInBackground hands the first parameter to returnBitMap, which does the network work and the
 * cache write. onPostExecute then runs on the UI thread and shows either the bitmap or a failure
 * drawable. The cache file is named by the URL string's hashCode, so the same URL always maps to
 * the same file name.
 */
package com.dalnebex.callteacher.activity.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.dalnebex.callteacher.mobile.R;
import com.dalnebex.callteacher.utils.CacheFileDirUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 下载头像并显示到ImageView
 */

public class AvatarTask extends AsyncTask<String, Void, Bitmap> {

	/**
	 * Target view; it is only touched in onPostExecute, on the UI thread, after the download
	 * finishes.
	 */
	private ImageView avatar;

	public AvatarTask(ImageView avatar) {
		this.avatar = avatar;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// Only the first argument is read, so execute must be given at least one URL.
		return returnBitMap(params[0]);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		try {
			// A null result means building the URL, connecting or decoding failed.
			if (result != null)
				avatar.setImageBitmap(result);
			else
				avatar.setImageResource(R.drawable.image_load_failed);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public Bitmap returnBitMap(String url) {
		Log.d("", "download net picture :" + url);
		URL myFileUrl = null;
		Bitmap bitmap = null;
		try {
			myFileUrl = new URL(URLEncoder.encode(url, "UTF-8").replaceAll(
					"%3A", ":").replaceAll("%2F", "/"));
		} catch (MalformedURLException e) {
			e.printStackTrace();

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// No usable URL, so null is returned and the failure drawable is shown.
		if (myFileUrl == null) {
			return bitmap;
		}
		HttpURLConnection conn = null;
		InputStream is = null;
		try {
			conn = (HttpURLConnection) myFileUrl
					.openConnection();
			conn.setDoInput(true);
			conn.connect();
			is = conn.getInputStream();
			// decodeStream gives null for data that is not an image; writeFile then writes
			// nothing.
			bitmap = BitmapFactory.decodeStream(is);
			// The name comes from the unencoded url's hashCode, which can be negative, such as
			// "-1234567".
			writeFile(
					bitmap,
					new File(CacheFileDirUtil.getInstance().getImageCacheDir()
							+ "/" + url.hashCode()));
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// The stream and connection are released in finally whether or not decoding succeeded;
			// a close error is ignored.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		return bitmap;
	}

	/**
	 * 将bitmap对象写入文件
	 * 
	 * @param bmp
	 *            : bitmap对象
	 * @param f
	 *            ：将要写入的文件
	 * @return 是否写入成功
	 */
	private boolean writeFile(Bitmap bmp, File f) {
		boolean result = false;
		// Writes only a non-null bitmap, and only when the cache directory already exists; the
		// directory is not created here.
		if (null != bmp && f.getParentFile().exists()) {
			FileOutputStream outStream = null;
			try {
				outStream = new FileOutputStream(f);
				// PNG is lossless, so the quality value of 100 has no effect on the output.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, outStream);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != outStream) {
					try {
						outStream.close();
						outStream = null;
					} catch (Exception e) {
					}
				}
			}
		}
		return result;
	}

}
