/*
 * Process-wide Application subclass that sets up HTTP headers at start-up and holds a teacher id
 * shared across screens. The lifecycle callbacks only log, then defer to the framework.
 */
package com.dalnebex.callteacher.datastructure;

import android.app.Application;
import android.content.res.Configuration;
import android.util.Log;

import com.dalnebex.callteacher.activity.dispatcher.DispatcherCenter;
import com.dalnebex.callteacher.utils.HttpUtils;

/**
 * Application扩展类
 * 
 * 定义和存储一些全局属性
 */
public class DalneBexApplication extends Application {
	/**
	 * Defaults to 0 until setTeacherId is called, and is lost when the process dies.
	 */
	private long teacherId;
	@Override
	public void onCreate() {
		Log.e("application", this.getClass().getName()+"--onCreate--");
		super.onCreate();
		// Application.onCreate runs before any activity, so the headers are prepared before the
		// first request from a screen.
		HttpUtils.initHttpHeader(this.getApplicationContext());
	}

	/**
	 * The framework never calls this; code must call it explicitly to release the DispatcherCenter
	 * singleton.
	 */
	public void destorySystemSingleton() {
		DispatcherCenter.getInstance().release();
	}

	@Override
	public void onLowMemory() {
		Log.e("application", this.getClass().getName()+"--onLowMemory--");
		super.onLowMemory();
	}

	@Override
	public void onTerminate() {
		// Android calls onTerminate only in emulated environments, so cleanup placed here would
		// not run on devices.
		Log.e("application", this.getClass().getName()+"--onTerminate--");
		super.onTerminate();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("application", this.getClass().getName()+"--onConfigurationChanged--");
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// The level is logged after the framework handles it, which shows how hard the system is
		// asking for memory to be trimmed.
		Log.e("application", this.getClass().getName()+"--onTrimMemory--"+"level:"+level);
	}

	public long getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(long teacherId) {
		this.teacherId = teacherId;
	}
	
	
}
