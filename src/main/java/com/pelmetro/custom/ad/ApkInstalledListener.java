/*
 * Callback interface that receives the ad whose APK was just installed.
 */
package com.pelmetro.custom.ad;

public interface ApkInstalledListener {
	abstract public void onApkInstalled(ADItem ad);
}
