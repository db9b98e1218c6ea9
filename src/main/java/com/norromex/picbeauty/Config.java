/*
 * Settings screen with a back button that closes it and two rows that open BindView and Feedback,
 * plus MobclickAgent calls in onResume and onPause.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.umeng.analytics.MobclickAgent;

/**
 * Settings screen: the Facebook account and the feedback form.
 */
public class Config extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		
		Button btn = (Button) findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// finish() returns to whichever screen started this one; HomeView opens it with
				// plain startActivity, so no result is set.
				finish();
			}
		});
		// The two rows are LinearLayouts, not Buttons, so these casts must match the view types in
		// activity_config or they throw ClassCastException.
		LinearLayout btn1 = (LinearLayout) findViewById(R.id.linearLayout_btn1);
		btn1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Config.this, BindView.class));
			}
		});
		LinearLayout btn2 = (LinearLayout) findViewById(R.id.linearLayout_btn2);
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Config.this, Feedback.class));
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, the same pairing HomeView keeps.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
