package com.norromex.picbeauty;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.pelmetro.custom.ad.CustomAdManager;
import com.umeng.analytics.MobclickAgent;
import com.norromex.picbeauty.update.YWQCUpdate;

import java.io.File;

/**
 * Launcher screen: starts the remote config fetch, the update check and the ad library, and leads
 * to the album, the camera and the settings. Started by another app with an image-capture or pick
 * action, it hands over to CameraView and passes its result back.
 */
public class HomeView extends Activity {
	static final int REQUEST_ALBUM = 1;
	static final int REQUEST_CAMERA = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_view);
		
		RemoteManager.sharedManager().updateConfig(this);
		new YWQCUpdate(this).checkUpdate();
		CustomAdManager.getInstance().init(this, getString(R.string.app_name));
		
		String action = getIntent().getAction();
		if (MediaStore.ACTION_IMAGE_CAPTURE.equals(action)) {
			startCamera("mFromImageCaptureAction");
		} else if (Intent.ACTION_PICK.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
			startCamera("mFromPickAction");
		}
		
		Button btn = (Button) findViewById(R.id.btn_home_go);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, REQUEST_ALBUM);
			}
		});
		btn = (Button) findViewById(R.id.btn_home_camera);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeView.this, CameraView.class));
			}
		});
		btn = (Button) findViewById(R.id.btn_home_config);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(HomeView.this, Config.class));
			}
		});
	}
	
	private void startCamera(String flag) {
		Intent intent = new Intent(this, CameraView.class);
		intent.putExtra(flag, true);
		startActivityForResult(intent, REQUEST_CAMERA);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CAMERA) {
			// Started by another app: its result goes back to that app.
			setResult(resultCode, data);
			finish();
		} else if (requestCode == REQUEST_ALBUM && resultCode == RESULT_OK) {
			String picPath = pickedPath(data == null ? null : data.getData());
			if (picPath == null || !new File(picPath).exists()) {
				Toast.makeText(this, getString(R.string.pick_picture_error), Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent(this, ImageBeautify.class);
				intent.putExtra("pic", picPath);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * The file path of a picked picture: a file:// Uri's own path, or the media store's DATA column.
	 */
	private String pickedPath(Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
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
}
