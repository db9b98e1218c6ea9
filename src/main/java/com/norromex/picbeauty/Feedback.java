/*
 * Collects a contact and a feedback message and sends them with SendFeedback. The contact field is
 * saved to default shared preferences on every pause and filled back in on create. Send checks
 * that both fields are non-empty, issues the request, shows a loading overlay and hides the
 * keyboard. The outcome arrives through onSent, which posts a message to mHandler: success logs an
 * analytics event, shows a toast and closes the screen, while failure logs a different event,
 * shows a toast and hides the overlay so the user can retry.
 */
package com.norromex.picbeauty;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.SendFeedback;

import java.util.HashMap;

@SuppressLint("HandlerLeak")
public class Feedback extends Activity{
	
	/**
	 * Covers the whole window while a request is in flight; shown by the send button and hidden
	 * again on failure.
	 */
	private View mWaitLoadingView = null;
	
	/**
	 * Created in onCreate on the main thread, so messages posted by onSent are handled on that
	 * thread whichever thread reports the result.
	 */
	public Handler mHandler = null;
	
	public TextView mWaitingText = null;
	
	SharedPreferences mPreferences = null;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		mPreferences = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		
		
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
		mWaitingText = (TextView) mWaitLoadingView.findViewById(R.id.waitloadingtextview);
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));	
		mWaitLoadingView.setVisibility(View.GONE);
		
		mHandler = new Handler() {
			public void handleMessage(Message msg) {
				switch(msg.what) {
					case 0:
					{
						// arg1 is 1 for success and 0 for failure, as set in onSent.
						if (msg.arg1 == 1) {
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("toWhere", "sinaWeibo_success");
							MobclickAgent.onEvent(Feedback.this, "share", map);
							
							Toast.makeText(Feedback.this, getResources().getString(R.string.network_sent), Toast.LENGTH_LONG)
							.show();
							finish();
						}
						else {
							//发送失败
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("toWhere", "sinaWeibo_failed");
							MobclickAgent.onEvent(Feedback.this, "share", map);
							
							Toast.makeText(Feedback.this, getResources().getString(R.string.network_send_failed), Toast.LENGTH_LONG)
							.show();
							mWaitLoadingView.setVisibility(View.GONE);
						}
					}
					break;
					default:
					break;
				}
			}
		};
		
		initViews();
	}
	
	private void initViews() {
		EditText edit = (EditText) findViewById(R.id.editText1);
		// A contact saved by an earlier visit is restored and focus moves to the message field; an
		// empty saved value leaves both fields alone.
		String contactStr = mPreferences.getString("feedbackContact", "");
		if (contactStr.length() > 0) {
			edit.setText(contactStr);
			EditText editContent = (EditText) findViewById(R.id.editText2);
			editContent.requestFocus();
		}
		
		Button btn = (Button) findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btn = (Button) findViewById(R.id.btn_go_save);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				EditText edit = (EditText) findViewById(R.id.editText1);
				EditText editContent = (EditText) findViewById(R.id.editText2);
				String contactStr = edit.getText().toString();
				String contentStr = editContent.getText().toString();
				// Contact is checked before content, so only one warning toast appears per tap.
				if (contactStr.length() == 0) {
					Toast.makeText(Feedback.this, getResources().getString(R.string.feedback_leak_contact), Toast.LENGTH_SHORT)
					.show();
				}
				else {
					if (contentStr.length() == 0) {
						Toast.makeText(Feedback.this, getResources().getString(R.string.feedback_leak_content), Toast.LENGTH_SHORT)
						.show();
					}
					else {
						SendFeedback sfb = new SendFeedback();
						sfb.IssueRequest(Feedback.this, Feedback.this, contactStr, contentStr);
						mWaitingText.setText(getResources().getString(R.string.network_sending));
						mWaitLoadingView.setVisibility(View.VISIBLE);
						//auto hidden the keyboard
						InputMethodManager imm = (InputMethodManager) Feedback.this
						.getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
					}
				}
			}
		});
	}
	
	public void onSent(boolean succ) {
		// Encodes the result as what 0, arg1 1 or 0, arg2 0; the handler ignores any other what
		// value.
		Message msg = mHandler.obtainMessage(0, succ ? 1 : 0, 0);
		mHandler.sendMessage(msg);		
	}
	
	@Override
	protected void onResume() {
		super.onResume();	
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		EditText edit = (EditText) findViewById(R.id.editText1);
		String contactStr = edit.getText().toString();
		
		// Committed on every pause, so an empty contact field overwrites an earlier saved value
		// with an empty string.
		mPreferences.edit().putString("feedbackContact", contactStr).commit();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
}
