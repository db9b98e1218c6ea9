/*
 * Loads a photo from a path, downsamples and EXIF-rotates it into a mutable ARGB_8888 bitmap, and
 * hands its raw pixel bytes to the native algorithm. Every adjustment then runs on a worker
 * thread, and the result is copied back into a new bitmap for display on the UI thread. Four
 * toggle tabs choose what the seek bar edits (whiten, smooth, hue) or switch to acne mode, where
 * taps on the image add spots and an undo button removes the last one. A one-permit semaphore
 * serialises processing: each worker acquires it before calling native code, and
 * onProcessingImageDone, posted to the UI thread, releases it. Saving compresses the processed
 * bitmap to JPEG, copies it to a timestamped path and triggers a media scan. It then either opens
 * the share screen or returns RESULT_OK to the caller, while a banner ad alternates between top
 * and bottom slots on a seven-day cycle.
 */
package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.algorithm.NativeAlgorithm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class ImageBeautify extends Activity  implements MediaScannerConnection.MediaScannerConnectionClient {

	/**
	 * Static so getBeautyFilePath can return it without an instance; every prepareImage call
	 * overwrites it with a new timestamped name.
	 */
	public static String mSavePath = null;
	/**
	 * When this or mFromImageCaptureAction is true, the save button becomes a send button that
	 * finishes with RESULT_OK instead of opening the share screen.
	 */
	public boolean mFromPickAction = false;//从图库获取图片
	public boolean mFromImageCaptureAction = false;//拍照
	/**
	 * Set by updateMediaScanner and used by the scanner callbacks; a second save before a scan
	 * completes replaces both this and mScanFile.
	 */
	MediaScannerConnection mScan = null;
	String mScanFile = "";
	
	/**
	 * Inflated by checkShowHelp on first use and only shown again on later calls.
	 */
	View mTeachView = null; //使用教学的view
	
	//jni部分
	NativeAlgorithm mAlgorithm = new NativeAlgorithm();
	
	/**
	 * Source image after decode, rotation and scaling, at most 1024 pixels on its longest side; it
	 * is also the template for mProcessed and is shown while the compare button is held.
	 */
	Bitmap mOrig = null;
	/**
	 * Null until the first processing pass finishes; each pass replaces it with a new bitmap.
	 */
	public Bitmap mProcessed = null;
	MoveableImageView mImageView = null;
	
	SeekBar mSeekBar = null;
	
	/**
	 * The slider panel and the acne panel are shown one at a time: acne mode shows mAcneTab and
	 * hides this one, and the other three tabs do the reverse.
	 */
	View mSeekTab = null;
	View mAcneTab = null;
	
	//参数
	int mWhiten = 50; //美白度
	/**
	 * Like mWhiten, this holds seek bar progress, which defaults to 50 and is passed to the native
	 * process call.
	 */
	int mSmooth = 50; //磨皮度
	/**
	 * Stored as a float but only ever assigned from the integer seek bar progress.
	 */
	float mHue  = 50.0f; //中值 0-100
	
	//图片参数
	int mW = 0;
	int mH = 0;
	/**
	 * Row stride in bytes from getRowBytes; pixel buffers are sized mLineSize * mH. For example,
	 * 1024 pixels at 4 bytes each gives 4096, so a 1024x768 image needs 3,145,728 bytes.
	 */
	int mLineSize = 0;
	
	/**
	 * Written by the image view's touch listener on the UI thread and read by the worker thread in
	 * MODE_ADD_ACNE_POINT_AND_PROCESS.
	 */
	int mLastAcneX = 0;
	int mLastAcneY = 0;
	
	enum ProcessMode {
		MODE_DEL_LAST_ACNE_POINT_AND_PROCESS, //去掉上一个祛斑点并处理图片
		MODE_ADD_ACNE_POINT_AND_PROCESS, //添加祛斑点并处理
		MODE_FULL_PROCESS//全图处理
	}
	
	/**
	 * The Handler binds to the calling thread's looper, so this must be called from the UI thread
	 * for the posted callbacks to touch views. Workers queue on mProcessingLock. Because the
	 * semaphore is not fair, waiting requests are not guaranteed to run in the order they were
	 * made.
	 */
	void doProcessedImage(final ProcessMode mode) {
		final Handler threadHandler = new Handler();
		Thread  thread = new Thread(
				new Runnable() {
					
					@Override
					public void run() {
						
						try {
							// If interrupted while waiting, the worker returns before touching the
							// overlay or native state; no permit was taken, so nothing needs
							// releasing.
							mProcessingLock.acquire();
						} catch (InterruptedException e) {
							return;
						}
						
						// View changes are posted back to the UI thread because this runnable runs
						// on the worker thread.
						threadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								mWaitLoadingView.setVisibility(View.VISIBLE);
							}
						});
						// mWhiten, mSmooth and mHue are read here, when the worker runs, so a full
						// pass uses the latest slider values rather than those at request time.
						switch (mode) {
						case MODE_DEL_LAST_ACNE_POINT_AND_PROCESS:
							mAlgorithm.delLastAcneAndProcess();
							break;
						case MODE_ADD_ACNE_POINT_AND_PROCESS:
							// The touch point from the last ACTION_UP is already in bitmap pixels:
							// MoveableImageView maps the tap through its image matrix.
							mAlgorithm.addAcneAndProcess(mLastAcneX, mLastAcneY);
							break;
						case MODE_FULL_PROCESS:
							mAlgorithm.process(mWhiten, mSmooth, mHue);
							break;
						default:
							break;
						}
						
						
						// The permit is released only inside onProcessingImageDone, so the next
						// native call cannot start until this result has been copied out.
						threadHandler.post(new Runnable() {
							
							@Override
							public void run() {
								
								onProcessingImageDone();
								
								mWaitLoadingView.setVisibility(View.GONE);
							}
						});
					}
				}
		);
		thread.start();
	}
	
	/**
	 * Shows the acne tutorial overlay until the "acneTipsShowed" preference is true. That flag is
	 * written only when the final fade-out ends, so leaving partway through shows the tutorial
	 * again next time.
	 */
	void checkShowHelp() {
		boolean needShowHelp = !UIApplication.getPreferences().getBoolean("acneTipsShowed", false);
		if(needShowHelp) {
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// The overlay fills beautify_content_layout; the demo image is made non-touchable so
			// it only zooms through the scripted button.
			if(mTeachView == null) {
				mTeachView = inflater.inflate(R.layout.layer_teach_acne, null);
				FrameLayout viewFrameLayout = (FrameLayout) findViewById(R.id.beautify_content_layout);
				if(viewFrameLayout != null) {
					viewFrameLayout.addView(mTeachView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
					
					MoveableImageView image = (MoveableImageView)findViewById(R.id.teach_image);
					image.mTouchable = false;
				}
			} else {
				mTeachView.setVisibility(View.VISIBLE);
			}
			
			// Script: the zoom button zooms the demo image 2x and swaps the hint text. Tapping the
			// circle then fades the circle and text, and then fades and hides the whole overlay.
			Button btn = (Button)findViewById(R.id.btn_help_zoom_in);
			btn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					View btnGrp = findViewById(R.id.btngrp_help_zoom_in);
					btnGrp.setVisibility(View.GONE);
					
					MoveableImageView image = (MoveableImageView)findViewById(R.id.teach_image);
					
					image.setZoom(MoveableImageView.ZoomType.ZOOM_VALUE_KEEY_CENTER, 2.0f, 0, 0);
					
					final View wordsZoom = findViewById(R.id.teach_zoom_words);
					wordsZoom.setVisibility(View.GONE);
					
					final View wordsTouch = findViewById(R.id.teach_touch_words);
					// The touch hint appears 500 ms after the zoom hint is hidden.
					wordsTouch.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							
							wordsTouch.setVisibility(View.VISIBLE);
						}
					}, 500);
					
					final ImageView acneImage = (ImageView)findViewById(R.id.teach_acne_image);
					acneImage.setImageResource(R.drawable.help_beauty_circle1);
					
					acneImage.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							
							acneImage.setImageResource(R.drawable.help_beauty_circle2);
							
							Animation anim = AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out);
							anim.setAnimationListener(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
									
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
									
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									
									acneImage.setVisibility(View.GONE);
									wordsTouch.setVisibility(View.GONE);
									
									Animation anim = AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out);
									anim.setAnimationListener(new Animation.AnimationListener() {
										
										@Override
										public void onAnimationStart(Animation animation) {
											
										}
										
										@Override
										public void onAnimationRepeat(Animation animation) {
											
										}
										
										@Override
										public void onAnimationEnd(Animation animation) {
											
											mTeachView.setVisibility(View.GONE);
											UIApplication.getPreferences().edit()
											.putBoolean("acneTipsShowed", true)
											.commit();
										}
									});
									// This second fade runs only after the circle's fade ends, so
									// the overlay disappears in two stages.
									mTeachView.startAnimation(anim);
								}
							});
							acneImage.startAnimation(anim);
							wordsTouch.startAnimation(AnimationUtils.loadAnimation(ImageBeautify.this, android.R.anim.fade_out));
						}
					});
				}
			});
		}
	}
	
	/**
	 * Values match the WHITEN, SMOOTH, ACNE and COLOR constants declared below.
	 */
	int mTab = 0; //当前的页面，0美白，1磨皮，2祛斑，3色温
	ToggleButton mTabBtnWhiten = null;
	ToggleButton mTabBtnSmooth = null;
	ToggleButton mTabBtnAcne = null;
	ToggleButton mTabBtnColor = null;
	View mWaitLoadingView = null;
	/**
	 * One permit allows one native operation at a time; it is held from a worker's acquire until
	 * onProcessingImageDone releases it.
	 */
	Semaphore mProcessingLock = new Semaphore(1);
	
	RelativeLayout mAdViewAreaUp = null;
	View mCloseViewUp = null;
	RelativeLayout mAdViewAreaDown = null;
	View mCloseViewDown = null;
	
	//广告view
	private AdView adView;
	/**
	 * Chooses which slot gets the banner. When the remote switch is off it is set false, which
	 * puts the banner in the top slot.
	 */
	boolean adShowedBottom = true;//默认松了美肤page后底部要显示广告
	/**
	 * Once either close button is pressed, later ad loads no longer reveal a close button.
	 */
	boolean adClosed = false;
	
	//结束处理，将结果刷新到控件上
	void onProcessingImageDone() {
		//将结果刷新到控件上
		byte [] data = new byte[mLineSize * mH];
		mAlgorithm.getPicture(data);
		//记住，bitmap要支持可以修改
		ByteBuffer buf = ByteBuffer.wrap(data);
		// A new bitmap each pass leaves the previously displayed one unchanged while the new one
		// is filled.
		mProcessed = mOrig.copy(mOrig.getConfig(), true);
		mProcessed.copyPixelsFromBuffer(buf);
		
		mImageView.setImageBitmap(mProcessed);
		
		// Released last so no further processing starts until the view shows this result.
		mProcessingLock.release();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_beautify);
		//get from bundle
		Intent intent = getIntent();
		String picPath = intent.getStringExtra("pic");
		mFromPickAction = intent.getBooleanExtra("mFromPickAction", false);
		mFromImageCaptureAction = intent.getBooleanExtra("mFromImageCaptureAction", false);
		// prepareImage starts processing before initViews runs, but the worker's posted UI
		// callbacks only execute after onCreate returns, when mWaitLoadingView and mImageView are
		// set.
		prepareImage(picPath);
		initViews();
		loadAdmobBanner();
	}
	
	//admob广告条
	private void loadAdmobBanner() {
		//广告条在顶部和底部之间轮换显示
		boolean adShowedTop = UIApplication.getPreferences().getBoolean("adShowedTop", false);
		
		adShowedBottom = !adShowedTop;
		
		// On the very first run only the date is stored, so the flag keeps its default false and
		// the bottom slot is used.
		if(UIApplication.getPreferences().contains("adShowedTopDate")) {
			
			long date = UIApplication.getPreferences().getLong("adShowedTopDate", 0);
			long nowDate = (new Date()).getTime();
			//查看显示日期离当前的日期不超过七天，则不刷新，超过才刷新
			if(date <= 0 || (nowDate - date) > (7L * 24 * 60 * 60 * 1000)) {
				UIApplication.getPreferences().edit()
				.putBoolean("adShowedTop", adShowedBottom)
				.commit();
				
				UIApplication.getPreferences().edit()
				.putLong("adShowedTopDate", nowDate)
				.commit();
			}
			
		}else {
			
			UIApplication.getPreferences().edit()
			.putLong("adShowedTopDate", (new Date()).getTime())
			.commit();
		}
		//远程开关控制广告是否显示
		if(RemoteManager.sharedManager().adSwitch() == false) {
			adShowedBottom = false;
		}
		
		mAdViewAreaUp = (RelativeLayout)findViewById(R.id.ad_area_up);
		mAdViewAreaDown = (RelativeLayout)findViewById(R.id.ad_area_down);
		
		mCloseViewUp = findViewById(R.id.close_btn_up);
		// Both close buttons hide both slots, whichever one holds the banner.
		mCloseViewUp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adClosed == false) {
					adClosed = true;
					
				} 
				mAdViewAreaUp.setVisibility(View.GONE);
				mAdViewAreaDown.setVisibility(View.GONE);
			}
		});
		mCloseViewDown = findViewById(R.id.close_btn_down);
		mCloseViewDown.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(adClosed == false) {
					adClosed = true;
					
				} 
				mAdViewAreaUp.setVisibility(View.GONE);
				mAdViewAreaDown.setVisibility(View.GONE);
			}
		});
		
		//admob
        // Create the adView
        adView = new AdView(this, AdSize.BANNER, "ca-app-pub-0000000000000000/0000000000");
        // A close button appears only after an ad is actually received, and only on the slot in
        // use.
        adView.setAdListener(new AdListener() {
			
			@Override
			public void onReceiveAd(Ad arg0) {
				if(adShowedBottom) {
					if(mCloseViewDown != null && adClosed == false) {
						mCloseViewDown.setVisibility(View.VISIBLE);
					}
				} else {
					if(mCloseViewUp != null && adClosed == false) {
						mCloseViewUp.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onPresentScreen(Ad arg0) {
				
			}
			
			@Override
			public void onLeaveApplication(Ad arg0) {
				
			}
			
			@Override
			public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
				
			}
			
			@Override
			public void onDismissScreen(Ad arg0) {
				
			}
		});
        LinearLayout layout = (LinearLayout)findViewById(R.id.ad_layout_up);
        LinearLayout downLayout = (LinearLayout)findViewById(R.id.ad_layout_down);
        // The banner is added to exactly one of the two layouts.
        if(adShowedBottom) {
       	 downLayout.addView(adView);
        } else {
       	 layout.addView(adView);
        }

        
        // Initiate a generic request to load it with an ad
        adView.loadAd(new AdRequest());
	}
	
	/**
	 * Wires up all controls. The four tab toggles behave like a radio group: checking one unchecks
	 * the others, and unchecking the only checked one re-checks it so a tab is always selected.
	 */
	private void initViews() {
		//等待效果
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mWaitLoadingView = layoutInflater.inflate(R.layout.dialog_loading, null);
		// The loading overlay is added over the whole content and starts hidden; doProcessedImage
		// toggles it.
		addContentView(mWaitLoadingView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		mWaitLoadingView.setVisibility(View.GONE);
		
		
		mSeekTab = findViewById(R.id.linearLayout1);
		mAcneTab = findViewById(R.id.linearLayout2);
		
		mTabBtnWhiten = (ToggleButton)findViewById(R.id.toggleButton1);
		mTabBtnWhiten.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				
				if(isChecked) {
					
					mTabBtnSmooth.setChecked(false);
					mTabBtnAcne.setChecked(false);
					mTabBtnColor.setChecked(false);
					
					mSeekBar.setProgress(mWhiten);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					
					mTab = WHITEN;
				} else {
					
					// When another tab is being checked, it is already checked by the time this
					// runs, so the button stays off. Only a direct uncheck of the sole selected
					// tab is undone.
					if(!mTabBtnSmooth.isChecked() && !mTabBtnAcne.isChecked() && !mTabBtnColor.isChecked()) {
						buttonView.setChecked(true);
					}
				}
			}
		});
		mTabBtnSmooth = (ToggleButton)findViewById(R.id.toggleButton2);
		mTabBtnSmooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked) {
					mTabBtnWhiten.setChecked(false);
					mTabBtnAcne.setChecked(false);
					mTabBtnColor.setChecked(false);
					
					mSeekBar.setProgress(mSmooth);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					
					mTab = SMOOTH;
				}else {
					
					if(!mTabBtnWhiten.isChecked() && !mTabBtnAcne.isChecked() && !mTabBtnColor.isChecked()) {
						buttonView.setChecked(true);
					}
				}
			}
		});
		mTabBtnAcne = (ToggleButton)findViewById(R.id.toggleButton3);
		mTabBtnAcne.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked) {
					mTabBtnSmooth.setChecked(false);
					mTabBtnWhiten.setChecked(false);
					mTabBtnColor.setChecked(false);
					
					mSeekTab.setVisibility(View.GONE);
					mAcneTab.setVisibility(View.VISIBLE);
					
					mTab = ACNE;
					
					// Entering acne mode is what triggers the first-use tutorial.
					checkShowHelp();
					
				} else {
					
					if(!mTabBtnWhiten.isChecked() && !mTabBtnSmooth.isChecked() && !mTabBtnColor.isChecked()) {
						buttonView.setChecked(true);
					}
				}
			}
		});
		mTabBtnColor = (ToggleButton)findViewById(R.id.toggleButton4);
		mTabBtnColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if(isChecked) {
					mTabBtnSmooth.setChecked(false);
					mTabBtnWhiten.setChecked(false);
					mTabBtnAcne.setChecked(false);
					
					mSeekBar.setProgress((int)mHue);
					mSeekTab.setVisibility(View.VISIBLE);
					mAcneTab.setVisibility(View.GONE);
					
					mTab = COLOR;
				} else {
					
					if(!mTabBtnWhiten.isChecked() && !mTabBtnSmooth.isChecked() && !mTabBtnAcne.isChecked()) {
						buttonView.setChecked(true);
					}
				}
			}
		});
		
		//iniit seek bar
		mSeekBar = (SeekBar)findViewById(R.id.seekBar1);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
				// Values are taken only when the finger lifts, so a full native pass runs once per
				// drag rather than on every progress change.
				if(mTab == WHITEN) {
					mWhiten = mSeekBar.getProgress();
					
					//美白
	            	HashMap<String,String> info = new HashMap<String, String>();
	            	info.put("whiten", "" + (mWhiten));
	    			MobclickAgent.onEvent(ImageBeautify.this,"adjust_whiten",info);
					//end
				}else if(mTab == SMOOTH) {
					mSmooth = mSeekBar.getProgress();
					
					//磨皮
					HashMap<String,String> info = new HashMap<String, String>();
					info.put("smooth", "" + (mSmooth));
					MobclickAgent.onEvent(ImageBeautify.this,"adjust_smooth",info);
					//end
				} else if(mTab == COLOR) {
					mHue = mSeekBar.getProgress();
					
					//中值色温
					HashMap<String,String> info = new HashMap<String, String>();
					info.put("hue", "" + (mHue));
					MobclickAgent.onEvent(ImageBeautify.this,"adjust_hue",info);
					//end
				}
				
				// A full pass is requested even when no parameter changed.
				doProcessedImage(ProcessMode.MODE_FULL_PROCESS);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});//end of seek bar
		
		//default state
		mTabBtnWhiten.setChecked(true);
		
		//init Image View
		mImageView = (MoveableImageView)findViewById(R.id.imageView1);
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View arg0, MotionEvent event) {
				
				// Only a finger lift in acne mode adds a point. Returning false lets the view's
				// own touch handling, such as panning and zooming, still receive the event.
				if(mTab == ACNE && ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)) {
					
					//消除斑点
					//set last touch point
					mLastAcneX = (int)event.getX();
					mLastAcneY = (int)event.getY();
					//
					doProcessedImage(ProcessMode.MODE_ADD_ACNE_POINT_AND_PROCESS);
					
					//祛斑
					HashMap<String,String> info = new HashMap<String, String>();
					info.put("action", "touch");
					MobclickAgent.onEvent(ImageBeautify.this,"adjust_acne",info);
					//end
				}
				return false;
			}
		});//end of imageView.setOnTouchListener
		
		//zoom
		Button btn = (Button)findViewById(R.id.btn_zoom_in);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Zooms to 2x around the view centre; the zoom-out button below returns to fit.
				mImageView.setZoom(MoveableImageView.ZoomType.ZOOM_VALUE_KEEY_CENTER, 2.0f, 0, 0);
			}
		});
		Button zoomOutBtn = (Button)findViewById(R.id.btn_zoom_out);
		zoomOutBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				mImageView.setZoom(MoveableImageView.ZoomType.ZOOM_FIT, 0.0f, 0, 0);
			}
		});
		Button undoBtn = (Button)findViewById(R.id.btn_zoom_undo);
		undoBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				HashMap<String,String> info = new HashMap<String, String>();
				info.put("action", "undo");
				MobclickAgent.onEvent(ImageBeautify.this,"adjust_acne",info);
				
				doProcessedImage(ProcessMode.MODE_DEL_LAST_ACNE_POINT_AND_PROCESS);
			}
		});
		
		Button compareBtn = (Button)findViewById(R.id.btn_compare);
		compareBtn.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Holding the button shows the unprocessed image, and releasing it restores the
				// processed one.
				if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
					
					mImageView.setImageBitmap(mOrig);
				} else if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
					
					mImageView.setImageBitmap(mProcessed);
				}
				
				return false;
			}
		});
		Button backBtn = (Button)findViewById(R.id.btn_go_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				setResult(Activity.RESULT_CANCELED);
				finish();
			}
		});
		Button saveBtn = (Button)findViewById(R.id.btn_go_save);
		// Without a pick or capture flag, saving writes the file and opens the share screen.
		// Otherwise the button becomes "send" and returns to the caller.
		if(!mFromImageCaptureAction && !mFromPickAction) {
			
			saveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//jpeg compress
					//美白
	            	HashMap<String,String> whitenInfo = new HashMap<String, String>();
	            	whitenInfo.put("whiten", "" + (mWhiten));
	    			MobclickAgent.onEvent(ImageBeautify.this,"final_whiten",whitenInfo);
	    			//end
					//磨皮
					HashMap<String,String> smoothInfo = new HashMap<String, String>();
					smoothInfo.put("smooth", "" + (mSmooth));
					MobclickAgent.onEvent(ImageBeautify.this,"final_smooth",smoothInfo);
					//end
					
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					// The image is JPEG-encoded at quality 90 in memory, written to the temp path,
					// and then copied to mSavePath.
					mProcessed.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
					String outFilePath = Const.tmpPath();
					File f =  new File(outFilePath);
					try {
						//write the bytes in file
						FileOutputStream fo = new FileOutputStream(f);
						try {
							fo.write(bytes.toByteArray());
						} finally {
							fo.close();
						}
						
						String newFilePath = ImageBeautify.getBeautyFilePath();
						File outFile = new File(newFilePath);
						// If the copy fails, a toast is shown and the editor stays open. On
						// success, the result is scanned and the share screen opens with request
						// code 0, which onActivityResult checks.
						boolean copySucc = Const.copyFile(new File(Const.tmpPath()), outFile);
						if(!copySucc) {
							Toast.makeText(ImageBeautify.this, getResources().getString(R.string.save_and_share_save_error)
						, Toast.LENGTH_SHORT).show();
						}else {
							updateMediaScanner(outFile);
                        	
                        	//启动分享页面
                        	Intent intent = new Intent (ImageBeautify.this, SaveAndShare.class);
                        	startActivityForResult(intent, 0);
						}
					} catch (Throwable e) {
						e.printStackTrace();
						Toast.makeText(ImageBeautify.this, getResources().getString(R.string.save_and_share_save_error)
								, Toast.LENGTH_SHORT).show();
					}
				}
			});
		} else {
			
			saveBtn.setText(getResources().getString(R.string.save_and_share_send));
			saveBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//jpeg compress
					//美白
	            	HashMap<String,String> whitenInfo = new HashMap<String, String>();
	            	whitenInfo.put("whiten", "" + (mWhiten));
	    			MobclickAgent.onEvent(ImageBeautify.this,"final_whiten",whitenInfo);
	    			//end
					//磨皮
					HashMap<String,String> smoothInfo = new HashMap<String, String>();
					smoothInfo.put("smooth", "" + (mSmooth));
					MobclickAgent.onEvent(ImageBeautify.this,"final_smooth",smoothInfo);
					//end
					
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					mProcessed.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
					String outFilePath = Const.tmpPath();
					File f =  new File(outFilePath);
					try {
						//write the bytes in file
						FileOutputStream fo = new FileOutputStream(f);
						try {
							fo.write(bytes.toByteArray());
						} finally {
							fo.close();
						}
						
						String newFilePath = ImageBeautify.getBeautyFilePath();
						File outFile = new File(newFilePath);
						boolean copySucc = Const.copyFile(new File(Const.tmpPath()), outFile);
						if(!copySucc) {
							Toast.makeText(ImageBeautify.this, getResources().getString(R.string.save_and_share_save_error)
						, Toast.LENGTH_SHORT).show();
						}
						// The scan and the RESULT_OK finish follow whether or not the copy
						// reported success; only an exception keeps this activity open.
						updateMediaScanner(outFile);
                    	
					} catch (Throwable e) {
						e.printStackTrace();
						Toast.makeText(ImageBeautify.this, getResources().getString(R.string.save_and_share_save_error)
								, Toast.LENGTH_SHORT).show();
						return;
					}
					
					setResult(Activity.RESULT_OK);
					finish();
				}
			});
		}
	}
	
	/**
	 * Returns the path chosen by the latest prepareImage, or null if none has run.
	 */
	public static String getBeautyFilePath() {
		
		return mSavePath;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		//release algorithm memory
		mAlgorithm.releasePicture();
		adView.destroy();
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
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 0 is the share screen; cancelling there also closes this editor, and other
		// results keep it open.
		if(requestCode == 0 && resultCode == RESULT_CANCELED) {//从分享页面返回
			
			finish();
		}
	}

	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Back closes without saving; only capture launches set RESULT_CANCELED explicitly.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if(mFromImageCaptureAction) {
				
				setResult(Activity.RESULT_CANCELED);
			}
			finish();
			return true;
		}else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Tab identifiers stored in mTab.
	 */
	final int WHITEN = 0;
	final int SMOOTH = 1;
	final int ACNE = 2;
	final int COLOR = 3;
	
	//为扫描链接赋值
	public void updateMediaScanner(File file) {
		mScanFile = file.getAbsolutePath();
		mScan = new MediaScannerConnection(getApplicationContext(), this);
		mScan.connect();
	}
	
	//MediaScannerConnection刷新完毕
	@Override
	public void onScanCompleted(String path, Uri uri) {
		mScan.disconnect();
	}

	//开始刷新界面
	public void onMediaScannerConnected() {
		// Passing a null MIME type leaves the scanner to infer the type from the file extension.
		mScan.scanFile(mScanFile, null);
	}
	
	/**
	 * Picks the timestamped save path, decodes the image at a reduced sample size and applies the
	 * EXIF rotation. It then scales the image to at most 1024 pixels, converts it to mutable
	 * ARGB_8888, hands the pixels to the native side and starts the first full pass.
	 */
	public void prepareImage(String picPath) {

		//create new file after beautify is done
		SimpleDateFormat file_format = new SimpleDateFormat("yyyy-MM-dd_HHmmss", Locale.getDefault());
		String filename = String.format("%s_picbeauty.jpg", file_format.format(System.currentTimeMillis()));
		
		
		mSavePath = UIApplication.mRootPath + filename;
		//decode file
		
		//compute degree
		int degree = pickDegree(picPath);
		final int WANT_MAX_SIZE = 1024;//想要的尺寸
		//至少降2倍，之后倍数可能发生微调
		int initScaleDown = 1;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		opts.inScaled = false;
		BitmapFactory.decodeFile(picPath, opts);
		//原图的尺寸
		int origWidth = opts.outWidth;
		int origHeight = opts.outHeight;
		
		int sz = Math.max(origWidth, origHeight);
		// Coarse subsampling is used only beyond twice the target. For 4000x3000, sz is 4000, and
		// 4000 / 1024 gives 3; the decoder may round a non-power-of-two sample size down to 2,
		// giving 2000x1500. A 2000-pixel image stays at 1.
		if(sz > WANT_MAX_SIZE * 2) {//原图大于2倍才需要至少降2倍
			
			initScaleDown = sz / (WANT_MAX_SIZE);
		}
		
		//内存不足时增大降采样倍数重试
		BitmapFactory.Options opts1 = new BitmapFactory.Options();
		boolean succ = false;
		int tried = 0;
		// Each OutOfMemoryError retries with inSampleSize one larger. tried also increments on
		// success, so it counts decode attempts: 1 means the first try worked. An undecodable file
		// breaks out with tried still 0.
		while(!succ) {
			try {
				opts1.inSampleSize = (initScaleDown + tried);
				opts1.inScaled = false;
				mOrig = BitmapFactory.decodeFile(picPath, opts1);
				if(mOrig == null) {//不是能解码的图片
					break;
				}
				//旋转
				if(0 != degree) {
					Matrix mtx = new Matrix();
					// The rotation uses the sampled dimensions; createBitmap sizes the output to
					// the rotated bounds, so 90 and 270 swap width and height.
					mtx.setRotate(degree, opts1.outWidth / 2, opts1.outHeight / 2);
					mOrig = Bitmap.createBitmap(mOrig, 0, 0, opts1.outWidth, opts1.outHeight, mtx, true);
				}
				
				if(mOrig != null) {
					succ = true;
				}
			}catch (OutOfMemoryError e) {
				tried ++;
				continue;
			}
			tried ++;
		}
		
		// After this finish and return, onCreate still continues into initViews and the ad setup.
		if(mOrig == null) {//图片打不开
			Toast.makeText(this, getResources().getString(R.string.pick_picture_error), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		//解码尝试次数
		HashMap<String,String> info = new HashMap<String, String>();
		info.put("decodeFile_tried_times", "" + tried);
		MobclickAgent.onEvent(this,"info_user_pic",info);
		
		//到此已经有图片了，可以根据大小再次缩放
		sz = Math.max(mOrig.getWidth(), mOrig.getHeight());
		// Second, exact scaling step: 2000x1500 gives scale 1024 / 2000 = 0.512, so the result is
		// 1024x768.
		if(sz > WANT_MAX_SIZE) {//原图大于最大尺寸，则缩小到最大尺寸
			float scale = ((float)WANT_MAX_SIZE) / sz;
			Bitmap tmpBmp = Bitmap.createScaledBitmap(mOrig, (int)(mOrig.getWidth() * scale), (int)(mOrig.getHeight() * scale), true);
			mOrig.recycle();
			// Converting to mutable ARGB_8888 fixes the layout at 4 bytes per pixel, which is what
			// mLineSize reports to the native side.
			mOrig = tmpBmp.copy(Bitmap.Config.ARGB_8888, true);
			tmpBmp.recycle();
		} else {//原图尺寸还不到最大尺寸
			Bitmap tmpBmp = mOrig;
			mOrig = tmpBmp.copy(Bitmap.Config.ARGB_8888, true);
			tmpBmp.recycle();
		}
		
		mW = mOrig.getWidth();
		mH = mOrig.getHeight();
		mLineSize = mOrig.getRowBytes();
		
		//得到原图传入algorithm
		ByteBuffer buf = ByteBuffer.allocate(mLineSize * mH);
		mOrig.copyPixelsToBuffer(buf);
		mAlgorithm.setPicture(buf.array(), mW, mH, mLineSize);
		

		doProcessedImage(ProcessMode.MODE_FULL_PROCESS);
	}
	
	/**
	 * Any failure reading EXIF, such as a missing file or tag, yields 0, meaning no rotation.
	 */
	private int pickDegree(String imgPath) {
		int dgr = 0;
		try {
			ExifInterface exif = new ExifInterface(imgPath);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
					ExifInterface.ORIENTATION_NORMAL);
			//degree
			dgr = exifOrientationToDegrees(orientation);
		} catch(Throwable e) {}
		return dgr;
	}
	
	/**
	 * Only the three pure rotations are mapped; every other orientation value, including flipped
	 * ones, returns 0.
	 */
	private int exifOrientationToDegrees(int exifOrientation) { 
	    if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) { 
	        return 90; 
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) { 
	        return 180; 
	    } else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) { 
	        return 270; 
	    }            
	    return 0; 
	} 
}
