/*
 * Holds one ad entry parsed from a JSON object, with optional icon, banner and spot image URLs.
 * The constructor marks the entry invalid when a required field is missing, when it has no image
 * URL at all, or when CustomAdManager reports its package as installed or the ad as used. Images
 * are cached as PNG files named after the package inside the manager's cache folder. loadImage
 * reads that file when present and otherwise fetches through Universal Image Loader, saving the
 * result for next time.
 */
package com.pelmetro.custom.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

public class ADItem {
	public String packageName;
	public String appName;
	public String appLink;
	public String iconURL = null;
	public String spotURL = null;
	public String bannerURL = null;
	public int weight;
	public int ceil;
	public boolean isRecommend = false;
	/**
	 * Cleared by the constructor rules below; the fields stay readable even when false.
	 */
	public boolean valid = true;
	
	public ADItem(JSONObject obj) {
		try {
			packageName = obj.getString("packageName");
			appName = obj.getString("appName");
			appLink = obj.getString("appLink");
			weight = obj.getInt("weight");
		}
		catch (Exception e) {
			// Parsing continues after a missing required field so the optional URLs are still
			// read.
			valid = false;
		}
		try {
			iconURL = obj.getString("iconURL");
		}
		catch (Exception e) {};
		try {
			spotURL = obj.getString("spotURL");
		}
		catch (Exception e) {};
		
		try {
			bannerURL = obj.getString("bannerURL");
		}
		catch (Exception e) {};
		
		try {
			String recommendStr = obj.getString("isRecommend");
			// Only the string "true" together with a spot URL counts, so a recommended ad always
			// has a spot image.
			if (recommendStr.equals("true") && spotURL != null) {
				this.isRecommend = true;
			}
			else {
				this.isRecommend = false;
			}
		}
		catch (Exception e) {
			this.isRecommend = false;
		}
		
		if (iconURL == null && spotURL == null && bannerURL == null) {
			valid = false;
		}
		
		// Ads whose app is already installed or which were already used are never valid, whatever
		// their JSON holds.
		if (CustomAdManager.getInstance().isPackageInstalled(packageName) || isAdUsed()) {
			valid = false;
		}
	}
	
	public String cacheSpotPath() {
		// The folder string is concatenated directly, so it must end with a separator for the file
		// to land inside it, for example folder + "com.foo_spot".
		return CustomAdManager.getInstance().mADCacheFolder + this.packageName + "_spot";
	}
	
	public String cacheIconPath() {
		return CustomAdManager.getInstance().mADCacheFolder + this.packageName + "_icon";
	}
	
	public String cacheBannerPath() {
		return CustomAdManager.getInstance().mADCacheFolder + this.packageName + "_banner";
	}
	
	public String getCachePath(ADCacheType type) {
		String filePath = "";
		if (type == ADCacheType.ICON) {
			filePath = cacheIconPath();
		}
		else if (type == ADCacheType.BANNER) {
			filePath = cacheBannerPath();
		}
		else if (type == ADCacheType.SPOT) {
			filePath = cacheSpotPath();
		}
		return filePath;
	}
	
	public String getOnlineURL(ADCacheType type) {
		String imageURL = null;
		if (type == ADCacheType.ICON) {
			imageURL = this.iconURL;
		}
		else if (type == ADCacheType.BANNER) {
			imageURL = this.bannerURL;
		}
		else if (type == ADCacheType.SPOT) {
			imageURL = this.spotURL;
		}
		return imageURL;
	}
	
	public boolean isCacheExist(ADCacheType type) {
		String filePath = getCachePath(type);
		File file = new File(filePath);
		return file.exists();
	}
	
	public void saveCache(Bitmap loadedImage, ADCacheType type) {
		try {
			String filePath = getCachePath(type);
			File file = new File(filePath);
			file.createNewFile();
			FileOutputStream foStream = new FileOutputStream(file);
			// PNG is lossless, so the quality argument of 20 has no effect.
			loadedImage.compress(Bitmap.CompressFormat.PNG, 20, foStream);
			foStream.flush();
			foStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Fetches only when no cache file exists and the entry has a URL for this type; the file is
	 * written later in the loader's callback.
	 */
	public void preloadImage(Context context,final ADCacheType type) {
		if (!isCacheExist(type)) {
			String imageURL = getOnlineURL(type);
			if (imageURL != null) {
				ImageLoader.getInstance().loadImage(imageURL, new SimpleImageLoadingListener() {
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						saveCache(loadedImage, type);
					}
				});
			}
		}
	}
	public void loadImage(ImageView imageView, final ADCacheType type) {
		if (isCacheExist(type)) {
			String filePath = getCachePath(type);
			File file = new File(filePath);
			try {
				InputStream fins = new FileInputStream(filePath);
				Bitmap bm = BitmapFactory.decodeStream(fins);
				fins.close();
				imageView.setImageBitmap(bm);
			} catch (Exception e) {
				// A file that cannot be decoded is deleted, so the next call fetches the image
				// online again.
				file.delete();
				e.printStackTrace();
			}
		}
		else {
			String imageURL = getOnlineURL(type);
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory().build();
			ImageLoader.getInstance().displayImage(imageURL, imageView, options,new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					saveCache(loadedImage, type);
				}
			});
		}
	}
	
	/**
	 * These helpers delegate to CustomAdManager, keyed by this ad's packageName.
	 */
	public void markAdUsed() {
		CustomAdManager.getInstance().markAdUsed(packageName);
	}
	
	public void markAdShowed() {
		CustomAdManager.getInstance().markAdShowed(packageName);
	}
	
	public boolean isAdUsed() {
		return CustomAdManager.getInstance().isAdUsed(packageName);
	}
	
	public void markApkInstalled() {
		CustomAdManager.getInstance().markApkInstalled(packageName);
	}
	
	public boolean isApkInstalled() {
		return CustomAdManager.getInstance().isApkInstalled(packageName);
	}
	
}
