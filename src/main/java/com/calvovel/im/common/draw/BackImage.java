package com.calvovel.im.common.draw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

import com.calvovel.im.common.ConstantsChild;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 画板背景图片: a picture file under the board's shapes. picPath is a local path (absolute, or
 * relative to ConstantsChild.ROOM_FILE_MAIN_PATH, as "images/room-U-C/a.jpg" in the commands the
 * student sends) or the URL the upload server gave back. "" means no picture.
 */
public class BackImage {

	private String picPath = "";
	private Bitmap bitmap;
	/** The picture scaled to fit the board's base size (MySet.baseWidth x baseHeight). */
	private Bitmap matrixBitmap;

	public BackImage() {
	}

	/**
	 * Loads the picture at picPath; with no such file there is no bitmap.
	 */
	public BackImage(String picPath) {
		this.picPath = picPath;
		if (picPath == null || picPath.length() == 0 || picPath.contains("://"))
			return;
		File file = localFile(picPath);
		if (!file.isFile())
			return;
		bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			float scale = Math.min((float) MySet.baseWidth / bitmap.getWidth(),
					(float) MySet.baseHeight / bitmap.getHeight());
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrixBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}
	}

	private static File localFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(ConstantsChild.ROOM_FILE_MAIN_PATH, path);
	}

	/**
	 * Reads picPath from the JSON. With a baseDir (a replay's unzipped folder) the picture is the
	 * file of the same name in baseDir; else a relative local path is made absolute.
	 *
	 * @return this
	 */
	public Object fromJSON(String json, String baseDir) {
		try {
			picPath = new JSONObject(json).getString("picPath");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (baseDir != null)
			picPath = new File(baseDir, picPath.substring(picPath.lastIndexOf('/') + 1)).getPath();
		else if (picPath.length() > 0 && !picPath.contains("://"))
			picPath = localFile(picPath).getPath();
		return this;
	}

	public String toJSON() {
		JSONObject obj = new JSONObject();
		try {
			obj.put("picPath", picPath);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}

	/**
	 * Draws the picture from the board's top left corner, zoomed like the shapes when MySet.rate is
	 * above 1.
	 */
	public void draw(Canvas canvas) {
		if (matrixBitmap == null || matrixBitmap.isRecycled())
			return;
		if (MySet.rate > 1) {
			RectF dst = new RectF(-MySet.originPoint.x, -MySet.originPoint.y,
					(float) (-MySet.originPoint.x + matrixBitmap.getWidth() * MySet.rate * MySet.widthScale),
					(float) (-MySet.originPoint.y + matrixBitmap.getHeight() * MySet.rate * MySet.heightScale));
			canvas.drawBitmap(matrixBitmap, null, dst, null);
		} else {
			canvas.drawBitmap(matrixBitmap, 0, 0, null);
		}
	}

	public String getPicPath() {
		return picPath;
	}

	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public Bitmap getMatrixBitmap() {
		return matrixBitmap;
	}
}
