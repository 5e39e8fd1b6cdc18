/*
 * Asks the update service whether a newer build exists and returns the APK link. The no-argument
 * methods return fixed values (null, 0, null) without any lookup; only the Activity overload of
 * getNewVersionURL contacts the server.
 */
package com.dalnebex.callteacher.utils;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class VersionUtils {

    public static final String TEMP_PATH = "/sdcard/dalnebex.call.teacher.phone/temp/";

    
    public static String getNewVersionURL(){
    	return null;
    }
    
    public static int getLatestVersion(){
    	return 0;
    }
    
    public static String getVersionDescription(){
    	return null;
    }
    
    /**
     * Sends the installed versionCode as currentAppVersionCode and reads appConfig's apkFileURL
     * and versionCode. It returns the URL only for a strictly higher remote code: installed 5
     * against remote 6 gives the URL, and 5 against 5 gives "".
     */
    public static String getNewVersionURL( final Activity activity ){
        String packageName = activity.getPackageName();
        try {
            PackageInfo pi = activity.getPackageManager().getPackageInfo(packageName, 0);
            int versionCode = pi.versionCode;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put( "currentAppVersionCode", String.valueOf( versionCode ) );
            String response = HttpUtils.executeGetRequest( "http://release.example/app/android/app-update" ,params );
            JSONObject location = new JSONObject( response );
            // Without an appConfig object this is null, and the next call throws into the catch,
            // so the method returns "".
            JSONObject object = location.optJSONObject( "appConfig" );
            String string = object.optString( "apkFileURL" );
            int versionCode2 = object.optInt( "versionCode" );
            if( versionCode2 > versionCode){
                return string;
            }
        } catch (Exception e) {
            // do nothing
        }
        return "";
    }
    
}
