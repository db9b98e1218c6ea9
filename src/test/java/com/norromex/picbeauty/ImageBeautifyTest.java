/*
 * Exercises the beautify screen under Robolectric. Each test writes a light picture with a dark
 * dot, opens the screen with the picture's path in the "pic" extra and waits on the main looper
 * until a processed bitmap exists. Processing finishes later than the call that starts it, so
 * step() detects a finished step by a new mProcessed object rather than by its pixels. The touch
 * helpers build raw pointer events and send them straight to a view. The matrix helpers read the
 * view's scale and offset to follow zoom, drag and pinch. setUp fetches the remote config first,
 * so every test starts with the ad switch already stored.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

/** The beautify screen: decoding, sliders, tabs, spots, help, zoom, compare, save and banner. */
@RunWith(RobolectricTestRunner.class)
public class ImageBeautifyTest {
	/**
	 * Where the dark dot sits in the 200x150 test picture; the spot tests tap there and read red
	 * at that pixel.
	 */
	static final int DOT_X = 50, DOT_Y = 40;
	/**
	 * Path that open() passes in the "pic" extra; a test may replace it before opening, as the
	 * EXIF test does.
	 */
	String pic;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// At 200x150 the fit scale used below is min(viewWidth/200, viewHeight/150).
		pic = TestSupport.writeJpeg("face.jpg", 200, 150, DOT_X, DOT_Y);
		// the remote switch as fetched from the stub server: on
		RemoteManager.sharedManager().updateConfig(UIApplication.getApp());
		// Waiting for the key, and not for a fixed time, lets the fetched value arrive however
		// long the request takes.
		TestSupport.waitFor(() -> UIApplication.getPreferences().contains("adSwitch"));
	}

	/**
	 * setup() runs create, start and resume, but the bitmaps come later; the wait makes every test
	 * begin with mOrig and mProcessed both set.
	 */
	ImageBeautify open(Intent intent) throws Exception {
		ImageBeautify a = Robolectric.buildActivity(ImageBeautify.class, intent.putExtra("pic", pic)).setup().get();
		TestSupport.waitFor(() -> a.mProcessed != null);
		return a;
	}

	/** Runs the step and waits for its new result. */
	static void step(ImageBeautify a, Runnable action) throws Exception {
		// The old result is kept so the wait can spot a new object; a step that wrote into the
		// same Bitmap would never satisfy it and would time out after ten seconds.
		Bitmap before = a.mProcessed;
		action.run();
		TestSupport.waitFor(() -> a.mProcessed != before);
	}

	/**
	 * getPixel returns packed ARGB, so shifting by 16 and masking leaves red in 0..255; for
	 * 0xff804020 that gives 0x80, that is 128.
	 */
	static int red(Bitmap bmp, int x, int y) {
		return (bmp.getPixel(x, y) >> 16) & 0xff;
	}

	/**
	 * Assumes the view's drawable is a BitmapDrawable; any other drawable makes the cast fail.
	 */
	static Bitmap shown(MoveableImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/**
	 * getValues fills all nine entries of the 3x3 matrix in row order; index is one of Matrix's
	 * constants such as MSCALE_X or MTRANS_X.
	 */
	static float matrix(MoveableImageView view, int index) {
		float[] f = new float[9];
		view.getImageMatrix().getValues(f);
		return f[index];
	}

	/**
	 * xy holds one x,y pair per pointer, so n is half its length and pointer ids run 0..n-1; a
	 * trailing odd value is ignored. The event goes straight to the view's dispatchTouchEvent,
	 * with down time and event time both set to now.
	 */
	static void touch(View view, int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/**
	 * Two calls in a row form the double tap that the zoom test relies on.
	 */
	static void tap(View view, float x, float y) {
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Zoom may reach its target over several looper passes, so the scale is polled rather than
	 * read once, and it is compared within 0.001.
	 */
	static void waitForScale(MoveableImageView view, float scale) throws Exception {
		TestSupport.waitFor(() -> Math.abs(matrix(view, Matrix.MSCALE_X) - scale) < 0.001f);
	}

	@Test
	public void decodesTurnedByExifAndLimitedTo1024() throws Exception {
		// A 2000x1000 picture turned by the 90-degree EXIF tag becomes 1000x2000; with its long
		// side limited to 1024 that gives 512x1024.
		pic = TestSupport.writeJpeg("big.jpg", 2000, 1000, 100, 100);
		ExifInterface exif = new ExifInterface(pic);
		// setAttribute takes a string, hence the concatenation with "".
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + ExifInterface.ORIENTATION_ROTATE_90);
		exif.saveAttributes();
		ImageBeautify a = open(new Intent());
		assertEquals(512, a.mOrig.getWidth());
		assertEquals(1024, a.mOrig.getHeight());
		assertEquals(1024, a.mProcessed.getHeight());
	}

	@Test
	public void aFileThatIsNoPictureClosesWithAToast() throws Exception {
		String text = UIApplication.mRootPath + "notes.jpg";
		Files.writeString(Path.of(text), "not a picture");
		// as on a device, such a file decodes to null; after 20 s it decodes again, so a screen
		// that keeps retrying ends up open instead of hanging the test
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		new Timer(true).schedule(new TimerTask() {
			@Override
			public void run() {
				ShadowBitmapFactory.setAllowInvalidImageData(true);
			}
		}, 20000);
		// Built directly rather than through open(), because open() waits for a processed bitmap
		// that a failed decode never produces.
		ImageBeautify a = Robolectric.buildActivity(ImageBeautify.class, new Intent().putExtra("pic", text)).setup().get();
		// Both checks follow setup() with no looper wait, so the failure has to be reported during
		// start-up.
		assertTrue(a.isFinishing());
		assertEquals(a.getString(R.string.pick_picture_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void slidersReprocessThePictureAtDragEnd() throws Exception {
		ImageBeautify a = open(new Intent());
		SeekBar seek = a.mSeekBar;
		// The listener is taken from the shadow so that onStopTrackingTouch can be called by hand;
		// setProgress alone does not end a drag.
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seek).getOnSeekBarChangeListener();
		// Even at the starting settings the result is brighter than the original at a grey pixel
		// well away from the dot.
		int whitened = red(a.mProcessed, 150, 100);
		assertTrue(whitened > red(a.mOrig, 150, 100));
		step(a, () -> { seek.setProgress(100); listener.onStopTrackingTouch(seek); });
		assertEquals(100, a.mWhiten);
		assertTrue(red(a.mProcessed, 150, 100) > whitened);

		a.mTabBtnSmooth.setChecked(true);
		// Switching tabs loads that tab's own value into the shared bar, here 50 for smoothing.
		assertEquals(50, seek.getProgress());
		step(a, () -> { seek.setProgress(0); listener.onStopTrackingTouch(seek); });
		assertEquals(0, a.mSmooth);
		// Changing smoothing leaves the whitening value set earlier untouched.
		assertEquals(100, a.mWhiten);

		a.mTabBtnColor.setChecked(true);
		int before = a.mProcessed.getPixel(150, 100);
		step(a, () -> { seek.setProgress(100); listener.onStopTrackingTouch(seek); });
		assertEquals(100f, a.mHue, 0);
		// A hue change must alter the pixel at all, whichever way it moves.
		assertNotEquals(before, a.mProcessed.getPixel(150, 100));
	}

	@Test
	public void tabsActAsOneRadioGroup() throws Exception {
		ImageBeautify a = open(new Intent());
		// Whitening is the tab checked when the screen opens.
		assertTrue(a.mTabBtnWhiten.isChecked());
		a.mTabBtnAcne.setChecked(true);
		// Checking one tab unchecks the other three.
		assertFalse(a.mTabBtnWhiten.isChecked() || a.mTabBtnSmooth.isChecked() || a.mTabBtnColor.isChecked());
		assertEquals(View.VISIBLE, a.mAcneTab.getVisibility());
		assertEquals(View.GONE, a.mSeekTab.getVisibility());
		// the only checked tab can't be unchecked
		a.mTabBtnAcne.setChecked(false);
		assertTrue(a.mTabBtnAcne.isChecked());
		a.mTabBtnColor.setChecked(true);
		assertFalse(a.mTabBtnAcne.isChecked());
		assertEquals(View.VISIBLE, a.mSeekTab.getVisibility());
	}

	@Test
	public void aTapOnTheSpotTabFillsTheSpotAndUndoBringsItBack() throws Exception {
		ImageBeautify a = open(new Intent());
		MoveableImageView view = a.mImageView;
		a.mTabBtnAcne.setChecked(true);
		assertTrue(red(a.mProcessed, DOT_X, DOT_Y) < 100);
		// where FIT_CENTER shows the dot
		float s = Math.min(view.getWidth() / 200f, view.getHeight() / 150f);
		float x = (view.getWidth() - 200 * s) / 2 + DOT_X * s, y = (view.getHeight() - 150 * s) / 2 + DOT_Y * s;
		step(a, () -> tap(view, x, y));
		// After the tap the dark dot is filled with the light colour around it.
		assertTrue(red(a.mProcessed, DOT_X, DOT_Y) > 200);
		// the new result stays where the picture was shown
		assertEquals(s, matrix(view, Matrix.MSCALE_X), 0.001f);
		// Undo removes the last spot, so the dot turns dark again.
		step(a, () -> a.findViewById(R.id.btn_zoom_undo).performClick());
		assertTrue(red(a.mProcessed, DOT_X, DOT_Y) < 100);
	}

	@Test
	public void helpOverlayShowsUntilItHasRunOnce() throws Exception {
		ImageBeautify a = open(new Intent());
		a.mTabBtnAcne.setChecked(true);
		assertNotNull(a.findViewById(R.id.teach_image));
		assertEquals(View.VISIBLE, a.mTeachView.getVisibility());
		// This button hides its own help group at once, with no delay.
		a.findViewById(R.id.btn_help_zoom_in).performClick();
		assertEquals(View.GONE, a.findViewById(R.id.btngrp_help_zoom_in).getVisibility());
		a.findViewById(R.id.teach_acne_image).performClick();
		// idleFor runs the main-looper tasks due within the next two seconds, which covers the
		// delayed hiding and the stored flag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(UIApplication.getPreferences().getBoolean("acneTipsShowed", false));
		assertEquals(View.GONE, a.mTeachView.getVisibility());

		ImageBeautify again = open(new Intent());
		again.mTabBtnAcne.setChecked(true);
		// Once the flag is stored, a later screen never creates the overlay, so the field stays
		// null.
		assertEquals(null, again.mTeachView);
	}

	@Test
	public void zoomFitDoubleTapDragPinchAndCompare() throws Exception {
		ImageBeautify a = open(new Intent());
		MoveableImageView view = a.mImageView;
		// Same fit scale as in the spot test, from the 200x150 picture.
		float fit = Math.min(view.getWidth() / 200f, view.getHeight() / 150f);
		a.findViewById(R.id.btn_zoom_in).performClick();
		waitForScale(view, 2f);
		a.findViewById(R.id.btn_zoom_out).performClick();
		waitForScale(view, fit);
		// a double tap zooms to 1 around the tap, another one fits again
		tap(view, 100, 100);
		tap(view, 100, 100);
		waitForScale(view, 1f);
		// Clearing mDoubleTapStartTime keeps the second pair of taps from depending on timing left
		// over from the first pair.
		view.mDoubleTapStartTime = 0;
		tap(view, 100, 100);
		tap(view, 100, 100);
		waitForScale(view, fit);

		float left = matrix(view, Matrix.MTRANS_X);
		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		touch(view, MotionEvent.ACTION_MOVE, 120, 100);
		touch(view, MotionEvent.ACTION_MOVE, 140, 100);
		touch(view, MotionEvent.ACTION_UP, 140, 100);
		// Two moves of 20 pixels shift the offset by 40, so at this scale the picture follows the
		// finger one to one.
		assertEquals(left + 40, matrix(view, Matrix.MTRANS_X), 0.01f);

		touch(view, MotionEvent.ACTION_DOWN, 100, 100);
		// The second pointer's index goes into the action's index bits; the fingers start 100
		// pixels apart.
		touch(view, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 100);
		// Spreading the fingers to 50 and 250 doubles their distance from 100 to 200, so the scale
		// doubles to 2 * fit.
		touch(view, MotionEvent.ACTION_MOVE, 50, 100, 250, 100);
		assertEquals(2 * fit, matrix(view, Matrix.MSCALE_X), 0.001f);

		View compare = a.findViewById(R.id.btn_compare);
		touch(compare, MotionEvent.ACTION_DOWN, 1, 1);
		// While the compare button is held, the view shows the original object itself, which
		// assertSame checks; releasing it brings back the processed one.
		assertSame(a.mOrig, shown(view));
		touch(compare, MotionEvent.ACTION_UP, 1, 1);
		assertSame(a.mProcessed, shown(view));
	}

	@Test
	public void saveWritesTheTimeStampedFileAndOpensSaveAndShare() throws Exception {
		ImageBeautify a = open(new Intent());
		a.findViewById(R.id.btn_go_save).performClick();
		File saved = new File(ImageBeautify.getBeautyFilePath());
		// Date, then six digits of time, then "_picbeauty.jpg".
		assertTrue(saved.getName().matches("\\d{4}-\\d\\d-\\d\\d_\\d{6}_picbeauty.jpg"));
		// The saved file has the same length as the temporary file at Const.tmpPath().
		assertEquals(new File(Const.tmpPath()).length(), saved.length());
		assertTrue(saved.length() > 0);
		ShadowActivity.IntentForResult share = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SaveAndShare.class.getName(), share.intent.getComponent().getClassName());
		// home on the share screen closes this one too
		shadowOf(a).receiveResult(share.intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	@Test
	public void fromCaptureActionTheButtonSendsAndReturnsOk() throws Exception {
		ImageBeautify a = open(new Intent().putExtra("mFromImageCaptureAction", true));
		Button send = (Button) a.findViewById(R.id.btn_go_save);
		// Opened from a capture request, the save button is relabelled to send.
		assertEquals(a.getString(R.string.save_and_share_send), send.getText().toString());
		send.performClick();
		assertTrue(new File(ImageBeautify.getBeautyFilePath()).exists());
		assertTrue(a.isFinishing());
		// The caller receives RESULT_OK after the file has been written.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	static boolean bannerAtBottom(ImageBeautify a) {
		// The banner is put into the lower area as its single child, so exactly one child means
		// bottom.
		return ((ViewGroup) a.findViewById(R.id.ad_layout_down)).getChildCount() == 1;
	}

	@Test
	public void bannerSideFollowsTheSevenDayRuleAndTheRemoteSwitch() throws Exception {
		// first run: bottom, the date is stored
		ImageBeautify a = open(new Intent());
		assertTrue(bannerAtBottom(a));
		assertEquals(View.VISIBLE, a.mCloseViewDown.getVisibility());
		assertTrue(UIApplication.getPreferences().contains("adShowedTopDate"));
		// within 7 days nothing flips; after them this run keeps its side and the next one flips
		assertTrue(bannerAtBottom(open(new Intent())));
		// Moving the stored date eight days back puts it past the seven-day limit.
		long eightDaysAgo = System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000;
		UIApplication.getPreferences().edit().putLong("adShowedTopDate", eightDaysAgo).commit();
		// The run that first sees the old date keeps the bottom, and the run after it moves the
		// banner to the top.
		assertTrue(bannerAtBottom(open(new Intent())));
		a = open(new Intent());
		assertFalse(bannerAtBottom(a));
		assertEquals(View.VISIBLE, a.mCloseViewUp.getVisibility());
		// either close button hides both areas
		a.mCloseViewUp.performClick();
		assertEquals(View.GONE, a.mAdViewAreaUp.getVisibility());
		assertEquals(View.GONE, a.mAdViewAreaDown.getVisibility());
		// the remote switch off forces the top
		UIApplication.getPreferences().edit().putBoolean("adShowedTop", false).putBoolean("adSwitch", false).commit();
		assertFalse(bannerAtBottom(open(new Intent())));
	}
}
