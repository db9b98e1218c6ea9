/*
 * Shows the screen that follows a saved beauty edit and lets the user share the saved image to
 * Facebook, to LINE, or to any app that accepts an image. onCreate builds the views and schedules
 * an interstitial ad. Each share button logs an analytics event before it acts. The Facebook
 * helper is created on first resume or first activity result, whichever comes first, and is reused
 * after that. The label showing the bound Facebook name is refreshed on every resume and again
 * when authorization reports success.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmetro.custom.ad.ADItem;
import com.pelmetro.custom.ad.CustomAdManager;
import com.pelmetro.custom.ad.CustomSpotListener;
import com.google.ads.AdRequest;
import com.google.ads.InterstitialAd;
import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

import java.io.File;
import java.util.HashMap;

public class SaveAndShare extends Activity  {	
	View mWaitLoadingView = null;
	/**
	 * Created once by checkCreateFB; the click handlers and doSetFbName dereference it, so they
	 * depend on onResume or onActivityResult having run first.
	 */
	FBHelper mFB=null;
	
	@Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.activity_save_and_share);
        // OK is the default result; only the home button replaces it with RESULT_CANCELED, which
        // lets the calling activity tell going back apart from going home.
        setResult(RESULT_OK);
        
        initViews();
        showSpot();
    }
	
	/**
	 * Assigned only when the ad manager's mShowSpot flag is set; showSpot(Context) uses it only
	 * under that same flag, so it is never read while still null.
	 */
	InterstitialAd interstitialAd = null;
	
	/**
	 * Starts loading the interstitial early, then hands off to showSpot(Context) after a delay, so
	 * the ad has had time to arrive before anyone checks whether it is ready.
	 */
	private void showSpot() {
		if (CustomAdManager.getInstance().mShowSpot ) {
		    this.interstitialAd = new InterstitialAd(SaveAndShare.this, "ca-app-pub-0000000000000000/0000000000");
		    if (this.interstitialAd != null && !this.interstitialAd.isReady()){
		    	interstitialAd.loadAd(new AdRequest());
		    }
		}
		
		// The Handler belongs to the main thread because onCreate calls this, so the delayed ad
		// display runs on the UI thread about 1500 ms after creation.
		Handler h = new Handler();  
        h.postDelayed(new Runnable() {   
            @Override  
            public void run() {                  
	        	showSpot(SaveAndShare.this);                
            }
        }, 1500); 

	}
	
	
	private void initViews() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
    	// A full-screen loading overlay is stacked over the inflated layout and hidden straight
    	// away, so it covers the screen only while set visible.
    	this.addContentView(mWaitLoadingView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	mWaitLoadingView.setVisibility(View.GONE); 
	
		Button btn = (Button)findViewById(R.id.btn_go_back);
		btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();			
			}
		});	
		
		Button homeBtn = (Button)findViewById(R.id.btn_go_home);
		homeBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();			
			}
		});	
		
		
		LinearLayout facebookBtn = (LinearLayout)findViewById(R.id.linearLayout_btn1);
		facebookBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, String> info = new HashMap<String, String>();
	        	info.put("toWhere", "fb");
	        	MobclickAgent.onEvent(SaveAndShare.this, "save_share", info);
				
				// With a valid session the user goes straight to the compose screen; otherwise
				// doAuth starts a login, and the listener set in checkCreateFB refreshes the name
				// label once auth succeeds.
				if (mFB.mFacebook.isSessionValid()) {
					Intent intent = new Intent(SaveAndShare.this, ShareView.class); 
					startActivity(intent); 
				} else {					
					mFB.doAuth();
				}		
			}
		});	
		
		LinearLayout lineBtn = (LinearLayout)findViewById(R.id.linearLayout_line);
		lineBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, String> info = new HashMap<String, String>();
	        	info.put("toWhere", "line");
	        	MobclickAgent.onEvent(SaveAndShare.this, "save_share", info);
	        	
				try {	
					String outFilePath = ImageBeautify.getBeautyFilePath();
					File outFile = new File(outFilePath);			
					final Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("image/*");
					Uri uri = Uri.fromFile(outFile);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
					// Naming LINE's chat picker directly skips the system chooser; if LINE is
					// missing, startActivity throws, and the catch below turns that into a short
					// toast.
					intent.setComponent(new ComponentName("jp.naver.line.android",
							"jp.naver.line.android.activity.selectchat.SelectChatActivity"));
					startActivity(intent);
				} catch (Throwable e) {	
					Toast.makeText(SaveAndShare.this, getResources().getString(R.string.share_to_line_fail), Toast.LENGTH_SHORT).show();
				}				
			}
		});	
		
		LinearLayout otherBtn = (LinearLayout)findViewById(R.id.linearLayout_other);
		otherBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				final HashMap<String, String> info = new HashMap<String, String>();
	        	info.put("toWhere", "other");
	        	MobclickAgent.onEvent(SaveAndShare.this, "save_share", info);
	        	
				String outFilePath = ImageBeautify.getBeautyFilePath();
				File outFile = new File(outFilePath);				
				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/*");
				Uri uri = Uri.fromFile(outFile);
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(intent, getTitle()));
			}
		});	
		
		TextView textView  = (TextView) findViewById(R.id.hint_save);  
		String text = String.format(this.getResources().getString(R.string.save_and_share_saved), ImageBeautify.getBeautyFilePath());
		SpannableString spanStr=new SpannableString(text);  
		int lastSlash=text.lastIndexOf('/');  
		// Makes the nine characters just before the last slash bold italic; for example, a slash
		// at index 40 styles indices 31 to 39, which is the end of the directory part of the
		// formatted path.
		spanStr.setSpan(new StyleSpan(android.graphics.Typeface.BOLD_ITALIC),lastSlash-9,lastSlash,Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 		
		textView.setText(spanStr);  
	}
	
	private void doSetFbName() {
		// 显示当前用户名称
		TextView fbWord = (TextView) findViewById(R.id.text_fb_name);
		// Shows the helper's username while the session is valid and the "unbound" text otherwise,
		// so it must be called again whenever the session changes.
		if (mFB.mFacebook.isSessionValid()) {
			fbWord.setText(mFB.getUsername());
		} else {
			fbWord.setText(this.getResources().getString(R.string.fb_unbound));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		checkCreateFB();
		doSetFbName();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
       super.onPause();
       MobclickAgent.onPause(this);
    }
	
	/**
	 * The null check means the helper and its auth listener are built only once, no matter how
	 * many times the activity resumes.
	 */
	private void checkCreateFB() {
		if (mFB == null) {
			mFB = new FBHelper(SaveAndShare.this, 
					new FBHelper.FBHelperListener() {
						@Override
						public void OnAuthDone(boolean succ) {
							if (succ) {
								doSetFbName();
							}
						}
			}); 
		}
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A login result can arrive before onResume, so the helper is created here first; the auth
        // result is then passed to the Facebook object.
        checkCreateFB();
        mFB.mFacebook.authorizeCallback(requestCode, resultCode, data);
    }	
    
    /**
     * Shows a full-screen ad and records which source handled it in the spot_show event. A click
     * on the custom spot is logged with the ad's app name.
     */
    public void showSpot(Context context) {
        // Try the custom spot first; fall back to AdMob if it is not shown.
        boolean succ = CustomAdManager.getInstance().showSpot(this, new CustomSpotListener() {
			@Override
			public void onClickSpot(ADItem ad) {
				final HashMap<String, String> info = new HashMap<String, String>();
				info.put("item", ad.appName);
				MobclickAgent.onEvent(SaveAndShare.this, "spot_click", info);
			}
		});
        
        if (succ) {
        	final HashMap<String, String> info = new HashMap<String, String>();
        	info.put("MY_SPOT", "succ");
        	MobclickAgent.onEvent(this, "spot_show", info);
        } else if (CustomAdManager.getInstance().mShowSpot) {        	
            // This step ensures that the Ad is loaded before showing the Ad.
            if (interstitialAd.isReady()) {
            	interstitialAd.show();
            	final HashMap<String, String> info = new HashMap<String, String>();
            	info.put("A_Admob", "succ");
            	MobclickAgent.onEvent(this, "spot_show", info);
            } else {
            	// When the ad is not ready, it is loaded again and the miss is logged as a
            	// failure; nothing is shown this time.
            	interstitialAd.loadAd(new AdRequest());
            	final HashMap<String, String> info = new HashMap<String, String>();
            	info.put("A_Admob", "fail");
            	MobclickAgent.onEvent(this, "spot_show", info);
            }		
        }       
    }
}
