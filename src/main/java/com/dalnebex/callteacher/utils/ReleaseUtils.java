/*
 * Checks a remote release list for a newer build of the running app and takes the user through
 * downloading and installing it. Both check methods fetch the list on a background thread through
 * getReleaseObject and getUrlResponse. They then post back through a Handler made on the calling
 * thread, compare the installed versionCode and call showDialog when the app is older. Accepting
 * the dialog runs update: it shows a progress dialog, downloads the APK into TEMP_PATH on a worker
 * thread, keeps the file only if hasInstalledSignature matches, then opens the installer through
 * openFile and finishes the activity. new Handler() binds to the calling thread's Looper, so the
 * entry points belong on the UI thread, where the posted dialogs and toasts must run.
 */
package com.dalnebex.callteacher.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

// 版本更新检查
public class ReleaseUtils {

    private static final String LOG_TAG = "ReleaseUtils";

    public static final String RELEASE_HOME = "http://release.example/";

    /**
     * The endpoint whose JSON array body getReleaseObject parses, one object per package.
     */
    public static final String RELEASE_URL = RELEASE_HOME + "app/phone/release";

    /**
     * Download directory on external storage; the download method deletes its existing files
     * before writing each new APK.
     */
    public static final String TEMP_PATH = Environment.getExternalStorageDirectory()
            + "/hjx/updateself/";

