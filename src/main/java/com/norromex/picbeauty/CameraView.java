/*
 * Runs a full-screen camera capture screen that requires mounted external storage. It builds a
 * Preview and wires four buttons to it: shoot freezes a picture and swaps in select and cancel,
 * cancel deletes the file at preview.picUrl and resumes the preview, and select hands that path to
 * ImageBeautify. When started with either launch flag, the editor is opened for a result and a
 * RESULT_OK is passed up to this activity's caller. An orientation listener sorts sensor angles
 * into four constants and tells Preview only when the bucket changes.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;

public class CameraView extends Activity {
	public Preview preview;
	public boolean mFromPickAction = false;
	public boolean mFromImageCaptureAction = false;
	public ImageButton shotButton;
	public Button selectButton;
	public Button cancelButton;
    private OrientationEventListener mOrientationEventListener;
	public ImageButton swapButton;
    /**
     * Orientation buckets handed to Preview.changeRotation; only these four values are ever
     * assigned to mOrientation after the first reading.
     */
    public static final int ORIENTATION_PORTRAIT_NORMAL =  1;
    public static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    public static final int ORIENTATION_LANDSCAPE_NORMAL =  3;
    public static final int ORIENTATION_LANDSCAPE_INVERTED = 4;
    /**
     * Starting at -1, outside every bucket, makes the first sensor reading always count as a
     * change, so Preview gets an initial rotation.
     */
    private int mOrientation = -1;
    boolean hasFront = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_camera);
        
        Intent intent = getIntent();
        // Either flag makes select wait for ImageBeautify's result instead of finishing at once;
        // the capture flag also makes Back report RESULT_CANCELED.
        mFromPickAction = intent.getBooleanExtra("mFromPickAction", false);
        mFromImageCaptureAction = intent.getBooleanExtra("mFromImageCaptureAction", false);
        
        initViews(); 
	}
	
	private void initViews() {
		RelativeLayout preview_container = (RelativeLayout)findViewById(R.id.preview_container);
		
		
		// Without mounted storage the activity finishes, and the else branch leaves the preview
		// and buttons unbuilt.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
	    {
			Toast toast = Toast.makeText(this, getString(R.string.insert_sdcard), Toast.LENGTH_LONG);
			toast.show();
			finish();
	    } 
		else {	
				try {
					preview = new Preview(this, Preview.LayoutMode.FitToParent);
				}
				catch (Exception e) {
					Toast toast = Toast.makeText(this, getString(R.string.init_fail), Toast.LENGTH_LONG);
					toast.show();
					finish();
					return;
				}
				
				if (preview_container != null) {
					RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
					rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
					preview_container.addView(preview,rlp);
				}
				
				shotButton = (ImageButton) findViewById(R.id.shotButton);
				shotButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// After a shot, the shoot controls are hidden and select and cancel are
						// shown; cancel reverses this.
						preview.shot();
						
						shotButton.setVisibility(View.INVISIBLE);
						findViewById(R.id.shotText).setVisibility(View.INVISIBLE);
						selectButton.setVisibility(View.VISIBLE);
						cancelButton.setVisibility(View.VISIBLE);
					}
				});
				
				cancelButton = (Button) findViewById(R.id.cancelButton);
				cancelButton.setVisibility(View.INVISIBLE);
				cancelButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						shotButton.setVisibility(View.VISIBLE);
						findViewById(R.id.shotText).setVisibility(View.VISIBLE);
						selectButton.setVisibility(View.INVISIBLE);
						cancelButton.setVisibility(View.INVISIBLE);
						
						// The shot file is deleted before the preview restarts, so an abandoned
						// picture does not remain on storage.
						File vFile = new File(preview.picUrl);
						if (vFile.exists()) {
							vFile.delete();
						}
						
						preview.continuePreview();
					}
				});
				
				selectButton = (Button) findViewById(R.id.selectButton);
				selectButton.setVisibility(View.INVISIBLE);
				selectButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Disabling select blocks a second launch while the editor is open;
						// onActivityResult turns it back on after a cancel.
						selectButton.setClickable(false);
						String selectedItem = preview.picUrl;
						if (mFromImageCaptureAction || mFromPickAction) {							
							 Intent intent = new Intent(CameraView.this,ImageBeautify.class);
							 intent.putExtra("pic", selectedItem);
							 // Request code 2 is not checked in onActivityResult, which acts on
							 // the result code alone.
							 startActivityForResult(intent,2);
						}
						else {
							 Intent intent = new Intent(CameraView.this,ImageBeautify.class);
							 intent.putExtra("pic", selectedItem);
							 startActivity(intent);
							 finish();
						}
						
					}
				});
				
				swapButton = (ImageButton) findViewById(R.id.swapButton);
				swapButton.bringToFront();
				swapButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						preview.switchCamera();
					}
				});
				
				// With fewer than two cameras there is nothing to switch to, so the swap button is
				// removed from the layout.
				if (!showSwapButton()) {			
					swapButton.setVisibility(View.GONE);
				}		
		}		
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    // The listener is built once and then enabled on each resume and disabled in onPause, so
	    // sensor updates stop while the screen is not in the foreground.
	    if (mOrientationEventListener == null) {
	        mOrientationEventListener =
	            new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
	                
	                public void onOrientationChanged(int orientation) { 
	                	int lastOrientation = mOrientation;
	                	// Angles map as follows: 225 to 314 gives LANDSCAPE_NORMAL (270 lands
	                	// here), 135 to 224 gives PORTRAIT_INVERTED (180), 45 to 134 gives
	                	// LANDSCAPE_INVERTED (90), and 315 to 44 gives PORTRAIT_NORMAL (0).
	                	// ORIENTATION_UNKNOWN, which is -1, fails the 45 bound and also becomes
	                	// PORTRAIT_NORMAL.
	                	if (orientation < 315 && orientation >= 45) {
	                		if (orientation < 315 && orientation >= 225) {
		                		if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL)
		                			mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
		                	}
		                	else {
		                		if (orientation < 225 && orientation >= 135) {
		                			if (mOrientation != ORIENTATION_PORTRAIT_INVERTED)
		                				mOrientation = ORIENTATION_PORTRAIT_INVERTED;
		                		}
		                		else {
		                			if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED)
		                				mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
		                		}
		                	}
	                	}
	                	else {
	                		if (mOrientation != ORIENTATION_PORTRAIT_NORMAL)
	                			mOrientation = ORIENTATION_PORTRAIT_NORMAL;
	                	}
	                	// Preview is called only when the bucket changes, not on every small
	                	// sensor update.
	                	if (lastOrientation != mOrientation)
	                		preview.changeRotation(mOrientation);
	                }
	            };
	    }

	    if (mOrientationEventListener.canDetectOrientation()) {
	        mOrientationEventListener.enable();
	    }
	}

	@Override
	protected void onPause() {
	    super.onPause();
	    mOrientationEventListener.disable();
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event){
	  if (keyCode==KeyEvent.KEYCODE_BACK){

		  // Only the capture flag sets a cancel result; in every case Back closes the screen and
		  // consumes the key.
		  if (mFromImageCaptureAction) {
			    setResult(Activity.RESULT_CANCELED);
			}
			finish();
		  
		  return true;
	  }
	  else
		  return super.onKeyDown(keyCode, event);
	}
	
	public boolean showSwapButton(){
		return Camera.getNumberOfCameras() >= 2;
	}
	  
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
	    // RESULT_OK from the editor closes this screen and passes success to its caller. A cancel
	    // puts the shoot controls back, re-enables select and deletes the shot file; other result
	    // codes change nothing.
	    if (resultCode == Activity.RESULT_OK) {
	    	setResult(Activity.RESULT_OK);
	    	finish();
	    }
	    else {
	    	if (resultCode == Activity.RESULT_CANCELED) {
	    		//返回预览界面，删除拍照图片
				shotButton.setVisibility(View.VISIBLE);
				findViewById(R.id.shotText).setVisibility(View.VISIBLE);
				selectButton.setVisibility(View.INVISIBLE);
				selectButton.setClickable(true);
				cancelButton.setVisibility(View.INVISIBLE);
				
				File vFile = new File(preview.picUrl);
				if (vFile.exists()) {
					vFile.delete();
				}
	    	}
	    }
	}
}
