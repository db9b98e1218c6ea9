/*
 * Tests the save-and-share screen against a fixed save path. setUp points ImageBeautify.mSavePath
 * at a file under the app root and, by reflection, clears the ad manager's singleton so that no
 * test inherits an initialised one. Each test clicks a row or button and inspects what the
 * activity started: chooser and send intents, result codes, toasts, styled text and dialogs. The
 * ad tests advance the paused main looper by set amounts to place checks just before and just
 * after the entry delay.
 */
package com.norromex.picbeauty;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.pelmetro.custom.ad.CustomAdManager;
import com.pelmetro.custom.ad.CustomSpotDialog;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The save-and-share screen: the saved path, LINE, other apps, Facebook, the entry ad. */
@RunWith(RobolectricTestRunner.class)
public class SaveAndShareTest {
	/**
	 * Uri of the save path; the share intents must carry exactly this value as EXTRA_STREAM.
	 */
	Uri file;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// Nothing is written here; the tests compare this path with text and intents only.
		ImageBeautify.mSavePath = UIApplication.mRootPath + "x.jpg";
		file = Uri.fromFile(new File(ImageBeautify.mSavePath));
		// the ad manager is a process-wide singleton: start each test with one never initialised
		Field instance = CustomAdManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// For a static field the target object passed to set is null.
		instance.set(null, null);
	}

	SaveAndShare start() {
		return Robolectric.buildActivity(SaveAndShare.class).setup().get();
	}

	@Test
	public void showsTheSavedPathSharesToOtherAppsAndTellsBackFromHome() {
		SaveAndShare share = start();
		CharSequence hint = ((TextView) share.findViewById(R.id.hint_save)).getText();
		assertEquals(share.getString(R.string.save_and_share_saved, ImageBeautify.mSavePath), hint.toString());
		// The hint has one bold-italic span, and it covers the app name.
		StyleSpan span = ((Spanned) hint).getSpans(0, hint.length(), StyleSpan.class)[0];
		assertEquals(Typeface.BOLD_ITALIC, span.getStyle());
		assertEquals("PicBeauty", hint.subSequence(((Spanned) hint).getSpanStart(span), ((Spanned) hint).getSpanEnd(span)).toString());

		share.findViewById(R.id.linearLayout_other).performClick();
		// The "other" row opens a chooser wrapping an image send with the saved file as its
		// stream.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(file, send.getParcelableExtra(Intent.EXTRA_STREAM));

		share.findViewById(R.id.btn_go_back).performClick();
		assertTrue(share.isFinishing());
		// Back returns RESULT_OK and home returns RESULT_CANCELED; the beautify screen closes on
		// the latter.
		assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());
		// A fresh screen is needed, because the first one is already finishing.
		share = start();
		share.findViewById(R.id.btn_go_home).performClick();
		assertTrue(share.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(share).getResultCode());
	}

	@Test
	public void lineRowOpensLinesChatPickerOrToastsWhenLineIsMissing() throws Exception {
		SaveAndShare share = start();
		// unresolvable intents throw ActivityNotFoundException, as on a device
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		share.findViewById(R.id.linearLayout_line).performClick();
		// With no matching app installed, the row shows a toast and starts nothing.
		assertEquals(share.getString(R.string.share_to_line_fail), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(share).getNextStartedActivity());

		ComponentName line = new ComponentName("jp.naver.line.android",
				"jp.naver.line.android.activity.selectchat.SelectChatActivity");
		// LINE installed: its chat picker takes images sent to it
		shadowOf(share.getPackageManager()).addActivityIfNotPresent(line);
		shadowOf(share.getPackageManager()).addIntentFilterForActivity(line, new IntentFilter(Intent.ACTION_SEND, "image/*"));
		// Cleared so the null check below sees only toasts from the second click.
		ShadowToast.reset();
		share.findViewById(R.id.linearLayout_line).performClick();
		Intent intent = shadowOf(share).getNextStartedActivity();
		// The intent names the chat picker explicitly.
		assertEquals(line, intent.getComponent());
		assertEquals(file, intent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void facebookRowSignsInFirstThenOpensShareView() {
		SaveAndShare share = start();
		TextView name = share.findViewById(R.id.text_fb_name);
		assertEquals(share.getString(R.string.fb_unbound), name.getText().toString());
		// The first click only signs in; idling runs its posted completion, which fills in the
		// name.
		share.findViewById(R.id.linearLayout_btn1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Facebook.STAND_IN_USER, name.getText().toString());
		assertNull(shadowOf(share).getNextStartedActivity());

		// Once signed in, the same row opens ShareView.
		share.findViewById(R.id.linearLayout_btn1).performClick();
		assertEquals(ShareView.class.getName(), shadowOf(share).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void entryShowsTheAdMobInterstitialAfterADelayWhenThereIsNoInHouseAd() {
		// mShowSpot is set on a manager that was never initialised, so no in-house ad is
		// available.
		CustomAdManager.getInstance().mShowSpot = true;
		SaveAndShare share = start();
		// At 1.4 s the interstitial is loaded but not yet used; by 1.6 s it is no longer ready and
		// no dialog appeared.
		ShadowLooper.idleMainLooper(1400, MILLISECONDS);
		assertTrue(share.interstitialAd.isReady());
		ShadowLooper.idleMainLooper(200, MILLISECONDS);
		assertFalse(share.interstitialAd.isReady());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void entryShowsTheInHouseSpotInsteadWhenThereIsOne() throws Exception {
		CustomAdManager ads = CustomAdManager.getInstance();
		ads.init(RuntimeEnvironment.getApplication(), "PicBeauty");
		// refreshAds runs on each pass, and the loop stops once the list is not empty, since the
		// ads arrive from the stub server some time later.
		TestSupport.waitFor(() -> {
			ads.refreshAds();
			return !ads.getAds().isEmpty();
		});
		assertTrue(ads.mShowSpot);
		SaveAndShare share = start();
		ShadowLooper.idleMainLooper(1600, MILLISECONDS);
		Dialog spot = ShadowDialog.getLatestDialog();
		assertTrue(spot instanceof CustomSpotDialog && spot.isShowing());
		// The interstitial stays ready, so the in-house spot was shown instead of it.
		assertTrue(share.interstitialAd.isReady());
	}
}
