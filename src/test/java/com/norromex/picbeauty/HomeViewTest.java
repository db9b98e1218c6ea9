/*
 * Robolectric tests of HomeView's two ways in. Started from the launcher, it is expected to fetch
 * the remote config (seen through the adSwitch preference), download the ad data file, show the
 * update dialog and open CameraView and Config from their buttons. A picked file Uri must lead to
 * ImageBeautify, or to a pick_picture_error toast when the file is missing. Started with
 * ACTION_IMAGE_CAPTURE, it must start CameraView for a result with the capture flag and finish
 * with that same result.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.pelmetro.custom.ad.ADConst;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: the launcher sets the app going and leads to every screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeViewTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
	}

	@Test
	public void launcherStartsTheAppAndLeadsToEachScreen() throws Exception {
		File adData = new File(ADConst.adCacheRoot(RuntimeEnvironment.getApplication()) + ADConst.AD_FILE_NAME);
		// Deleting the cached ad file first makes its reappearance proof of a fresh download.
		adData.delete();
		HomeView home = Robolectric.buildActivity(HomeView.class).setup().get();
		ShadowActivity shadow = shadowOf(home);
		// the remote config and the ad data arrive from the stub server, the update check offers v2
		TestSupport.waitFor(() -> UIApplication.getPreferences().contains("adSwitch") && adData.exists());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

		home.findViewById(R.id.btn_home_camera).performClick();
		assertEquals(CameraView.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		home.findViewById(R.id.btn_home_config).performClick();
		assertEquals(Config.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		home.findViewById(R.id.btn_home_go).performClick();
		ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		String pic = TestSupport.writeJpeg("picked.jpg", 40, 30, 10, 10);
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(pic))));
		Intent beautify = shadow.getNextStartedActivity();
		assertEquals(ImageBeautify.class.getName(), beautify.getComponent().getClassName());
		// The extra must carry the picked path unchanged.
		assertEquals(pic, beautify.getStringExtra("pic"));

		home.findViewById(R.id.btn_home_go).performClick();
		pick = shadow.getNextStartedActivityForResult();
		// A file Uri whose file doesn't exist fails the exists() check in onActivityResult, which
		// shows the error toast instead of starting ImageBeautify.
		shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/nowhere.jpg"))));
		assertEquals(home.getString(R.string.pick_picture_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void captureActionHandsOverToTheCameraAndPassesTheResultBack() throws Exception {
		ActivityController<HomeView> controller = Robolectric.buildActivity(HomeView.class,
				new Intent(MediaStore.ACTION_IMAGE_CAPTURE)).setup();
		ShadowActivity shadow = shadowOf(controller.get());
		// onCreate starts CameraView immediately, before any button is pressed.
		ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
		assertEquals(CameraView.class.getName(), camera.intent.getComponent().getClassName());
		assertTrue(camera.intent.getBooleanExtra("mFromImageCaptureAction", false));

		// Any camera result makes HomeView finish and pass on the same code; here it is RESULT_OK
		// with no data.
		shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(controller.get().isFinishing());
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
	}
}
