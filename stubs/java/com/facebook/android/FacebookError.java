// Stand-in for the old Facebook SDK (com.facebook.android), a sign-in service that is not rebuilt:
// only the members the app calls.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String message) {
		super(message);
	}
}
