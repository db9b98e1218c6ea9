/*
 * Robolectric tests of ShareView, BindView and UnBindFBView. A Facebook session is planted
 * directly in the "PicBeauty" preferences under fb_access_token and fb_access_expires.
 * AsyncFacebookRunner keeps the path and parameters of its last request in static fields, which
 * the tests reset and then read. ShareView is expected to frame the photo at Const.tmpPath() over
 * share_photo_bg, count down from 128 characters, and post to me/photos only while the session's
 * expiry lies ahead. The sign-in tests check that BindView keeps the account name across new
 * instances and that UnBindFBView's logout clears it.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Facebook: sharing the photo (ShareView), signing in (BindView) and out (UnBindFBView). */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// These static fields outlive a test, so they are nulled here; the expired-session test
		// depends on lastPath still being null.
		AsyncFacebookRunner.lastPath = null;
		AsyncFacebookRunner.lastParameters = null;
	}

	static void session(String token, long expires) {
		// commit() writes synchronously, so the activity built right after reads this session;
		// expires is compared in epoch milliseconds against System.currentTimeMillis.
		RuntimeEnvironment.getApplication().getSharedPreferences("PicBeauty", Context.MODE_PRIVATE).edit()
				.putString("fb_access_token", token).putLong("fb_access_expires", expires).commit();
	}

	/** The photo is framed over share_photo_bg (the default legacy graphics draw no pixels through a Matrix). */
	static void assertFramed(ShareView view) {
		// Decoding without density scaling gives the drawable's own pixel size, the size the
		// framed bitmap is compared against.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;
		Bitmap bg = BitmapFactory.decodeResource(view.getResources(), R.drawable.share_photo_bg, opt);
		Bitmap out = ((BitmapDrawable) ((ImageView) view.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		// Only the dimensions are compared: the framed output must be exactly the background's
		// size.
		assertEquals(bg.getWidth() + "x" + bg.getHeight(), out.getWidth() + "x" + out.getHeight());
	}

	@Test
	public void shareViewFramesThePhotoCountsWordsAndPostsItWithASession() throws Exception {
		// A landscape source, wider than it is high, the counterpart of the portrait one in the
		// next test.
		TestSupport.writeJpeg("tmp.jpg", 80, 60, 40, 30); // at Const.tmpPath()
		// Expiry one minute ahead, so the session counts as valid.
		session("token", System.currentTimeMillis() + 60000);
		ShareView view = Robolectric.buildActivity(ShareView.class).setup().get();
		assertFramed(view);
		TextView left = view.findViewById(R.id.text_share_words_left);
		// With empty text 128 characters are left; appending "hello" (5 characters) leaves 123.
		assertEquals("128", left.getText().toString());
		((EditText) view.findViewById(R.id.editText1)).append("hello");
		assertEquals("123", left.getText().toString());

		view.findViewById(R.id.btn_share).performClick();
		// The post completes asynchronously, so the test polls until ShareView finishes.
		TestSupport.waitFor(view::isFinishing);
		assertEquals("me/photos", AsyncFacebookRunner.lastPath);
		// The picture parameter must hold the unchanged bytes of the file at Const.tmpPath().
		assertArrayEquals(Files.readAllBytes(Path.of(Const.tmpPath())), AsyncFacebookRunner.lastParameters.getByteArray("picture"));
		// The message is "#PicBeauty# " followed by the typed text.
		assertEquals("#PicBeauty# hello", AsyncFacebookRunner.lastParameters.getString("message"));
		assertEquals(view.getString(R.string.share_view_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareViewStaysWithAnExpiredSession() throws Exception {
		TestSupport.writeJpeg("tmp.jpg", 60, 80, 30, 40); // portrait: the other crop
		// Expiry one second in the past, so the share must fail without sending any request.
		session("token", System.currentTimeMillis() - 1000);
		ShareView view = Robolectric.buildActivity(ShareView.class).setup().get();
		assertFramed(view);
		view.findViewById(R.id.btn_share).performClick();
		// Polls until a toast appears, because the outcome arrives asynchronously.
		TestSupport.waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(view.getString(R.string.share_view_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(view.isFinishing());
		// After a failure the waiting overlay must be hidden again.
		assertEquals(View.GONE, view.mWaitLoadingView.getVisibility());
		assertNull(AsyncFacebookRunner.lastPath);
	}

	@Test
	public void bindViewSignsInAndUnBindFBViewSignsOut() {
		// The controller is kept so this same BindView can be paused and resumed around the
		// sign-out.
		ActivityController<BindView> controller = Robolectric.buildActivity(BindView.class).setup();
		BindView bind = controller.get();
		TextView name = bind.findViewById(R.id.text_fb_name);
		assertEquals(bind.getString(R.string.fb_unbound), name.getText().toString());
		bind.findViewById(R.id.linearLayout_btn1).performClick();
		// Runs the tasks queued on the main looper, so the sign-in's update of the name field
		// lands before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Facebook.STAND_IN_USER, name.getText().toString());
		// While unbound, a tap on the row signs in and starts no activity; once bound, the same
		// row opens UnBindFBView.
		assertNull(shadowOf(bind).getNextStartedActivity());
		bind.findViewById(R.id.linearLayout_btn1).performClick();
		assertEquals(UnBindFBView.class.getName(), shadowOf(bind).getNextStartedActivity().getComponent().getClassName());
		// the token and the name are kept
		assertEquals(Facebook.STAND_IN_USER, fbName(Robolectric.buildActivity(BindView.class).setup().get()));

		controller.pause();
		// UnBindFBView shows the stored name, a space and then unbind_view_linked.
		UnBindFBView unbind = Robolectric.buildActivity(UnBindFBView.class).setup().get();
		assertEquals(Facebook.STAND_IN_USER + " " + unbind.getString(R.string.unbind_view_linked),
				((TextView) unbind.findViewById(R.id.text_name)).getText().toString());
		unbind.findViewById(R.id.btn_logout).performClick();
		// Logging out closes the screen.
		assertTrue(unbind.isFinishing());
		// back on the screen that opened it, and on a new one: not linked
		controller.resume();
		// On resume the same BindView reads the account again, so it now shows fb_unbound.
		assertEquals(bind.getString(R.string.fb_unbound), name.getText().toString());
		assertEquals(bind.getString(R.string.fb_unbound), fbName(Robolectric.buildActivity(BindView.class).setup().get()));
	}

	static String fbName(BindView bind) {
		return ((TextView) bind.findViewById(R.id.text_fb_name)).getText().toString();
	}
}
