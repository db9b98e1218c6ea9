/*
 * Checks the self-update. check() sets Wi-Fi, can store a last-check date, runs checkUpdate on a
 * plain activity and returns the latest alert dialog, or null when none was shown. startService()
 * creates UpdateService with the given intent and checks its start mode and its single
 * notification. The tests then wait for the install intent or for the failure notification.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.norromex.picbeauty.update.UpdateService;
import com.norromex.picbeauty.update.YWQCUpdate;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The self-update: a daily check on Wi-Fi offers the served version, the service fetches and installs it. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	/**
	 * Same yyyyMMdd form in which kLastCheckedDate is stored and compared.
	 */
	static final SimpleDateFormat DAY = new SimpleDateFormat("yyyyMMdd");
	Application app;
	Activity activity;
	ShadowNotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		// A bare activity is enough as the context for the dialog and for starting the service.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	AlertDialog check(boolean wifi, String lastDate) {
		((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(wifi);
		if (lastDate != null) {
			UIApplication.getPreferences().edit().putString("kLastCheckedDate", lastDate).commit();
		}
		// No looper idle follows, so the dialog is read as it stands when checkUpdate returns.
		new YWQCUpdate(activity).checkUpdate();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void startService(Intent intent) {
		// a restart after a kill must bring the intent back, not a null one
		assertEquals(Service.START_REDELIVER_INTENT,
				Robolectric.buildService(UpdateService.class, intent).create().get().onStartCommand(intent, 0, 1));
		// Exactly one notification is posted when the download starts.
		assertEquals(1, notifications.size());
	}

	@Test
	public void offersTheServedVersionAndInstallsIt() throws Exception {
		AlertDialog dialog = check(true, null);
		assertEquals("New version available", shadowOf(dialog).getTitle());
		assertEquals("Version 2 of PicBeauty is ready to download.", shadowOf(dialog).getMessage());
		assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// A check that finds a version stores today's date.
		assertEquals(DAY.format(new Date()), UIApplication.getPreferences().getString("kLastCheckedDate", null));
		assertEquals("Update", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the click's handler start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(UpdateService.class.getName(), intent.getComponent().getClassName());
		assertEquals("http://www.picapp.example/download/picbeauty_stub.apk", intent.getStringExtra("url"));

		startService(intent);
		Intent[] install = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a captured local
		// must be effectively final.
		TestSupport.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "download/PicBeauty.apk");
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		assertEquals("file://" + apk, install[0].getData().toString());
		// The downloaded file matches byte for byte the one the stub server serves for that URL.
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/www.picapp.example/download/picbeauty_stub.apk")),
				Files.readAllBytes(apk.toPath()));
		// The notification is removed once the install is started.
		assertEquals(0, notifications.size());
	}

	@Test
	public void checksOnlyOnWifiAndOncePerDay() {
		// Without Wi-Fi no dialog appears and no date is stored.
		assertNull(check(false, null));
		assertNull(UIApplication.getPreferences().getString("kLastCheckedDate", null));
		// A date of today skips the check; 86400000 ms, one day earlier, lets it run again.
		assertNull(check(true, DAY.format(new Date())));
		assertNotNull(check(true, DAY.format(new Date(System.currentTimeMillis() - 86400000L))));
	}

	@Test
	public void aFailedDownloadIsNotifiedNotInstalled() throws Exception {
		// A URL the stub server has no file for.
		Intent intent = new Intent(app, UpdateService.class).putExtra("appName", "PicBeauty")
				.putExtra("packageName", app.getPackageName())
				.putExtra("url", "http://www.picapp.example/download/missing.apk");
		startService(intent);
		// Failure is reported by making the notification auto-cancel; polling that flag avoids a
		// fixed delay.
		TestSupport.waitFor(() -> (notifications.getNotification(0).flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
