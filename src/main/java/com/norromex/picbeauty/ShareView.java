/*
 * Lets the user post the edited photo to their Facebook photos together with a caption. onCreate
 * reads the temporary image, crops and tilts it into a preview frame, and builds the views. The
 * share button reads the same file as bytes and posts them through an asynchronous Facebook
 * runner. The runner's callbacks send message codes to a handler created on the main thread, which
 * hides the loading overlay, shows a toast, and closes the screen only on success.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.share.FBHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.HashMap;

public class ShareView extends Activity {
	/**
	 * Message codes sent from the request callbacks to the main-thread handler: 1 means the post
	 * succeeded and 0 means it failed.
	 */
	static final int FB_DONE = 1;
	static final int FB_DONE_WITH_ERROR = 0;
	View mWaitLoadingView = null;
	Bitmap mOut = null;
	TextView mWordCount = null;
	EditText mEdit = null;
	FBHelper mFB=null;
	AsyncFacebookRunner mFbReq = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_view);
        // No listener is passed, because this screen never starts a login; it only uses the
        // existing session to post.
        mFB = new FBHelper(ShareView.this,null);
		mFbReq = new AsyncFacebookRunner(mFB.mFacebook);
		
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	mWaitLoadingView = inflater.inflate(R.layout.dialog_loading, null);
    	this.addContentView(mWaitLoadingView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    	mWaitLoadingView.setVisibility(View.GONE);
    	   	
    	// The photo to share is read from the shared temporary path; the share button later reads
    	// that same file again as raw bytes.
    	mOut = BitmapFactory.decodeFile(Const.tmpPath());
    	
    	try {
	    	BitmapFactory.Options opt = new BitmapFactory.Options();
	    	// Turning off density scaling keeps the background at its exact pixel size, so the
	    	// fixed offsets and the 167-pixel size below line up with it.
	    	opt.inScaled = false;
	        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.share_photo_bg, opt);
	        Bitmap out = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), bg.getConfig());
	        Canvas c = new Canvas(out);
	        // Density 0 on the canvas and on the thumbnail stops drawBitmap from rescaling between
	        // screen densities.
	        c.setDensity(0);
	        int w = mOut.getWidth();
	        int h = mOut.getHeight();
	        Bitmap tb;
	        
	        // Crop the centre square of the photo
	        if (w > h) {
	        	// For a landscape photo the middle square is taken; for example, 800x600 gives x
	        	// offset (800-600)/2 = 100 and a 600x600 square. Portrait photos are cropped
	        	// vertically in the same way.
	        	tb = Bitmap.createBitmap(mOut, (w - h) / 2, 0, h, h);
	        } else {
	        	tb = Bitmap.createBitmap(mOut, 0, (h - w) / 2, w, w);
	        }
	        
	        tb = Bitmap.createScaledBitmap(tb, 167, 167, true);   
	        tb.setDensity(0);
	        Matrix m = new Matrix();
	        // The thumbnail is rotated 6 degrees counter-clockwise about its own centre and then
	        // moved 17 px right and 21 px down, so it sits tilted inside the frame.
	        m.setRotate(-6, tb.getWidth() / 2, tb.getHeight() / 2);
	        m.postTranslate(17, 21);
	        c.drawBitmap(tb, m, null);
	        
	        // The background is drawn after the photo, so it covers the photo wherever its pixels
	        // are opaque.
	        c.drawBitmap(bg, 0, 0, null);
	        
	        ImageView v = (ImageView)findViewById(R.id.imageView);
	        v.setImageBitmap(out);
    	} catch(OutOfMemoryError e) {
    		e.printStackTrace();
    	}
    	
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
		
		mWordCount = (TextView)findViewById(R.id.text_share_words_left);
		mEdit = (EditText)findViewById(R.id.editText1);
		mEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Shows how many of 140 characters remain; the count can go negative, because the
				// length is not limited here.
				mWordCount.setText("" + (140 - s.length()));
			}
		});
		
		// Setting the text after the watcher is attached also sets the counter: the 12-character
		// tag leaves 128. The cursor is then moved to the end so the user types after the tag.
		mEdit.setText("#PicBeauty# ");
		int position=mEdit.length();
		Editable etext=mEdit.getText();        
		Selection.setSelection(etext, position);
		
		
		// Created on the main thread, so the request callbacks can touch views through it. A
		// failure keeps the screen open so the user can retry, and any other code just hides the
		// overlay.
		final Handler threadHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				boolean finish = false;
				String txt = "";
				
				switch(msg.what) {
				case FB_DONE_WITH_ERROR: 
					txt = getResources().getString(R.string.share_view_failed);	
					
					final HashMap<String, String> failedInfo = new HashMap<String, String>();
		        	failedInfo.put("toWhere", "fb_failed");
		        	MobclickAgent.onEvent(ShareView.this, "save_share", failedInfo);
					break;
					
				case FB_DONE: 
					finish = true;
					txt = getResources().getString(R.string.share_view_success);
					
					final HashMap<String, String> successInfo = new HashMap<String, String>();
		        	successInfo.put("toWhere", "fb_success");
		        	MobclickAgent.onEvent(ShareView.this, "save_share", successInfo);
					break;				
				}
				
				if (txt.length() > 0) {
					Toast.makeText(ShareView.this, txt, Toast.LENGTH_SHORT).show();	
				}
				
				mWaitLoadingView.setVisibility(View.GONE);
				
				if (finish) {
					finish();
				}
				
				return false;
			}			
		});
		
		
		Button shareBtn = (Button)findViewById(R.id.btn_share);
		shareBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mWaitLoadingView.setVisibility(View.VISIBLE);
				
		        Bundle parameters = new Bundle();
		        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		        try {
			        // The file is copied in 2048-byte chunks; if reading fails, the error is
			        // printed and whatever bytes were read so far, possibly none, are still sent.
			        InputStream fins = new FileInputStream(Const.tmpPath());
			        byte[] buf = new byte[2048];
			        int len;
			        while((len = fins.read(buf, 0, buf.length)) > 0) {
			        	bytes.write(buf, 0, len);		
			        }
			        fins.close();
		        } catch(Exception e) {
		        	e.printStackTrace();
		        }
		        
		        parameters.putByteArray("picture", bytes.toByteArray());

		        parameters.putString("message", mEdit.getText().toString());
		        parameters.putString("description", "");
				// Posts to the current user's photos with the picture bytes, the caption, and an
				// empty description. All four error callbacks send the same failure code.
				mFbReq.request("me/photos", parameters, "POST", new AsyncFacebookRunner.RequestListener() {		
					@Override
					public void onMalformedURLException(MalformedURLException e,
							Object state) {
						threadHandler.sendEmptyMessage(FB_DONE_WITH_ERROR);
					}
					
					@Override
					public void onIOException(IOException e, Object state) {
						threadHandler.sendEmptyMessage(FB_DONE_WITH_ERROR);
					}
					
					@Override
					public void onFileNotFoundException(FileNotFoundException e,
							Object state) {
						threadHandler.sendEmptyMessage(FB_DONE_WITH_ERROR);
					}
					
					@Override
					public void onFacebookError(FacebookError e, Object state) {
						threadHandler.sendEmptyMessage(FB_DONE_WITH_ERROR);
					}
					
					@Override
					public void onComplete(String response, Object state) {
						threadHandler.sendEmptyMessage(FB_DONE);
					}
				}, null);
			}
		});
    }
    
    @Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
	}
	
	@Override
    protected void onPause() {
       super.onPause();
       MobclickAgent.onPause(this);
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	
	}
}
