/*
 * Tests the shared CustomAdManager singleton under Robolectric against the served ad data. Before
 * each test, setUp re-inits that singleton, collecting install reports into installed. It then
 * reads the two served ads into one and two. The tests cover weighted random picks, the two-hour
 * cooldown after an ad is shown, the recommended ad, the spot dialog's download, market and close
 * paths, install broadcasts, and caching of spot images.
 */
package com.pelmetro.custom.ad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;

import com.norromex.picbeauty.R;
import com.norromex.picbeauty.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** The in-house ads: data from the ad server, weighted picks, the spot dialog, installs. */
@RunWith(RobolectricTestRunner.class)
public class CustomAdManagerTest {
	Application app;
	Activity activity;
	/**
	 * One instance serves every test, so state such as used marks lives in preferences and is
	 * reset only by the fresh init in setUp.
	 */
	CustomAdManager ads = CustomAdManager.getInstance();
	List<ADItem> installed = new ArrayList<>();
	ADItem one, two;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		app = RuntimeEnvironment.getApplication();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Deleting the data file first lets setUp wait for a newly fetched file rather than pass
		// on one left by an earlier test.
		File data = new File(ADConst.adCacheRoot(app) + ADConst.AD_FILE_NAME);
		data.delete();
		ads.initWithListener(activity, "PicBeauty", installed::add);
		TestSupport.waitFor(data::exists);
		ads.refreshAds();
		// Tests depend on the served order: index 0 is com.example.adone and carries the higher
		// weight and the recommend flag.
		one = ads.getAds().get(0);
		two = ads.getAds().get(1);
	}

	@Test
	public void initLoadsTheServedAds() {
		assertEquals(2, ads.getAds().size());
		assertEquals("com.example.adone", one.packageName);
		assertEquals("com.example.adtwo", two.packageName);
		assertTrue(ads.mShowCustomAD && ads.mAutoOpen && ads.mShowSpot);
	}

	/**
	 * Counts by identity, so it holds only if getRandomAd returns the very objects in getAds; a
	 * null pick fails at once.
	 */
	int draws(ADItem ad, int n) {
		int count = 0;
		for (int i = 0; i < n; i++) {
			ADItem got = ads.getRandomAd();
			assertNotNull(got);
			count += got == ad ? 1 : 0;
		}
		return count;
	}

	@Test
	public void randomAdFollowsTheWeightsAndSkipsUsedOrShowedAds() {
		// With 4000 draws, 2800 to 3200 hits means about 75% plus or minus 5 points, a
		// three-to-one weighting of one over two.
		int first = draws(one, 4000);
		assertTrue("" + first, first > 2800 && first < 3200);
		one.markAdShowed();
		assertTrue(one.isAdUsed());
		// Once one is marked shown, it must be excluded from every draw, so all 500 picks land on
		// two.
		assertEquals(500, draws(two, 500));
		// shown more than two hours ago: back in the draw
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("ad_last_time_com.example.adone", System.currentTimeMillis() - 7201000).commit();
		// Setting the stored time 7,201,000 ms back (two hours and one second) must end the used
		// state.
		assertFalse(one.isAdUsed());
	}

	@Test
	public void recommendIsTheFlaggedAdUntilUsed() {
		assertSame(one, ads.getRecommend());
		one.markAdUsed();
		assertNull(ads.getRecommend());
	}

	@Test
	public void spotOfAnApkAdLoadsItsImageAndDownloadsAndInstallsTheApk() throws Exception {
		// Removing the cached spot image forces the dialog to download it before the drawable
		// appears.
		new File(one.cacheSpotPath()).delete();
		List<ADItem> clicked = new ArrayList<>();
		CustomSpotDialog dialog = new CustomSpotDialog(activity, one, clicked::add);
		dialog.show();
		ImageView image = dialog.findViewById(R.id.ad_image);
		TestSupport.waitFor(() -> new File(one.cacheSpotPath()).exists());
		assertNotNull(image.getDrawable());
		// A click on the image must close the dialog, pass the ad to the listener and mark it
		// used, in that one step.
		image.performClick();
		assertFalse(dialog.isShowing());
		assertEquals(List.of(one), clicked);
		assertTrue(one.isAdUsed());

		Intent intent = shadowOf(activity).getNextStartedService();
		assertEquals(ADDownloadService.class.getName(), intent.getComponent().getClassName());
		assertEquals(one.appLink, intent.getStringExtra("url"));
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// START_REDELIVER_INTENT lets the system resend the download intent if the service is
		// killed mid-download.
		assertEquals(Service.START_REDELIVER_INTENT,
				Robolectric.buildService(ADDownloadService.class, intent).create().get().onStartCommand(intent, 0, 1));
		// One notification shows while the download runs, and it is gone once the install intent
		// starts.
		assertEquals(1, notifications.size());
		Intent[] install = new Intent[1];
		TestSupport.waitFor(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		String apk = install[0].getData().getPath();
		// The APK is saved under the download folder as the ad's name followed by thirteen digits.
		assertTrue(apk, apk.matches(Environment.getExternalStorageDirectory() + "/download/Ad One\\d{13}\\.apk"));
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/data/ad-cdn.example/apk/adone.apk")),
				Files.readAllBytes(Path.of(apk)));
		assertEquals(0, notifications.size());
	}

	@Test
	public void aCachedSpotImageIsShownAndItsFileClosed() {
		one.saveCache(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), ADCacheType.SPOT);
		// Open descriptors are counted before and after 200 loads; a stream kept open per load
		// would add about 200, above the limit of 50.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 200; i++) {
			ImageView image = new ImageView(activity);
			one.loadImage(image, ADCacheType.SPOT);
			assertNotNull(image.getDrawable());
		}
		int leaked = new File("/proc/self/fd").list().length - open;
		assertTrue("" + leaked, leaked < 50);
	}

	@Test
	public void spotOfAMarketAdOpensTheMarketAndCloseDismisses() {
		// Marking one used leaves two as the only candidate, so the first showSpot shows two and
		// the second finds nothing.
		one.markAdUsed();
		assertTrue(ads.showSpot(activity));
		CustomSpotDialog dialog = (CustomSpotDialog) ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.btn_close).performClick();
		assertFalse(dialog.isShowing());
		// the only other ad was just shown: nothing left to show
		assertFalse(ads.showSpot(activity));

		// A null click listener is accepted; a market ad opens the store page and starts no
		// download service.
		dialog = new CustomSpotDialog(activity, two, null);
		dialog.show();
		dialog.findViewById(R.id.ad_image).performClick();
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(Uri.parse("market://details?id=com.example.adtwo"), market.getData());
		assertNull(shadowOf(activity).getNextStartedService());
	}

	@Test
	public void installedAdIsDroppedReportedAndOpened() {
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = "com.example.adone";
		launcher.activityInfo.name = "com.example.adone.Main";
		// Registering a launcher activity lets the manager resolve and open the installed package.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.adone"), launcher);
		// The broadcast is sent twice, and the ad must still be dropped, reported and opened only
		// once.
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.adone")));
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(one.isApkInstalled());
		assertEquals(List.of(two), ads.getAds());
		assertEquals(List.of(one), installed);
		assertEquals("com.example.adone.Main", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void preloadCachesTheSpotImagesAndClearCacheDeletesTheFiles() throws Exception {
		new File(one.cacheSpotPath()).delete();
		new File(two.cacheSpotPath()).delete();
		ads.refreshAndPreload();
		TestSupport.waitFor(() -> new File(one.cacheSpotPath()).exists() && new File(two.cacheSpotPath()).exists());
		ads.clearCache();
		// clearCache must leave the cache folder empty, not only remove the two spot files.
		assertEquals(0, new File(ads.mADCacheFolder).listFiles().length);
	}
}