    // 检查更新，如若不是最新的话，则会显示对话框
    // 如若是最新的话，则会会提示当前是最新版本
    public static void checkUpdateWithMessage(final Activity homeActivity) {
        try {
            final Handler hanlder = new Handler();
            final String packageName = homeActivity.getPackageName();
            // The network work runs off the UI thread, and only the comparison and UI calls are
            // posted back through the handler.
            new Thread() {
                public void run() {
                    try {
                        // getReleaseObject returns null when fetching or parsing throws, and in
                        // that case neither the dialog nor the toast appears.
                        final ReleaseObject releaseObject = getReleaseObject(homeActivity.getPackageName());
                        hanlder.post(new Runnable() {
                            public void run() {
                                try {
                                    PackageInfo pi = homeActivity.getPackageManager()
                                                                 .getPackageInfo(packageName, 0);
                                    int code = pi.versionCode;

                                    if (releaseObject != null) {
                                        // Strictly older only: installed 12 against remote 13
                                        // shows the dialog, while 13 against 13 gives the "already
                                        // latest" toast.
                                        if (code < releaseObject.getVersioncode()) {
                                            showDialog(homeActivity, releaseObject);
                                        } else {
                                            Toast.makeText(homeActivity, "已经是最新版本！", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                }

                            }
                        });
                    } catch (Exception e) {
                    }
                }
            }.start();
        } catch (Exception e) {
        }
    }

    // 该方法会检查更新，如若不是最新版本的，则会弹出提示
    public static void checkUpdate(final Activity homeActivity) {
        try {
            final Handler hanlder = new Handler();
            final String packageName = homeActivity.getPackageName();
            new Thread() {
                public void run() {
                    try {
                        final ReleaseObject releaseObject = getReleaseObject(homeActivity.getPackageName());
                        hanlder.post(new Runnable() {
                            public void run() {
                                try {
                                    PackageInfo pi = homeActivity.getPackageManager().getPackageInfo(packageName, 0);
                                    int code = pi.versionCode;

                                    // Silent variant: it shows the dialog only for a strictly
                                    // newer remote versionCode and shows nothing otherwise.
                                    if (releaseObject != null && code < releaseObject.getVersioncode()) {
                                        showDialog(homeActivity, releaseObject);
                                    }
                                } catch (PackageManager.NameNotFoundException e) {
                                }
                            }
                        });
                    } catch (Exception e) {
                        // DO NOTHING
                    }
                }
            }.start();
        } catch (Exception e) {

        }
    }

    /**
     * Uses the release message when it is non-empty, else the default prompt. A forced update
     * makes the dialog non-cancelable and its neutral button finishes the activity, so the user
     * can only update or leave.
     */
    static void showDialog(final Activity homeActivity, final ReleaseObject releaseObject) {
        String msg = "更新新版本吗？";
        String msgRelease = releaseObject.getMsg();
        if (msgRelease != null && !msgRelease.equals("")) {
            msg = msgRelease;
        }

        // button listener
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                update(homeActivity, releaseObject);
                dialog.dismiss();
            }
        };

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (releaseObject.isForceupdate()) {
                    homeActivity.finish();
                }
            }
        };

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(homeActivity);
        mAlertDialog.setTitle("升级提示");
        mAlertDialog.setMessage(msg);
        // The confirm action sits on the negative-button slot; it starts the download, then
        // dismisses the dialog.
        mAlertDialog.setNegativeButton("确定", onClick);
        if (!releaseObject.isForceupdate()) {
            // A null listener means this button only dismisses the dialog.
            mAlertDialog.setNeutralButton("下次再说", null);
        } else {
            mAlertDialog.setNeutralButton("取消", onCancel);
            mAlertDialog.setCancelable(false);
        }
        mAlertDialog.create().show();
    }

    /**
     * Wraps a caller-supplied layout in a dialog with no buttons, so closing it depends on the
     * dialog's default cancelable behaviour or on the layout itself.
     */
    public static void showRegisterDialog(final Activity homeActivity, View layout) {

        AlertDialog.Builder mAlertDialog = new AlertDialog.Builder(homeActivity);
        mAlertDialog.setView(layout);
        mAlertDialog.create().show();
    }

    /**
     * Shows a non-cancelable 0–100 progress dialog and downloads on a worker thread through the
     * String overload of update. Back on the UI thread it shows an error toast or launches the
     * installer, and in both cases it finishes the activity and dismisses the progress dialog.
     */
    private static final void update(final Activity homeActivity, final ReleaseObject releaseObject) {

        final Handler handler = new Handler();
        final ProgressDialog progressDialog = new ProgressDialog(homeActivity);

        // Set progress dialog style to horizontal
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setTitle("升级中，请稍等");
        // This dialog can't be canceled by pressing the back key
        progressDialog.setCancelable(false);
        // The dialog is displayed
        progressDialog.show();

        new Thread() {

            public void run() {
                String url = releaseObject.getUrl();
                File downloaded = update(url, handler, progressDialog);
                // A downloaded APK that fails the signature check is deleted and treated like a
                // failed download, so openFile only ever receives a matching package.
                if (downloaded != null && !hasInstalledSignature(homeActivity, downloaded)) {
                    downloaded.delete();
                    downloaded = null;
                }
                final File file = downloaded;
                // 退出掉
                handler.post(new Runnable() {
                    public void run() {
                        if (file == null) {
                            Toast.makeText(homeActivity, "下载升级文件错误，请下次再试", Toast.LENGTH_SHORT).show();
                        } else {
                            openFile(homeActivity, file);
                        }
                        homeActivity.finish();
                        progressDialog.dismiss();
                    }
                });

            }
        }.start();
    }

    /**
     * Returns true only when the archive parses, declares the running app's package name, both
     * signature arrays are non-empty and the two signature sets are equal; any exception gives
     * false.
     */
    private static boolean hasInstalledSignature(Context ctx, File file) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || !ctx.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive.signatures == null || archive.signatures.length == 0
                    || installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // The set comparison ignores order and duplicates: archive [A,B] matches installed
            // [B,A], but [A] does not match [A,B].
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    static void openFile(Context ctx, File file) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        ctx.startActivity(i);
    }

    /**
     * Streams the URL into a new timestamped .apk under TEMP_PATH and posts a percentage to the
     * dialog after each chunk. Returns that file, or null when the stream is null, the directory
     * cannot be created or anything throws.
     */
    final static File update(String url, final Handler handler, final ProgressDialog progressDialog) {
        File retFile;
        InputStream stream = null;
        FileOutputStream out = null;
        try {
            URL aURL = new URL(url);
            URLConnection conn = aURL.openConnection();

            int totalSizeInByte = conn.getContentLength();
            // When the content length is unknown (-1), 1536 × 1024 = 1,572,864 bytes becomes the
            // denominator for the progress figure.
            if (totalSizeInByte == -1) {
                // 没取到值，默认1.5M
                totalSizeInByte = 1536 * 1024;
            }

            stream = conn.getInputStream();
            if (stream != null) {

                // 判断目录是否存在
                File temp = new File(TEMP_PATH);
                if (!temp.exists()) {
                    boolean mkdirs = temp.mkdirs();
                    if (!mkdirs) {
                        return null;
                    }
                } else {
                    // Clearing earlier files leaves the new download as the only file the method
                    // writes there.
                    File[] listFiles = temp.listFiles();
                    if (listFiles != null) {
                        for (File f : listFiles) {
                            f.delete();
                        }
                    }
                }

                // 下载文件
                retFile = new File(TEMP_PATH, "update_" + System.currentTimeMillis() + ".apk");
                out = new FileOutputStream(retFile);
                int readLen = 0;
                int totalReadedInByte = 0;
                byte[] buf = new byte[2048];
                while (true) {
                    readLen = stream.read(buf);
                    // read returns -1 at end of stream; a 0-byte read also ends the loop.
                    if (readLen <= 0) {
                        break;
                    }

                    out.write(buf, 0, readLen);
                    totalReadedInByte += readLen;
                    // Rounded to the nearest percent: 1000 of 3000 bytes gives 33.33 + 0.5, which
                    // truncates to 33. With the 1.5 MiB fallback a larger file can pass 100, hence
                    // the clamp below.
                    final int progress = (int) (totalReadedInByte * 100.0 / totalSizeInByte + 0.5);
                    handler.post(new Runnable() {
                        public void run() {
                            int pro = progress;
                            if (pro > 100) {
                                pro = 100;
                            }
                            progressDialog.setProgress(pro);
                        }
                    });

                }

                stream.close();
                out.close();
            } else {
                retFile = null;
            }
        } catch (Exception e) {
            retFile = null;
        } finally {
            // The finally block also runs for the early return after a failed mkdirs, so both
            // streams are closed on every path.
            try {
                if (stream != null) stream.close();
            } catch (IOException e) {
            }
            try {
                if (out != null) out.close();
            } catch (IOException e) {
            }
        }
        return retFile;
    }

    /**
     * Returns the first entry whose trimmed pid equals packageName, with its fields copied. With
     * no match it returns a new ReleaseObject on which no setter was called; if fetching or
     * parsing throws, it returns null.
     */
    public static ReleaseObject getReleaseObject(String packageName) {
        try {
            ReleaseObject ret = new ReleaseObject();

            String json = getUrlResponse(RELEASE_URL);
            JSONArray configs = new JSONArray(json);
            for (int i = 0; i != configs.length(); i++) {
                JSONObject object = configs.optJSONObject(i);
                String pid = object.optString("pid");
                // Only the comparison is trimmed; setPid stores the raw value. Missing keys take
                // org.json's opt defaults: "", 0 or false.
                if (pid.trim().equals(packageName)) {
                    ret.setPid(pid);
                    ret.setVersioncode(object.optInt("versioncode"));
                    ret.setForceupdate(object.optBoolean("forceupdate"));
                    ret.setMsg(object.optString("msg"));
                    ret.setUrl(object.optString("url"));
                    return ret;
                }
            }

            return ret;
        } catch (Exception e) {
            Log.d("Test", "error", e);
            return null;
        }
    }

    /**
     * Runs a GET with Apache DefaultHttpClient and reads the body as text; any exception is logged
     * and yields null.
     */
    private static String getUrlResponse(String url) {
        String result = null;
        try {
            HttpGet request = new HttpGet(url);
            HttpClient client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            // 获得响应的字符串
            result = convertStreamToString(entity.getContent());
        } catch (Exception e) {
            Log.e(LOG_TAG, "网络连接异常");
        }
        return result;
    }

    /**
     * Reads line by line and appends "\n" after each line, so non-empty output always ends in a
     * newline and CRLF becomes LF. The platform default charset is used. A read error keeps
     * whatever was read so far, and the stream is closed on every path.
     */
    private static String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {

            }
        }
        return sb.toString();
    }
}
