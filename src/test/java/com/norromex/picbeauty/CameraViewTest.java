/*
 * Robolectric tests of CameraView, driven through its preview and button fields. setUp registers a
 * single back camera mounted at 90 degrees, and each test builds the activity on that shadow
 * camera list. The tests check that a shot writes a file under UIApplication.mRootPath, cancel
 * deletes it and restarts the preview, select opens ImageBeautify, and capture mode waits for
 * ImageBeautify's result. They also check that swapping moves between camera ids, the picture
 * rotation follows each camera's mount angle, and removed storage closes the screen.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Environment;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The camera screen: shot, cancel, select, swap, rotation, and no storage. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// The shadow's camera list is cleared first so each test starts from only the cameras it
		// registers; that list decides findCamera's pick and whether swapping is possible.
		ShadowCamera.clearCameraInfo();
		// With this one camera, getNumberOfCameras is 1 and the first test expects swapButton to
		// be GONE.
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
	}

	static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	static Camera.Parameters parameters(CameraView camera) {
		// Reads from the camera currently held by the preview, so after a swap it reflects the
		// newly opened camera.
		return camera.preview.mCamera.getParameters();
	}

	@Test
	public void shotCancelAndSelect() throws Exception {
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		// The Preview view must be the first child of preview_container.
		assertEquals(camera.preview, ((android.view.ViewGroup) camera.findViewById(R.id.preview_container)).getChildAt(0));
		assertEquals(View.GONE, camera.swapButton.getVisibility());

		// shot() picks a time-stamped path under mRootPath and the picture callback writes the
		// JPEG there, so the file already exists when the click returns.
		camera.shotButton.performClick();
		File pic = new File(camera.preview.picUrl);
		assertTrue(pic.exists());
		assertTrue(pic.getPath().startsWith(UIApplication.mRootPath));
		assertEquals(View.VISIBLE, camera.selectButton.getVisibility());
		assertEquals(View.INVISIBLE, camera.shotButton.getVisibility());

		// Cancel is expected to delete the shot, bring the shot button back and restart the
		// preview.
		camera.cancelButton.performClick();
		assertFalse(pic.exists());
		assertEquals(View.VISIBLE, camera.shotButton.getVisibility());
		assertTrue(shadowOf(camera.preview.mCamera).isPreviewing());

		camera.shotButton.performClick();
		// Outside capture mode, select starts ImageBeautify with plain startActivity, passes the
		// path as "pic" and finishes the camera screen.
		camera.selectButton.performClick();
		Intent beautify = shadowOf(camera).getNextStartedActivity();
		assertEquals(ImageBeautify.class.getName(), beautify.getComponent().getClassName());
		assertEquals(camera.preview.picUrl, beautify.getStringExtra("pic"));
		assertTrue(camera.isFinishing());
	}

	@Test
	public void fromCaptureActionSelectWaitsForTheResult() throws Exception {
		// The same extra that HomeView.startCamera sets when it receives an ACTION_IMAGE_CAPTURE
		// intent.
		Intent intent = new Intent().putExtra("mFromImageCaptureAction", true);
		CameraView camera = Robolectric.buildActivity(CameraView.class, intent).setup().get();
		ShadowActivity shadow = shadowOf(camera);
		camera.shotButton.performClick();
		camera.selectButton.performClick();
		ShadowActivity.IntentForResult beautify = shadow.getNextStartedActivityForResult();
		// In capture mode ImageBeautify is started for a result with request code 2, and the
		// camera screen stays open to receive it.
		assertEquals(2, beautify.requestCode);
		assertFalse(camera.isFinishing());

		// canceled: back to the preview, the shot is gone
		shadow.receiveResult(beautify.intent, Activity.RESULT_CANCELED, null);
		// A canceled result removes the shot file and returns to shooting, with select clickable
		// again for the next round.
		assertFalse(new File(camera.preview.picUrl).exists());
		assertEquals(View.VISIBLE, camera.shotButton.getVisibility());
		assertTrue(camera.selectButton.isClickable());

		camera.shotButton.performClick();
		camera.selectButton.performClick();
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertTrue(camera.isFinishing());
		// RESULT_OK becomes this activity's own result, which HomeView.onActivityResult forwards
		// to the calling app.
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
	}

	@Test
	public void swapAndRotationFollowTheCameras() throws Exception {
		// A second camera, front-facing and mounted at 270, brings the count to 2, so swapping
		// becomes possible.
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		assertEquals(View.VISIBLE, camera.swapButton.getVisibility());
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		// back camera mounted at 90 degrees, device turned to landscape (270): no turn left
		camera.preview.changeRotation(CameraView.ORIENTATION_LANDSCAPE_NORMAL);
		// For a back camera, changeRotation computes (orientation + degrees) % 360, so
		// LANDSCAPE_NORMAL gives (90 + 270) % 360 = 0.
		assertEquals("0", parameters(camera).get("rotation"));
		camera.preview.changeRotation(CameraView.ORIENTATION_PORTRAIT_NORMAL);
		// PORTRAIT_NORMAL falls into the switch's default of 0 degrees: (90 + 0) % 360 = 90.
		assertEquals("90", parameters(camera).get("rotation"));

		// switchCamera releases camera 0, opens the front camera that findCamera finds and
		// restarts the preview.
		camera.swapButton.performClick();
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera.preview.mCamera).isPreviewing());
		// the front camera turns the other way
		Camera.CameraInfo front = new Camera.CameraInfo();
		// The front camera's orientation is read back from the camera info instead of being
		// written out as 270.
		Camera.getCameraInfo(1, front);
		camera.preview.changeRotation(CameraView.ORIENTATION_LANDSCAPE_INVERTED);
		// The front formula is (orientation - degrees + 360) % 360, so LANDSCAPE_INVERTED (90
		// degrees) gives (270 - 90 + 360) % 360 = 180, which equals the expected (270 + 270) %
		// 360.
		assertEquals("" + (front.orientation + 270) % 360, parameters(camera).get("rotation"));
		camera.swapButton.performClick();
		// A second swap returns to the back camera, id 0.
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
	}

	@Test
	public void withoutStorageTheScreenCloses() {
		// Set before the activity is built, because the storage check runs while the activity
		// starts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		CameraView camera = Robolectric.buildActivity(CameraView.class).setup().get();
		assertEquals(camera.getString(R.string.insert_sdcard), ShadowToast.getTextOfLatestToast());
		assertTrue(camera.isFinishing());
	}
}
