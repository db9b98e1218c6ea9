// Stand-in for the old Facebook SDK (com.facebook.android), a sign-in service that is not rebuilt:
// only the members the app calls.
package com.facebook.android;

public class DialogError extends Throwable {
	public DialogError(String message) {
		super(message);
	}
}
