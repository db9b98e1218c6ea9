/*
 * Keeps a static handle to the running application for getPreferences. When external storage is
 * mounted at startup, it also makes sure the shared root path on that storage is a directory.
 */
package com.norromex.picbeauty;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class UIApplication extends Application {	
	
	public static String mRootPath = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/PicBeauty/";
	
	private static UIApplication app = null; 
	public static UIApplication getApp() {
		return app;
	}
	
	public static SharedPreferences getPreferences() {
		// Works only after onCreate has stored the instance; before that, getApp returns null.
		return PreferenceManager.getDefaultSharedPreferences(UIApplication.getApp()
				.getApplicationContext());
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		app = this;
		
		Boolean isSDPresent = android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);

		File rootPath = new File(mRootPath);
		if (isSDPresent) {
			// A plain file sitting at the root path is deleted so that mkdirs can create the
			// directory in its place.
			if (rootPath.exists() && !rootPath.isDirectory()) {
				rootPath.delete();	
			} 
			if (!rootPath.exists()) {
				rootPath.mkdirs();				
			}
		}
	}
}
