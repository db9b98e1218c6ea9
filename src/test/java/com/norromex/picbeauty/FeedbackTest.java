/*
 * Robolectric tests of the Feedback form, where send() fills the contact and content fields and
 * taps save. With both fields filled, the form is expected to post them, close with network_sent,
 * and leave a record line in TestSupport.FEEDBACK. An empty field shows its own toast, and a
 * failed connection shows network_send_failed and leaves the form open. The contact typed in one
 * visit must reappear in the next.
 */
package com.norromex.picbeauty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The feedback form: checks both fields, posts them and reports the outcome. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	ActivityController<Feedback> controller;
	Feedback form;

	@Before
	public void setUp() throws Exception {
		TestSupport.setUp();
		controller = Robolectric.buildActivity(Feedback.class).setup();
		form = controller.get();
	}

	void send(String contact, String content) {
		((EditText) form.findViewById(R.id.editText1)).setText(contact);
		((EditText) form.findViewById(R.id.editText2)).setText(content);
		form.findViewById(R.id.btn_go_save).performClick();
	}

	@Test
	public void sendsTheFormToTheServerAndCloses() throws Exception {
		// nanoTime makes the content unique, so the check can't match a line from an earlier run;
		// the tab is expected back in the record as a literal backslash-t.
		String content = "nice app\t" + System.nanoTime();
		send("me@example.org", content);
		TestSupport.waitFor(form::isFinishing);
		assertEquals(form.getString(R.string.network_sent), ShadowToast.getTextOfLatestToast());
		// Each post is expected as one line: contact=..., a tab, then content=....
		assertTrue(Files.readAllLines(TestSupport.FEEDBACK)
				.contains("contact=me@example.org\tcontent=" + content.replace("\t", "\\t")));
	}

	@Test
	public void emptyFieldsOrAFailedPostKeepTheForm() throws Exception {
		send("", "text");
		assertEquals(form.getString(R.string.feedback_leak_contact), ShadowToast.getTextOfLatestToast());
		send("me", "");
		assertEquals(form.getString(R.string.feedback_leak_content), ShadowToast.getTextOfLatestToast());
		// When a check fails no request is made, so the waiting text must stay hidden.
		assertFalse(form.mWaitingText.isShown());

		String port = System.getProperty("http.proxyPort");
		// Binding port 0 and closing it gives a port with nothing listening; with http.proxyPort
		// pointed there, the post fails to connect.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		try {
			send("me", "text");
			// The waiting text shows as soon as the post starts.
			assertTrue(form.mWaitingText.isShown());
			String failed = form.getString(R.string.network_send_failed);
			TestSupport.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restores the previous port so later tests reach the server again.
			System.setProperty("http.proxyPort", port);
		}
		assertFalse(form.isFinishing());
		assertFalse(form.mWaitingText.isShown());
	}

	@Test
	public void contactIsKeptForTheNextVisit() {
		((EditText) form.findViewById(R.id.editText1)).setText("me@example.org");
		// Pausing the form is where the contact is expected to be saved for the next instance.
		controller.pause();
		Feedback next = Robolectric.buildActivity(Feedback.class).setup().get();
		assertEquals("me@example.org", ((EditText) next.findViewById(R.id.editText1)).getText().toString());
	}
}
