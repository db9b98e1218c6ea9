/*
 * Shows whether a Facebook account is bound and lets the user bind or unbind it. The activity
 * talks to Facebook only through an FBHelper kept in mFB. A tap on the bind row checks the
 * helper's session: a valid session opens UnBindFBView, otherwise the helper starts authorization.
 * The name label is refreshed on every resume and after each successful authorization. Results
 * from the authorization screen are passed back to the helper's Facebook object in
 * onActivityResult.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

public class BindView extends Activity{

	View mWaitLoadingView = null;
	/**
	 * Set to a new helper in onResume and in onActivityResult; the click handler and doSetFbName
	 * dereference it without a null check, which holds once either has run.
	 */
	FBHelper mFB = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_view);

		initViews();
	}
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A full-screen loading overlay is laid over the content and starts hidden.
		mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);
		
		Button btn = (Button) findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		LinearLayout bindBtn = (LinearLayout) findViewById(R.id.linearLayout_btn1);
		bindBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The same row both binds and unbinds, depending on whether the helper's session
				// is valid at tap time.
				if (mFB.mFacebook.isSessionValid()) {
					//取消绑定
					Intent intent = new Intent(BindView.this, UnBindFBView.class);
					startActivity(intent);
				}
				else {
					//请求绑定
					mFB.doAuth();
				}
			}
		});
	}
	
	/**
	 * Puts the bound user's name in the label while the session is valid, and the unbound string
	 * otherwise.
	 */
	private void doSetFbName() {
		TextView fbWord = (TextView) findViewById(R.id.text_fb_name);
		if (mFB.mFacebook.isSessionValid()) {
			fbWord.setText(mFB.getUsername());			
		}
		else {
			fbWord.setText(getResources().getString(R.string.fb_unbound));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// checkCreateFB must run before doSetFbName, which dereferences mFB. The helper is made
		// anew from the stored session, which UnBindFBView may have ended.
		mFB = null;
		checkCreateFB();
		doSetFbName();
		MobclickAgent.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	private void checkCreateFB() {
		if (mFB == null) {
			// A successful authorization refreshes the name label.
			mFB = new FBHelper(this, new FBHelper.FBHelperListener() {
				
				@Override
				public void OnAuthDone(boolean succ) {
					if (succ) {
						doSetFbName();
					}
				}
			});
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {   
	    // On return from another activity, onActivityResult runs before onResume, so after the
	    // activity is recreated mFB can still be null here; checkCreateFB guarantees a helper
	    // before the callback is forwarded.
	    super.onActivityResult(requestCode, resultCode, data);
	    checkCreateFB();
	    mFB.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
}
