/*
 * Builds and posts status-bar notifications with custom RemoteViews layouts through the system
 * NotificationManager. A download reports progress with notificationing, which caches one ongoing
 * Notification per instance and afterwards refreshes only its progress bar. It finishes with
 * notifySuccessed or notifyFailed. Posting under the same notifyId replaces the progress entry
 * with an auto-cancelling result. notifyWait and notifyMessage build a fresh notification on every
 * call.
 */
package com.lorremex.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.weibo.android.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ElvesNotification {
	NotificationManager notifyM;
	Context mContext;
	/**
	 * Progress notification cached by notificationing; null until its first call, so one instance
	 * serves one download.
	 */
	Notification notification;
	
	public ElvesNotification(Context mContext){
		this.mContext = mContext;
		notifyM = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	/**
	 * Uses a local Notification, leaving the cached progress one untouched; notifyLog sets the
	 * layout image while the status-bar icon stays fixed.
	 */
	public void notifySuccessed(int notifyId,int notifyLog,String apkPath){
		// Takes the text after the last slash: "/sdcard/dl/app.apk" gives "app.apk", and a path
		// without a slash yields the whole string since -1 + 1 is 0.
		String title = apkPath.substring(apkPath.lastIndexOf("/")+1);
		// Twelve-hour pattern with no AM/PM marker, in the default locale and time zone.
		SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss"); 
		String time= s.format(new Date());
		Notification notification = new Notification(R.drawable.stat_sysl_complete,"下载成功",System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifyed);
		notification.contentView.setImageViewResource(R.id.notifyLog,notifyLog);
		notification.contentView.setTextViewText(R.id.notifyMessage, "下载成功，点击安装");
		notification.contentView.setTextViewText(R.id.notifyTitle, title);
		notification.contentView.setTextViewText(R.id.notifyTime, time);
		// A tap broadcasts the full path and the id; using notifyId as request code keeps each
		// download's PendingIntent distinct rather than overwriting another.
		Intent intent = new Intent("com.lorremex.xiaohua.downloadsuccessed");
		intent.putExtra("fileName", apkPath);
		intent.putExtra("notifyId", notifyId);
		notification.contentIntent = PendingIntent.getBroadcast(mContext, notifyId, intent, PendingIntent.FLAG_IMMUTABLE);
		notifyM.notify(notifyId, notification);
	}
	
	public void notificationing(int notifyId,int notifyLog,int total,int cur,String apkName){
		// Built once per instance; later calls skip this block, so the first call's icon and title
		// stay.
		if(notification == null){
			notification = new Notification();
			notification.icon = android.R.drawable.stat_sys_download;
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.when=System.currentTimeMillis(); 
			
			notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifying);
			notification.contentView.setImageViewResource(R.id.notifyLog, notifyLog);
			if(TextUtils.isEmpty(apkName)){
				notification.contentView.setTextViewText(R.id.notifyId, "正在下载"+mContext.getText(R.string.app_name));
			}else{
				notification.contentView.setTextViewText(R.id.notifyId, "正在下载"+apkName);
			}
			notification.contentIntent = PendingIntent.getActivity(mContext, notifyId, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		}
		// A total of zero or less, such as -1 for an unknown length, shows an indeterminate bar;
		// total 200000 with cur 52224 fills about a quarter.
		notification.contentView.setProgressBar(R.id.notifyBar, total, cur, total <= 0);
		notifyM.notify(notifyId, notification);
	}
	
	public void notifyFailed(int notifyId,int notifyLog,String apkPath){
		String title = apkPath.substring(apkPath.lastIndexOf("/")+1);
		SimpleDateFormat s = new SimpleDateFormat("hh:mm:ss"); 
		String time= s.format(new Date());
		Notification notification = new Notification(R.drawable.stat_sysl_complete,"下载失败",System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifyed);
		notification.contentView.setImageViewResource(R.id.notifyLog,notifyLog);
		notification.contentView.setTextViewText(R.id.notifyMessage, "下载失败，请重新下载");
		notification.contentView.setTextViewText(R.id.notifyTitle, title);
		notification.contentView.setTextViewText(R.id.notifyTime, time);
		notification.contentIntent = PendingIntent.getActivity(mContext, notifyId, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		notifyM.notify(notifyId, notification);
	}
	
	/**
	 * Rebuilt on every call and never cached, so it does not change what later notificationing
	 * calls on this instance reuse.
	 */
	public void notifyWait(int notifyId,int notifyLog,int total,int cur,String apkName){
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.when=System.currentTimeMillis(); 
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifying);
		notification.contentView.setImageViewResource(R.id.notifyLog, notifyLog);
		if(TextUtils.isEmpty(apkName)){
			notification.contentView.setTextViewText(R.id.notifyId, "等待下载"+mContext.getText(R.string.app_name));
		}else{
			notification.contentView.setTextViewText(R.id.notifyId, "等待下载"+apkName);
		}
		notification.contentView.setProgressBar(R.id.notifyBar, total, cur, total <= 0);
		notification.contentIntent = PendingIntent.getActivity(mContext, notifyId, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		notifyM.notify(notifyId, notification);
	}
	
	/**
	 * Minute-precision time; a tap starts an activity for the receive-message action with the
	 * text, id and a true flag. The flags start a new task and clear activities above an existing
	 * instance.
	 */
	public void notifyMessage(int notifyId,int notifyLog,String title,String message){
		SimpleDateFormat s = new SimpleDateFormat("hh:mm"); 
		String time= s.format(new Date());
		Notification notification = new Notification(android.R.drawable.ic_lock_silent_mode_off,"新消息",System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.contentView = new RemoteViews(mContext.getPackageName(), R.layout.notifymessage);
		notification.contentView.setImageViewResource(R.id.notifyLogo,notifyLog);
		notification.contentView.setTextViewText(R.id.notifyTitle, title);
		notification.contentView.setTextViewText(R.id.notifyTime, time);
		notification.contentView.setTextViewText(R.id.notifyMessage, message);
		Intent intent = new Intent();
		intent.setAction("com.lorremex.xiaohua.receivemessage");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		intent.putExtra("message", message);
		intent.putExtra("notifyId", notifyId);
		intent.putExtra("flag", true);
		notification.contentIntent = PendingIntent.getActivity(mContext, notifyId,intent , PendingIntent.FLAG_IMMUTABLE);
		notifyM.notify(notifyId, notification);
	}
	
}
