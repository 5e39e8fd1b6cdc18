/*
 * Shows a non-cancelable alert saying the network is unavailable, with buttons to open wireless
 * settings, retry or exit. Each choice acts on the host activity, which must be a ParentActivity
 * because it is cast to one. A static helper reports whether Wi-Fi or mobile data is connected.
 */
package com.dalnebex.callteacher.android.phone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;

import com.dalnebex.callteacher.activity.ParentActivity;

/**
 * 网络设置弹出框
 */
public class NetworkDialogFragment extends DialogFragment{

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState){
		// Back presses and outside taps do nothing, so the user must choose one of the three
		// buttons.
		setCancelable(false);
		final ParentActivity homeActivity = (ParentActivity)getActivity();
		AlertDialog.Builder builder = new AlertDialog.Builder(homeActivity);
		builder.setTitle("网络貌似不给力").setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage("发现网络居然不可用...").setPositiveButton("设置网络",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which){
								// 跳到设置界面
								Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
								homeActivity.startActivity(intent);
								homeActivity.finish();
							}
						}).setNeutralButton("重试", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i){
						// Retry keeps the host open and asks it to load again through reLoading.
						homeActivity.reLoading();
						dialogInterface.dismiss();
					}
				}).setNegativeButton("退出", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){
						dialog.dismiss();
						homeActivity.finish();
					}
				});
		return builder.create();
	}

	/**
	 * 网络是否可用
	 */
	public static boolean isMobileNetworkAvailable(Context con){
		boolean isConnect = false;
		ConnectivityManager connMgr = (ConnectivityManager)con
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		// Devices without a mobile radio have no mobile NetworkInfo, so only Wi-Fi decides. For
		// example, Wi-Fi off with mobile data connected returns true.
		if (mobile == null){
			isConnect = wifi.isConnected();
		}
		else{
			isConnect = wifi.isConnected() || mobile.isConnected();
		}
		return isConnect;
	}
}
