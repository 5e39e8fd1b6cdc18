/*
 * Asks the update server whether a newer build exists, then on the UI thread either offers a
 * dialog that opens the download link or reports the status in a toast. doInBackground sends the
 * installed versionCode, parses the JSON reply and reduces it to one string: a download URL, the
 * NO_NEWVERSION marker, or "" on failure. onPostExecute branches on that string. showToast decides
 * whether the no-update and failure outcomes are shown; a newer version always shows the dialog.
 */
package com.dalnebex.callteacher.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;

import com.dalnebex.callteacher.utils.AlertUtils;
import com.dalnebex.callteacher.utils.HttpUtils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 检查应用更新
 */
public class CheckUpdateTask extends AsyncTask<Void, Void, String> {

	/**
	 * Marker returned by doInBackground; onPostExecute tests for it with contains, not equals.
	 */
	protected static final String NO_NEWVERSION = "no_new_version";
	private Activity activity;
	// 是否提示最后一个版本
	private boolean showToast = false;

	public CheckUpdateTask(Activity activity, boolean showToast) {
		this.activity = activity;
		this.showToast = showToast;
	}

	@Override
	protected void onPostExecute(final String newVersionUrl) {
		// Never null here, because every path of doInBackground returns a non-null string.
		if (newVersionUrl.contains(NO_NEWVERSION)) {
			if (showToast)
				AlertUtils.showToast(activity, "已经是最新版本");
		} else {
			if (!newVersionUrl.isEmpty()) {
				DialogInterface.OnClickListener lis = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_VIEW hands the download URL to whichever app handles it, and the
						// activity stays open.
						Uri uri = Uri.parse(newVersionUrl);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						activity.startActivity(intent);
						dialog.dismiss();
					}
				};

				new AlertDialog.Builder(activity).setTitle("有新的版本，现在下载升级吗？")
						.setPositiveButton("升级", lis)
						.setNegativeButton("以后再说", null).show();
			} else {
				if (showToast) {
					AlertUtils.showToast(activity, "检测失败，请重试");
				}
			}

		}
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			String packageName = activity.getPackageName();
			PackageInfo pi = activity.getPackageManager().getPackageInfo(
					packageName, 0);
			int code = pi.versionCode;
			HashMap<String, String> data = new HashMap<String, String>();
			data.put("currentAppVersionCode", String.valueOf(code));
			String json = HttpUtils
					.executeGetRequest(
							"http://update-server.example/app/android/app-update",
							data);
			// The reply is read in one of two shapes: an "appConfig" object with version details,
			// or a top-level "update-available" flag.
			JSONObject object = new JSONObject(json);
			JSONObject appConfig = object.optJSONObject("appConfig");
			if (null != appConfig) {
				String url = appConfig.optString("apkFileURL");
				int newVersionCode = appConfig.optInt("versionCode");
				// Example: installed 12 and server 13 gives the download URL; server 12 or lower
				// gives NO_NEWVERSION.
				if (newVersionCode > code) {
					return "http://update-server.example/" + url;
				} else {
					return NO_NEWVERSION;
				}
			} else {
				// optBoolean gives false when the key is missing, so a missing flag also means no
				// new version; a true flag falls through to the empty result.
				Boolean need = object.optBoolean("update-available");
				if (null != need && !need) {
					return NO_NEWVERSION;
				}
			}
		} catch (Exception ex) {
		}
		// Empty string means failure, including any exception swallowed above (package lookup,
		// network or JSON).
		return "";
	}

}
