// Stand-in for the old Facebook SDK (com.facebook.android), a sign-in service that is not rebuilt:
// request works on its own thread; with a valid session it keeps what was posted in lastPath and
// lastParameters and reports onComplete, without one it reports onFacebookError.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public static volatile String lastPath = null;
	public static volatile Bundle lastParameters = null;

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state) {
		new Thread() {
			@Override
			public void run() {
				if (!facebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("no session"), state);
					return;
				}
				lastPath = graphPath;
				lastParameters = parameters;
				listener.onComplete("{\"id\":\"" + System.currentTimeMillis() + "\"}", state);
			}
		}.start();
	}
}
