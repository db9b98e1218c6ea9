/*
 * Builds the ad cache and data paths on external storage and creates the folders they need, with
 * each app getting its own subfolder named after its package. File system errors are swallowed, so
 * callers always get a path back even when no folder could be made.
 */
package com.pelmetro.custom.ad;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class ADConst {
	
	public static String AD_CACHE_FOLDER = android.os.Environment.getExternalStorageDirectory().getAbsolutePath() + "/.my_ad_cache";
	public static String AD_FILE_NAME = "ad_data.json";
	
	public static String adCacheRoot(Context context) {
		// The path ends with '/', so the substring below keeps it whole and mkdirs creates the
		// package folder itself.
		String path =  String.format("%s/%s/", AD_CACHE_FOLDER,context.getPackageName());
		try {
			String tmpFilePath = path.substring(0, path.lastIndexOf('/') + 1);
			File root = new File(tmpFilePath);
			root.mkdirs();
		}
		catch (Throwable e) {
			
		}
		return path;
	}
	
	public static String adDataURL(String appName) {
		return String.format("http://ad-cdn.example/PicBeauty/%s", AD_FILE_NAME);
	}
	
	/**
	 * Creates the parent folders of a file path by cutting after the last '/', so "/a/b/c.json"
	 * creates "/a/b/".
	 */
	public static void makeDirs(String filePath) {
		
		try {
			String tmpFilePath = filePath.substring(0, filePath.lastIndexOf('/') + 1);
			File root = new File(tmpFilePath);
			root.mkdirs();
		}
		catch (Throwable e) {
			
		}
	}
}
