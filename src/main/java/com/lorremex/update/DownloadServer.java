/*
 * Downloads files over HTTP in a started service, one background thread per request. onStart
 * copies the intent extras into fields and checks the shared synchronized urlList. A URL that is
 * already listed gets a toast through the handler. Otherwise the URL is recorded and an
 * ApkDownloadTask is spawned. Each task streams the response to disk and reports progress and the
 * result through its own ElvesNotification. It then removes its URL and stops the service once the
 * list is empty.
 */
package com.lorremex.update;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.widget.Toast;

import com.weibo.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadServer extends Service {
	/**
	 * Holds the URLs in flight; main-thread and task threads both touch it, hence the synchronized
	 * wrapper, and it is the only duplicate-request guard.
	 */
	List<String> urlList = Collections.synchronizedList(new ArrayList<String>());
	ApkDownloadTask downloadTask;
	String apkName;
	String apkPath;
	String url;
	/**
	 * Bound to the main thread, so the toast works even when messages come from task threads; only
	 * what 2 produces output.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:{
				Toast.makeText(DownloadServer.this, "已经在下载队列中", Toast.LENGTH_LONG).show();
			}	
				break;
			}
		}
	};

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		super.onCreate();
	}
	
	public void onDestroy() {
		super.onDestroy();
	}
	
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// downloadApk copies these fields into the task at once, so a later start cannot alter a
		// running download.
		apkName = intent.getStringExtra("apkName");
		apkPath = intent.getStringExtra("apkPath");
		url = intent.getStringExtra("url");
		if(urlList.contains(url)){
			//第一次已经请求，不需要重复请求了
			handler.sendEmptyMessage(2);
		}else{
			urlList.add(url);
			downloadApk();
		}
	}
	
	public void downloadApk(){
		// The cast keeps the low 32 bits of the clock, so the id may be negative; it keys every
		// notification of this download.
		int notifyId = (int) System.currentTimeMillis();
		new ApkDownloadTask(apkName,apkPath,url,notifyId).start();
	}
	
	class ApkDownloadTask extends Thread{
		String apkName;
		String apkPath;
		String url;
		int notifyId;
		ElvesNotification notification;
		
		public ApkDownloadTask(String apkName,String apkPath,String url,int notifyId){
			this.apkName = apkName;
			this.apkPath = apkPath;
			this.url = url;
			this.notifyId = notifyId;
			notification = new ElvesNotification(DownloadServer.this);
		}
		
		public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			HttpURLConnection con = null;
			FileOutputStream fos = null;
			InputStream is = null;
			byte[] buffer = new byte[1024];
			int length = -1;
			int total = 0;
			int readsSinceUpdate = 0;
			boolean successed = false;
			if(TextUtils.isEmpty(apkName)){
				apkName = "temp";
			}
			// For example, apkPath "/sdcard/dl" and apkName "app.apk" give "/sdcard/dl/app.apk";
			// an empty name becomes "temp".
			String fileName = apkPath+"/"+apkName;
			File file = new File(fileName);
			if (!file.exists()){
				// create the target folder, not the file itself
				file.getParentFile().mkdirs();
			} else {
				file.delete();
			}
			try {
				URL url = new URL(this.url);
				con = (HttpURLConnection)url.openConnection();
				con.setConnectTimeout(30000);
				con.connect();
				is = con.getInputStream();
				// This is -1 when the server sends no length, which later makes the progress bar
				// indeterminate.
				total = con.getContentLength();
				int cur = 0;
				fos = new FileOutputStream(fileName);
				while ((length = is.read(buffer)) != -1)
				{
					cur += length;
					fos.write(buffer, 0, length);
					fos.flush();
					readsSinceUpdate++;
					// Progress is pushed every 51 reads, at most 51 × 1024 = 52224 bytes apart,
					// instead of on every buffer.
					if(readsSinceUpdate>50){
						Message msg = handler.obtainMessage(777777,cur+"&"+total+"&"+apkName+"&"+notifyId);
						handler.sendMessage(msg);
						notification.notificationing(notifyId,android.R.drawable.stat_sys_download, total, cur, apkName);
						readsSinceUpdate=0;
					}
				}
				successed = true;
			} catch (MalformedURLException e) {
				e.printStackTrace();
				// 下载失败
				successed = false;
			} catch (IOException e) {
				e.printStackTrace();
				// 下载失败
				successed = false;
			} finally {
				// Both branches remove the URL so it can be requested again; the final
				// notification reuses notifyId and so replaces the progress entry.
				if(!successed){
					notification.notifyFailed(notifyId,R.drawable.stat_sysl_complete,fileName);
					urlList.remove(url);
				}else{
					notification.notifySuccessed(notifyId,R.drawable.stat_sysl_complete,fileName);
					urlList.remove(url);
				}
				// Stops only when no other download is still listed.
				if (urlList.isEmpty())
					stopSelf();
				if (con != null)
					con.disconnect();
				try {
					if (is != null)
						is.close();
					if (fos != null)
						fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

		
		}
		
	}
}
