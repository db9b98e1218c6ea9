/*
 * Checks whether a newer app version exists, at most once per DAY and only while Wi-Fi is enabled.
 * checkUpdate compares today's yyyyMMdd date with the stored last-check date. isUpdate reads the
 * installed version code, fetches SERVICE_URL_PREFIX + package + ".xml" on the calling thread, and
 * parses it with ParseXmlService into mHashMap. If the "version" entry is higher, showNoticeDialog
 * shows the map's title, message and button texts. Its OK button starts UpdateService with a URL
 * built from the map's "url" plus the manifest's UMENG_CHANNEL value.
 */
package com.norromex.picbeauty.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norromex.picbeauty.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class YWQCUpdate {

	static String SERVICE_URL_PREFIX = "http://www.picapp.example/service/upgrade/"; 
	
	/**
	 * Minimum difference between the integer yyyyMMdd values of two dates.
	 */
	static int DAY = 1;
	
	Context mContext;
	static YWQCUpdate u_instance = null;
	
	String _lastDate;
	String _curDate;
	String _packageName;
	
	int _curVersion;
	int _lateVersion;
	
	boolean _shouldCheck;
	String _umeng_channel;
	
    SharedPreferences mPreferences;
	HashMap<String, String> mHashMap;
	
    static String kCheckUpdateArray = "kCheckUpdateArray";
    static String kLastCheckedDate = "kLastCheckedDate";
	
	public YWQCUpdate(Context context){
		mContext = context;
	}
	
	public void checkUpdate(){
		WifiManager wifiManager = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE); 
		if(wifiManager.isWifiEnabled()){ //only check when wifi is enabled
			
			mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext.getApplicationContext());
			SimpleDateFormat sdf =new SimpleDateFormat("yyyyMMdd");
			_curDate = sdf.format(new Date());
			_lastDate = mPreferences.getString(kLastCheckedDate, null); //读取上一次检查的日期字符串

			_shouldCheck = false; //大于X天才去检查
		    if (_lastDate == null) {
		    	_shouldCheck = true;
		    }else{
				// Dates are compared as integers. Consecutive days in the same month differ by 1,
				// and a month or year change gives a larger positive difference, so any later day
				// passes when DAY is 1.
				int cur =  Integer.valueOf(_curDate); //当前日期
				int  last =  Integer.valueOf(_lastDate); //上次日期
				if (cur - last >= DAY) {
					_shouldCheck = true;
				}
		    }
		    
		    if (_shouldCheck) { //自动检测，安装一天检测一次，
				// Today is recorded before the network check, so after a failed fetch the next
				// check waits for a later day.
				mPreferences.edit().putString(kLastCheckedDate, _curDate).commit();
		    	if(isUpdate()){
		    		showNoticeDialog();
		    	}
		    }
		}
	}
	
	private boolean isUpdate(){
		// getVersionCode also sets _packageName and _umeng_channel, so it must run before the URL
		// below and the dialog are built.
		int versionCode = getVersionCode();
		ParseXmlService service = new ParseXmlService();
		try {
			String path = SERVICE_URL_PREFIX + _packageName + ".xml";
			URL url = new URL(path);
			HttpURLConnection conn =  (HttpURLConnection) url.openConnection();
			conn.setReadTimeout(5 * 1000);
			conn.setRequestMethod("GET");
			InputStream inStream = conn.getInputStream();
			mHashMap = service.parseXml(inStream);
			inStream.close();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(null != mHashMap){
			// The map needs a numeric "version" entry; otherwise Integer.valueOf throws
			// NumberFormatException out of checkUpdate.
			int serviceCode = Integer.valueOf(mHashMap.get("version"));
			if(serviceCode > versionCode){
				return true;
			}
		}
		return false;
	}
	
	private int getVersionCode(){
		// Stays 0 if the package lookup fails, so any positive server version counts as newer.
		_curVersion = 0;
		try {

			 _packageName = mContext.getPackageName();
			ApplicationInfo appInfo = mContext.getPackageManager()
					.getApplicationInfo(_packageName, PackageManager.GET_META_DATA);

            // The channel from manifest metadata becomes part of the downloaded file name below.
            _umeng_channel = appInfo.metaData.getString("UMENG_CHANNEL");
            Log.w (_umeng_channel, "UMENG_CHANNEL");
            
			_curVersion = mContext.getPackageManager().getPackageInfo(_packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return _curVersion;

	}
	
	private void showNoticeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(mHashMap.get("title"));
		builder.setMessage(mHashMap.get("message"));
		builder.setPositiveButton(mHashMap.get("ok"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Builds the URL as the map's "url" value, then the channel, then ".apk".
				String downloadUrlString = mHashMap.get("url") + _umeng_channel +  ".apk";
				Intent updateIntent = new Intent(mContext, UpdateService.class);
				// These extra names are the ones UpdateService.onStartCommand reads.
				updateIntent.putExtra("appName", mContext.getString(R.string.app_name));
				updateIntent.putExtra("url", downloadUrlString);
				updateIntent.putExtra("packageName", mContext.getPackageName());
				mContext.startService(updateIntent);
			}
		});
		builder.setNegativeButton(mHashMap.get("cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}
}
