/*
 * Wraps a Facebook SDK session around the "PicBeauty" preferences. The constructor restores a
 * saved access token and expiry and builds mHandler. doAuth runs the authorize dialog, and on
 * success requests the "me" profile and stores the name, token and expiry. Every outcome is posted
 * to mHandler, which calls the listener's OnAuthDone with true or false on the thread that
 * constructed the helper. logout blanks the stored token before logging out of the SDK.
 */
package com.norromex.picbeauty.share;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FBHelper
{
	public interface FBHelperListener
	{
		public void OnAuthDone(boolean bRet);
	}
	
	/**
	 * Message codes posted to mHandler: the error code maps to OnAuthDone(false) and FB_AUTH_DONE
	 * maps to OnAuthDone(true).
	 */
	static final int FB_AUTH_DONE_WITH_ERROR = 0;
	static final int FB_AUTH_DONE = 1; 
	
	static final String FB_ID = "YOUR_FACEBOOK_APP_ID";
	

	View mWaitLoadingView = null;
	Activity mActivity = null;
	
	Bitmap mOut = null;
	
	public Facebook mFacebook = new Facebook(FB_ID);
	SharedPreferences mPrefs = null;
	
	FBHelperListener mListener = null;
	
	public FBHelper(Activity c,FBHelperListener listener)
	{
		mActivity = c;
		mListener = listener;
		
		mPrefs = c.getSharedPreferences("PicBeauty",0);
		
		
		String access_token = mPrefs.getString("fb_access_token", null);
		long expires = mPrefs.getLong("fb_access_expires",0);
		
		// The defaults mean "nothing stored", so a null token or a zero expiry leaves the SDK's
		// own state alone. After logout the stored "" and -1 are not those defaults, so they are
		// applied.
		if(access_token != null) {
			mFacebook.setAccessToken(access_token);
		}
		if(expires != 0) {
			mFacebook.setAccessExpires(expires);
		}
		// Handler(Callback) binds to the Looper of the thread running this constructor, so the
		// constructor must run on a thread that has one.
		mHandler = new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				switch(msg.what)
                {
                        case FB_AUTH_DONE_WITH_ERROR:
                        {
                        	if(mListener != null)
                        		mListener.OnAuthDone(false);
                                break;
                        }
                        case FB_AUTH_DONE:
                        {
                        	if(mListener != null)
                        		mListener.OnAuthDone(true);
                                break;
                        }

                }
				// Returning false lets the Handler's own handleMessage run too; by default that
				// does nothing.
				return false;
			}
        });   
		
	}
	
	public void doAuth()
	{
		mFacebook.authorize(mActivity, new Facebook.DialogListener() {
	        @Override
	        public void onComplete(Bundle values) {
	        	SharedPreferences.Editor editor = mPrefs.edit();
	        	
	        	try {
					// This blocking profile request runs inside onComplete. If it throws, nothing
					// is put into the editor, but commit at the end still runs.
					String response = mFacebook.request("me");
					JSONObject json = new JSONObject(response);
					String username_str = json.optString("name");
	            	
	            	editor.putString("fb_user_name", username_str);
	            	editor.putString("fb_access_token", mFacebook.getAccessToken());
	            	editor.putLong("fb_access_expires", mFacebook.getAccessExpires());
	            	
	            	// Success is posted only after all three values are put. The actual write
	            	// happens later, at commit.
	            	mHandler.sendEmptyMessage(FB_AUTH_DONE);
	            	
				} catch (JSONException e) {
					mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
					e.printStackTrace();
				} catch (MalformedURLException e) {
					mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
					e.printStackTrace();
				} catch (IOException e) {
					mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
					e.printStackTrace();
				}

	            
	        	editor.commit();
	        }

			@Override
			public void onFacebookError(FacebookError e) 
			{
				// Facebook errors, dialog errors and cancel all report false, so the listener
				// cannot tell them apart.
				mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
			}

			@Override
			public void onError(DialogError e) 
			{
				
				mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
			}

			@Override
			public void onCancel() 
			{
				mHandler.sendEmptyMessage(FB_AUTH_DONE_WITH_ERROR);
			}
		});
	}
	
	public String getUsername()
	{
		// Returns "" when no successful authorization has ever stored a name.
		return mPrefs.getString("fb_user_name", "");
	}
	
	public void logout() throws MalformedURLException, IOException
	{
		// The stored token is cleared and committed before the SDK logout, so it stays cleared
		// even if mFacebook.logout throws.
		SharedPreferences.Editor editor = mPrefs.edit();
    	
    	editor.putString("fb_access_token", "");
    	editor.putLong("fb_access_expires", -1);
    	editor.commit();
    	
		mFacebook.logout(mActivity);
	}

	/**
	 * Assigned only in the constructor. The doAuth callbacks rely on it being set.
	 */
	Handler mHandler;
	
	
}
