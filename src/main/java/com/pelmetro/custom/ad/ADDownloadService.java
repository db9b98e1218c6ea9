/*
 * Downloads an APK from the URL in the start intent into the "download" folder on external
 * storage, then opens the system installer. onStartCommand builds a DFile holding all state for
 * one request, posts a notification and starts a worker thread. The thread streams the file while
 * a Timer posts progress messages to mHandler, which runs on the service's main thread and updates
 * or cancels the notification, launches the install and stops the service. Every notification call
 * for a request uses DFile.hashCode() as its id, so concurrent downloads keep separate
 * notifications.
 */
package com.pelmetro.custom.ad;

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

public class ADDownloadService extends Service {
    /**
     * Message codes sent from the worker thread and the Timer to mHandler.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int DOWNLOAD_FAIL = 3;
    /**
     * Per-request state shared by the worker thread, which writes progress, and mHandler, which
     * reads it to build the notification.
     */
    class DFile {
    	private File updateDir = null;
        /**
         * Stays null when external storage is not mounted, and the worker thread then reports
         * failure.
         */
        private File updateFile = null;
        
        private NotificationManager updateNotificationManager = null;
        private Notification updateNotification = null;
        
        private Intent updateIntent = null;
        private PendingIntent updatePendingIntent = null;
        
        private String appNameString;
        private String downloadUrlString;
        private String packageNameString;
        /**
         * Percentage from 0 to 100 shown in the notification's progress bar.
         */
        private int progress;
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service, so clients cannot bind to it.
        return null;
    }
 
    @Override
    public void onCreate() {
        Log.d("UpdateService", "oncreate");
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	DFile df = new DFile();
    	
        df.appNameString = intent.getStringExtra("appName");
        df.downloadUrlString = intent.getStringExtra("url");
        df.packageNameString = intent.getStringExtra("packageName");
        
        if(android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())){
        	df.updateDir = new File(Environment.getExternalStorageDirectory(), "download");
        	// The file name is the app name followed by the current time in milliseconds, so
        	// repeated downloads of one app get distinct files.
        	df.updateFile = new File(df.updateDir.getPath(), df.appNameString + System.currentTimeMillis() + ".apk");
        }
 
        df.updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        df.updateNotification = new Notification();
 
       
        df.updateIntent = new Intent(this, ADDownloadService.class);
        df.updatePendingIntent = PendingIntent.getActivity(this, 0, df.updateIntent, 0);
 
        df.updateNotification.tickerText = df.appNameString;
        df.updateNotification.contentIntent = df.updatePendingIntent;
        df.updateNotification.icon = R.drawable.download;
        // The layout is inflated from the package named by the packageName extra, so that extra
        // must name the package that holds view_downloading_notify.
        df.updateNotification.contentView = new RemoteViews(df.packageNameString, R.layout.view_downloading_notify);

        // The same id is reused by every later update and by the cancel on finish.
        df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
        
        downloadApk(df);
        
        // a restart after the process is killed brings the intent back, so the download runs again
        return START_REDELIVER_INTENT;
    }
 
    @SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
        	DFile df = (DFile)msg.obj;
            
            switch (msg.what) {
            case DOWNLOAD:
            	df.updateNotification.contentView.setTextViewText(R.id.content_view_text1, df.appNameString + "：" + "已下载" + df.progress + "%");
            	df.updateNotification.contentView.setProgressBar(R.id.content_view_progress, 100, df.progress, false);
            	// Ongoing keeps the user from swiping the notification away while the download
            	// runs.
            	df.updateNotification.flags = Notification.FLAG_ONGOING_EVENT;
            	df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
                break;
            case DOWNLOAD_FINISH:
            	// The progress notification is removed before the installer opens.
            	df.updateNotificationManager.cancel(df.hashCode());
                installApk(df);
                stopService(df.updateIntent);
                break;
            case DOWNLOAD_FAIL:
            	df.updateNotification.contentView.setTextViewText(R.id.content_view_text1, df.appNameString + "：" + "下载失败");
            	// Auto-cancel lets a tap dismiss the failure notification.
            	df.updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
            	df.updateNotificationManager.notify(df.hashCode(), df.updateNotification);
                stopService(df.updateIntent);
            default:
            	stopService(df.updateIntent);
                break;
            }
        };
    };
    
    private void downloadApk(DFile df) {
        new downloadApkThread(df).start();
    }
    
    /**
     * One thread per request, with its own Timer; cancelling the Timer on finish or failure stops
     * further DOWNLOAD messages for that request.
     */
    private class downloadApkThread extends Thread {
    	private Timer timer = new Timer();
        
    	DFile df = null;
    	
        public downloadApkThread(DFile _df){
        	df = _df;
        }
 
        @Override
        public void run() {
            // Report progress to the notification once per second
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = DOWNLOAD;
                    msg.obj = df;
                    mHandler.sendMessage(msg);
                }
            }, 0, 1000);
        
            try {
                // Storage is checked again here because it may have been unmounted since
                // onStartCommand.
                if (df.updateFile != null && Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    URL url = new URL(df.downloadUrlString);
 
                    HttpURLConnection conn = (HttpURLConnection) url
                            .openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    // The folder and file are created before the output stream opens so the write
                    // has a target.
                    if (!df.updateDir.exists()) {
                    	df.updateDir.mkdirs();
                    }
                    if (!df.updateFile.exists()) {
                    	df.updateFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(df.updateFile);

                    int count = 0;
                    byte[] buf = new byte[1024];

                    do {
                        int numread = is.read(buf);
                        count += numread;
                        // For example, 512000 bytes read of a 1024000 byte length gives 50.
                        df.progress = (int) (((float) count / length) * 100);
                        
                        // read returns -1 at end of stream, which ends the loop and posts the
                        // finish message.
                        if (numread <= 0) {
                            timer.cancel();
                            Message msg = new Message();
                            msg.what = DOWNLOAD_FINISH;
                            msg.obj = df;
                            mHandler.sendMessage(msg);
                            break;
                        }

                        fos.write(buf, 0, numread);
                    } while (true);

                    fos.close();
                    is.close();
                } else {
                	Message msg = new Message();
                	msg.what = DOWNLOAD_FAIL;
                	msg.obj = df;
                    mHandler.sendMessage(msg);
                    timer.cancel();
                }
            } catch (MalformedURLException e) {
            	Message msg = new Message();
            	msg.what = DOWNLOAD_FAIL;
            	msg.obj = df;
                mHandler.sendMessage(msg);
                timer.cancel();
                e.printStackTrace();
            } catch (IOException e) {
            	Message msg = new Message();
            	msg.what = DOWNLOAD_FAIL;
            	msg.obj = df;
                mHandler.sendMessage(msg);
                timer.cancel();
                e.printStackTrace();
            }
        }
    }
 
    /**
     * Does nothing if the file is missing; otherwise a file URI with the APK MIME type asks the
     * system to open its package installer.
     */
    private void installApk(DFile df) { 
        if (!df.updateFile.exists()) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from a Service context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setDataAndType(Uri.parse("file://" + df.updateFile.toString()),
                "application/vnd.android.package-archive");
 
        startActivity(i);
    }
 
}
