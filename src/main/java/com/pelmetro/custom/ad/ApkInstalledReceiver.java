/*
 * Forwards each newly added package name to CustomAdManager.onApkInstalled.
 */
package com.pelmetro.custom.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ApkInstalledReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Strip the "package:" prefix from the data URI
		String installPackageName = intent.getDataString().substring(8);
		// Other actions are ignored, although the package name is still extracted.
		if ("android.intent.action.PACKAGE_ADDED".equals(action)) {
			CustomAdManager.getInstance().onApkInstalled(installPackageName);
		}
	}

}
