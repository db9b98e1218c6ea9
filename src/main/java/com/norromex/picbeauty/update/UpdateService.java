/*
 * Downloads an APK in the background and hands it to the package installer. onStartCommand reads
 * the appName, url and packageName extras, targets download/<appName>.apk on external storage,
 * posts notification 0 and starts a worker thread. The worker streams the URL into the file while
 * a Timer posts the shared progress field once a second. mHandler updates the notification's text
 * and bar out of 100 on each tick. On finish it cancels the notification, launches the installer
 * and stops the service; on failure it shows a failure text and stops the service.
 */
package com.norromex.picbeauty.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.RemoteViews;

import com.norromex.picbeauty.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class UpdateService extends Service {
	
	/**
	 * down load thread handler what type
	 */
	private static final int DOWNLOAD = 1;
	private static final int DOWNLOAD_FINISH = 2;
	private static final int DOWNLOAD_FAIL = 3;
	
	/**
	 * Percent of the content length received, written by the download thread and read by the timer
	 * task.
	 */
	private int progress;
	/**
	 * Directory name under the external storage root.
	 */
	private String mSavePath = "download";
	
	private File updateDir = null;
	/**
	 * Stays null on a first start without mounted storage, which the worker treats as failure.
	 */
	private File updateFile = null;
	
	private NotificationManager updateNotificationManager = null;
	private Notification updateNotification = null;
	private Intent updateIntent = null;
	private PendingIntent updatePendingIntent = null;
	
	private String appNameString;              //app name
	private String downloadUrlString;          //download url
	private String packageNameString;          //package name
	
	
	
	/**
	 * Built during field initialization, so it binds to the thread that creates the service and
	 * handles all notification updates there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWNLOAD:
				updateNotification.contentView.setTextViewText(R.id.content_view_text1, "已下载" + progress + "%");
				updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100, progress,false);
				updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
				updateNotificationManager.notify(0, updateNotification);
				break;
			case DOWNLOAD_FINISH:
				updateNotificationManager.cancel(0);
				installApk();
				// updateIntent names this service, so stopService ends it once the installer has
				// been launched.
				stopService(updateIntent);
				break;
			// This case has no break, so execution continues into default, which calls stopService
			// again.
			case DOWNLOAD_FAIL:
				updateNotification.contentView.setTextViewText(R.id.content_view_text1, "下载失败");
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotificationManager.notify(0, updateNotification);
				stopService(updateIntent);
			default:
				stopService(updateIntent);
				break;
			}
		}
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients can only start this service, not bind to it.
		return null;
	}
	
	@Override
	public void onCreate() {
		Log.e("update", "oncreate");
		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appNameString = intent.getStringExtra("appName");
		downloadUrlString = intent.getStringExtra("url");
		packageNameString = intent.getStringExtra("packageName");
		
		// Without mounted storage, updateDir and updateFile keep whatever they held before.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			updateDir = new File(Environment.getExternalStorageDirectory(), mSavePath);
			updateFile = new File(updateDir.getPath(), appNameString + ".apk");
	    }
		
		updateNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		updateNotification = new Notification();
		updateIntent = new Intent(this, UpdateService.class);
		updatePendingIntent = PendingIntent.getActivity(this, 0, updateIntent, 0);
		updateNotification.icon = R.drawable.ic_launcher;
		updateNotification.tickerText = appNameString;
		updateNotification.contentIntent = updatePendingIntent;
		
		updateNotification.contentView = new RemoteViews(packageNameString, R.layout.content_view);
		// Shows the notification at once, before any progress is known.
		updateNotificationManager.notify(0, updateNotification);
		
		downloadApk();
		
		// a restart after the process is killed brings the intent back, so the download runs again
		return START_REDELIVER_INTENT;
	}
	
	private void downloadApk(){
		new downloadApkThread().start();
	}
	
	@SuppressLint("HandlerLeak")
	private class downloadApkThread extends Thread{
		private Timer timer = new Timer();                             //timer on downloading
		public void run() {
			// Starts immediately and repeats every 1000 ms, so a first update may show 0% before
			// the connection opens.
			timer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = DOWNLOAD;
					msg.obj = progress;
					mHandler.sendMessage(msg);
				}
			}, 0, 1000);
			try {
				// Storage is checked again here because it may have been unmounted since
				// onStartCommand.
				if(updateFile != null && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					URL url = new URL(downloadUrlString);
					HttpURLConnection conn = (HttpURLConnection)url.openConnection();
					conn.connect();
					int length = conn.getContentLength();
					InputStream is = conn.getInputStream();
					
					if(!updateDir.exists()){
						updateDir.mkdirs();
					}
					if(!updateFile.exists()){
						updateFile.createNewFile();
					}
					
					FileOutputStream fos= new FileOutputStream(updateFile);
					int count = 0;
					byte[] buf = new byte[1024];
					while(true) {
						int numread = is.read(buf);
						// count is increased before the end check, so the final -1 is added too.
						// For example, 4096 bytes then -1 gives count 4095, which is 99%.
						count += numread;
						// Example: length 4096 and count 1024 give (1024f / 4096) * 100 = 25.
						progress = (int)(((float)count / length) * 100);
						//handler download status
						if(numread <= 0) {
							timer.cancel();
							mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
							break;
						}
						fos.write(buf, 0, numread);
					}
					fos.close();
					is.close();
				} else {
					mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
					timer.cancel();
				}
			} catch (MalformedURLException e) {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				timer.cancel();
				e.printStackTrace();
			} catch (IOException e) {
				mHandler.sendEmptyMessage(DOWNLOAD_FAIL);
				timer.cancel();
				e.printStackTrace();
			}
		}
	}
	
	private void installApk(){
		// The installer is launched only if the file exists. NEW_TASK is required because a
		// Service is not an Activity context.
		if(updateFile.exists()){
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.setDataAndType(Uri.parse("file://"+updateFile.toString()), "application/vnd.android.package-archive");
			startActivity(i);
		}
	}
}
