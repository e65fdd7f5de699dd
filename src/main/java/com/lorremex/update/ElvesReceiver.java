/*
 * Handles two broadcasts. A message-poll action starts a background fetch of the single newest
 * post of type 19. It raises a notification only when that post's id differs from the "dataid"
 * stored in the "weiboprefer" preferences, and saves the new id first. A download-finished action
 * opens the file named by the "fileName" extra with a view intent typed as an Android package. The
 * stored id is the only state carried from one broadcast to the next.
 */
package com.lorremex.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ElvesReceiver extends BroadcastReceiver {
	/**
	 * Both actions are compared with the constant on the left, so a broadcast with a null action
	 * matches neither branch and is ignored.
	 */
	String MESSAGE_ACTION = "com.intent.action.xiaohua.MESSAGE_NOTIFY";
	String DOWNLOAD_ACTION = "com.lorremex.xiaohua.downloadsuccessed";
	static final int MESSAGE_ID = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (MESSAGE_ACTION.equals(intent.getAction())) {
			// The application context is passed because the thread keeps using it after onReceive
			// has returned.
			requestMessage(context.getApplicationContext());
		} else if (DOWNLOAD_ACTION.equals(intent.getAction())) {
			// 下载完成的通知被点击，打开安装
			String fileName = intent.getStringExtra("fileName");
			// The "fileName" extra must be present, since a null path makes new File throw before
			// anything starts.
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
			// A receiver has no activity task of its own, so starting an activity from it requires
			// FLAG_ACTIVITY_NEW_TASK.
			in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(in);
		}
	}

	/**
	 * 取最新的一条，和上次通知的不同时存下它的id并通知
	 */
	private void requestMessage(final Context context) {
		// The request runs on a plain thread with no handle kept, so nothing can cancel or wait
		// for it.
		new Thread() {
			public void run() {
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "data"));
				list.add(new BasicNameValuePair("a", "list"));
				list.add(new BasicNameValuePair("type", "19"));
				list.add(new BasicNameValuePair("per", "1"));
				// With per=1 and page=1 the reply holds at most one post, the newest.
				list.add(new BasicNameValuePair("page", "1"));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", SisterUtil.getPackageInfo(context).versionCode + ""));
				String result = new NetWorkUtil().requestData(context, "http://api.jokes.example/api/api_open.php", list);
				ArrayList<CollectObject> posts = JsonUtils.parseTagsDetail(result);
				// An empty list gives no notification and leaves the stored id unchanged, so the
				// next poll compares against the same id.
				if (posts.isEmpty()) {
					return;
				}
				CollectObject obj = posts.get(0);
				SharedPreferences preference = context.getSharedPreferences("weiboprefer", Context.MODE_PRIVATE);
				// If no id is stored yet, the default is used, so the first post fetched counts as
				// new.
				if (obj.getWid().equals(preference.getString("dataid", ""))) {
					return;
				}
				// The id is saved before notifying, so a repeat poll that returns the same post
				// stays silent. commit blocks, which is acceptable on this worker thread.
				preference.edit().putString("dataid", obj.getWid()).commit();
				new ElvesNotification(context).notifyMessage(MESSAGE_ID, R.drawable.icon,
						context.getString(R.string.app_name), obj.getContent());
			}
		}.start();
	}
}
