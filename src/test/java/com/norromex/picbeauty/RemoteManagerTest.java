/*
 * Checks how the fetched config sets the ad switch. fetch() calls updateConfig, idles the main
 * looper so that the posted result is stored, and reads adSwitch(). The second test starts another
 * stub server on a folder of its own, points the JVM's proxy port at it and rewrites the served
 * file before each fetch. The old port is restored in the finally block, so later tests again
 * reach the shared server.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import stubserver.StubServer;

/** The remote config: only "1" turns the ads on, an unreadable answer changes nothing. */
@RunWith(RobolectricTestRunner.class)
public class RemoteManagerTest {
	/**
	 * Process-wide instance from sharedManager(), so values it holds carry over between fetches.
	 */
	RemoteManager manager = RemoteManager.sharedManager();

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		// the fetch runs at once, its result is stored when the main looper idles
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	boolean fetch() {
		manager.updateConfig(RuntimeEnvironment.getApplication());
		shadowOf(Looper.getMainLooper()).idle();
		return manager.adSwitch();
	}

	@Test
	public void servedOneTurnsAdsOn() {
		assertTrue(fetch());
		assertTrue(UIApplication.getPreferences().getBoolean("adSwitch", false));
	}

	@Test
	public void anyOtherValueTurnsAdsOffAndNonJsonKeepsTheStoredValue() throws Exception {
		// The file lies under the host and path that the config request uses, in the same layout
		// as the other stub data.
		Path file = Path.of("target", "config-data", "picbeauty-config.example", "Upgrade", "com.norromex.picbeauty.json");
		Files.createDirectories(file.getParent());
		StubServer other = new StubServer(Path.of("target", "config-data"), TestSupport.FEEDBACK);
		String port = System.getProperty("http.proxyPort");
		// start() returns the port it listens on, which becomes the proxy port.
		System.setProperty("http.proxyPort", "" + other.start());
		try {
			SharedPreferences prefs = UIApplication.getPreferences();
			// Each body is paired with the switch expected after it: HTML keeps the value as it
			// was, "0" turns it off, and JSON without the key also turns it off, even after i == 3
			// sets the switch back to true by hand.
			String[] bodies = { "<html>down</html>", "{\"adSwitch\":\"0\"}", "<html>down</html>", "{\"other\":\"1\"}" };
			boolean[] stored = { true, false, false, false };
			for (int i = 0; i < bodies.length; i++) {
				Files.writeString(file, bodies[i]);
				if (i == 3) {
					prefs.edit().putBoolean("adSwitch", true).commit();
				}
				assertEquals(bodies[i], stored[i], fetch());
			}
			// The stored preference agrees with the last fetch.
			assertFalse(prefs.getBoolean("adSwitch", true));
		} finally {
			System.setProperty("http.proxyPort", port);
			other.stop();
		}
	}
}
