package com.norromex.picbeauty;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowEnvironment;

import stubserver.StubServer;

/** Shared set-up: mounted storage, the stub server behind the JVM's proxy setting, waiting. */
public class TestSupport {
	public static final Path FEEDBACK = Path.of("target", "feedback.txt");
	static StubServer server;

	/** Mounts storage with the app's root folder, and starts the stub server once. */
	public static void setUp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		new File(UIApplication.mRootPath).mkdirs();
		if (server == null) {
			server = new StubServer(Path.of("stubs", "data"), FEEDBACK);
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", "" + server.start());
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Writes a JPEG of the given size: light grey with a dark 4x4 dot at (dotX, dotY). */
	public static String writeJpeg(String name, int w, int h, int dotX, int dotY) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xffc8c8c8);
		for (int y = dotY - 2; y < dotY + 2; y++) {
			for (int x = dotX - 2; x < dotX + 2; x++) {
				bmp.setPixel(x, y, 0xff202020);
			}
		}
		String path = UIApplication.mRootPath + name;
		FileOutputStream out = new FileOutputStream(path);
		bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return path;
	}
}
