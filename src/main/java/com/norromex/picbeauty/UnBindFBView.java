/*
 * Shows which Facebook account is bound and lets the user log out of it. The helper is rebuilt on
 * every resume so the label reflects the current session. Logout is tried only while the session
 * is valid: on success the screen closes, and a network error shows a toast and keeps the screen
 * open.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

import java.io.IOException;
import java.net.MalformedURLException;

public class UnBindFBView extends Activity {	
	View mWaitLoadingView = null;
	FBHelper mFB = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unbind_fb_view);
        
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
    	this.addContentView(mWaitLoadingView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	mWaitLoadingView.setVisibility(View.GONE); 
	
        initViews();
	}
	
	private void initViews() {
		Button btn = (Button)findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});
		
		Button logoutBtn = (Button)findViewById(R.id.btn_logout);
		logoutBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no valid session the button does nothing, since there is nothing to unbind.
				if (mFB.mFacebook.isSessionValid()) {
					try {
						mFB.logout();
						finish();
					} catch (MalformedURLException e) {
						Toast.makeText(UnBindFBView.this, UnBindFBView.this.getResources().getString(R.string.all_network_error), Toast.LENGTH_SHORT).show();	
						e.printStackTrace();
					} catch (IOException e) {
						Toast.makeText(UnBindFBView.this, UnBindFBView.this.getResources().getString(R.string.all_network_error), Toast.LENGTH_SHORT).show();	
						e.printStackTrace();
					}		
				}
			}
		});	
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Recreating the helper on each resume rereads the session, so returning from another
		// screen shows the current binding state.
		mFB = new FBHelper(UnBindFBView.this, null);
		// 显示当前用户名称
		TextView fbWord = (TextView) findViewById(R.id.text_name);
		if (mFB.mFacebook.isSessionValid()) {
			// The name is placed before the "linked" text when a session exists; otherwise only
			// the "linked" text is shown.
			fbWord.setText(mFB.getUsername() + " " + this.getResources().getString(R.string.unbind_view_linked));
		} else {
			fbWord.setText(this.getResources().getString(R.string.unbind_view_linked));
		}		
		
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
       super.onPause();
       MobclickAgent.onPause(this);
    }
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the helper from the latest onResume and passes the result of a Facebook
        // authorization activity on to it.
        mFB.mFacebook.authorizeCallback(requestCode, resultCode, data);
	}
}
