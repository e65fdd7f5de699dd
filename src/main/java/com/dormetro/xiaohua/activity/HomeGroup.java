/*
 * Hosts four tab screens in one frame through the LocalActivityManager, putting the started
 * activity's decor view into the container when a tab item is clicked. It highlights the chosen
 * tab by clearing all tabs with initStatus and then selecting one. On creation it also asks an
 * update checker about newer builds, schedules an hourly repeating broadcast alarm, and trims the
 * image cache. The checker answers through updateSuccess, which hands the result to the handler as
 * message 4 for the update dialogs; message 8 shows the storage dialog. A receiver registered in
 * onResume lets other screens switch back to or reload the "new" tab, and Back asks before ending
 * the process.
 */
package com.dormetro.xiaohua.activity;

import android.app.ActivityGroup;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorremex.update.ElvesUpdate;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;
import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.activity.view.CacheItem;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class HomeGroup extends ActivityGroup implements View.OnClickListener,UpdateCallBack {
	/**
	 * Blocks a second download from starting while one is set going; it is set when a download
	 * begins and cleared when message 4 is handled.
	 */
	boolean isupdating=false;
	/**
	 * When true, showUpdateDialog also reports failed checks and the up-to-date state, then resets
	 * this to false; when false, only an offered update produces a dialog.
	 */
	boolean checkUpdate=false;
	private ProgressDialog pdialog;
	private Toast toast;
	private String versionName;
	/**
	 * 60*60*1000 = 3,600,000 ms, one hour, used as both the first trigger and the interval of the
	 * repeating alarm.
	 */
	private int ALARM_TIME=60*60*1000;
	
	HomeGroup instance;
	LocalActivityManager localManager;
	RelativeLayout new_layout,category_layout,collect_layout,set_layout;
	TextView new_txt,category_txt,collect_txt,more_txt;
	FrameLayout container;
	NotifyReceiver notifyReceiver;
	/**
	 * Both actions are added to filter in initMainViews, so only broadcasts with these exact
	 * strings reach NotifyReceiver.
	 */
	String changeAction="android.intent.action.xiaohua.change";
	String refreshAction="com.android.intent.xiaohua.host.refresh";
	IntentFilter filter=new IntentFilter();
	boolean isRefresh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout);
		instance=this;
		initMainViews();
		// Views, the receiver and the intents must exist before the update reply or any broadcast
		// can use them, so initMainViews runs first.
		check_update();
		requestMessage();
		queryCacheMemary();
	}

	Intent newIntent,collectIntent,categoryIntent,moreIntent;
	private void initMainViews() {
		localManager=getLocalActivityManager();
		newIntent = new Intent(this,NewSisterActivity.class);
		// Passes the launching intent's "flag" extra on to the "new" tab activity.
		boolean flag=getIntent().getBooleanExtra("flag", false);
		newIntent.putExtra("flag", flag);
		collectIntent = new Intent(this, CollectActivity.class);
		categoryIntent = new Intent(this, CategoryActivity.class);
		moreIntent = new Intent(this, MoreActivity.class);
		
		container=(FrameLayout) findViewById(R.id.container);
		new_layout=(RelativeLayout) findViewById(R.id.new_layout);
		collect_layout=(RelativeLayout) findViewById(R.id.collect_layout);
		category_layout=(RelativeLayout) findViewById(R.id.category_layout);
		set_layout=(RelativeLayout) findViewById(R.id.set_layout);
		
		new_txt=(TextView) findViewById(R.id.new_txt);
		category_txt=(TextView) findViewById(R.id.category_txt);
		collect_txt=(TextView) findViewById(R.id.collect_txt);
		more_txt=(TextView) findViewById(R.id.more_txt);
		
		new_layout.setOnClickListener(this);
		collect_layout.setOnClickListener(this);
		category_layout.setOnClickListener(this);
		set_layout.setOnClickListener(this);
		
		new_layout.setSelected(true);
		new_txt.setTextColor(Color.WHITE);
		notifyReceiver=new NotifyReceiver();
		filter.addAction(changeAction);
		filter.addAction(refreshAction);
		container.removeAllViews();
		// The "new" tab is shown first, which matches the selected state set above.
		container.addView(localManager.startActivity("new",newIntent).getDecorView());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.new_layout:
				MobclickAgent.onEvent(this, "yiji_page", "最新");
				// Tapping the tab that is already selected does not restart it; a refresh
				// broadcast goes out instead.
				if(new_layout.isSelected()){
					Intent mIntent=new Intent();
					mIntent.setAction("android.xiaohua.refresh");
					sendBroadcast(mIntent);
				}else{
					container.removeAllViews();
					container.addView(localManager.startActivity("new",newIntent).getDecorView());
					// initStatus clears every tab before the chosen one is selected again, so
					// exactly one tab looks selected.
					initStatus();
					new_layout.setSelected(true);
					new_txt.setTextColor(Color.WHITE);
				}
				break;
	
			case R.id.category_layout:
				initStatus();
				category_txt.setTextColor(Color.WHITE);
				category_layout.setSelected(true);
				container.removeAllViews();
				container.addView(localManager.startActivity("category", categoryIntent).getDecorView());
				MobclickAgent.onEvent(this, "yiji_page", "分类");
				break;
			case R.id.collect_layout:
				initStatus();
				collect_txt.setTextColor(Color.WHITE);
				collect_layout.setSelected(true);
				container.removeAllViews();
				container.addView(localManager.startActivity("collect",collectIntent).getDecorView());
				MobclickAgent.onEvent(this, "yiji_page", "收藏");
				break;
			case R.id.set_layout:
				initStatus();
				more_txt.setTextColor(Color.WHITE);
				set_layout.setSelected(true);
				container.removeAllViews();
				container.addView(localManager.startActivity("more",moreIntent).getDecorView());
				MobclickAgent.onEvent(this, "yiji_page", "更多");
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs only when the network is available; it passes the installed version code and this
	 * activity as the callback, and the answer comes back through updateSuccess.
	 */
	private void check_update() {
		if(SisterUtil.isNetworkAvailable(this)){
			PackageInfo pinfo=SisterUtil.getPackageInfo(this);
			int versionCode=pinfo.versionCode;
			// Kept for the "already latest" dialog in showUpdateDialog.
			versionName=pinfo.versionName;
			ElvesUpdate.isUpdate(versionCode, "xiaohua", this);
		}
	}

	public void initStatus() {
		new_layout.setSelected(false);
		collect_layout.setSelected(false);
		category_layout.setSelected(false);
		set_layout.setSelected(false);
		// 0xFF989898 is an opaque grey, used for the labels of unselected tabs.
		new_txt.setTextColor(0xFF989898);
		category_txt.setTextColor(0xFF989898);
		collect_txt.setTextColor(0xFF989898);
		more_txt.setTextColor(0xFF989898);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean flag;
		// Only the down event of Back is consumed, which shows the exit dialog; its up event and
		// all other keys go to default dispatch.
		if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getKeyCode()==KeyEvent.KEYCODE_BACK){
			exitApp();
			flag=true;
		}else{
			flag=super.dispatchKeyEvent(event);
		}
		return flag;
	}

	private void exitApp() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("系统提醒");
		alert.setMessage("是否要退出百思不得姐之笑出水？");
		alert.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Unregistering a receiver that is not registered throws, and that exception
					// is swallowed so quitting still goes ahead.
					instance.unregisterReceiver(notifyReceiver);
				} catch (Exception e) {
				}
				instance.finish();
				// Ends the whole process, not only this activity.
				System.exit(0);
			}
		});
		alert.setNegativeButton("取消", null);
		alert.create().show();

	}

	class NotifyReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(changeAction)) {
				initStatus();
				new_layout.setSelected(true);
				new_txt.setTextColor(Color.WHITE);
				container.removeAllViews();
				container.addView(localManager.startActivity("new", newIntent).getDecorView());
			}else if(intent.getAction().equals(refreshAction)){
				container.removeAllViews();
				// The reload sets flag to true and adds CLEAR_TOP so the LocalActivityManager
				// replaces the running "new" activity. Both changes stay on the shared newIntent,
				// so later tab clicks reuse them.
				newIntent.putExtra("flag", true);
				newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				container.addView(localManager.startActivity("new", newIntent).getDecorView());
			}
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Registration happens on every resume, and any exception it throws is swallowed.
			registerReceiver(notifyReceiver, filter);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(toast!=null){
			toast.cancel();
		}
	}

	@Override
	public void updateSuccess(String result) {
		// Forwards the reply as message 4, so the dialogs are built in handleMessage on the thread
		// that created the handler.
		Message msg=handler.obtainMessage(4,result);
		handler.sendMessage(msg);
	}
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==4){
				isupdating=false;
				if(pdialog!=null){
					pdialog.cancel();
				}
				String result=(String) msg.obj;
				showUpdateDialog(result);
			}else if(msg.what==8){
				// Skips the dialog while the activity is going away, since a dialog needs a live
				// window.
				if(!instance.isFinishing()){
					SisterUtil.showSdDialogs(instance);
				}
			}
		}
	};
	private void requestMessage(){
		AlarmManager manager=(AlarmManager) getSystemService(Context.ALARM_SERVICE);
		Intent intent=new Intent("com.intent.action.xiaohua.MESSAGE_NOTIFY");
		// Request code 0 and the same action give an equal PendingIntent on every call, so
		// setRepeating replaces the earlier alarm instead of adding another.
		PendingIntent operation=PendingIntent.getBroadcast(this, 0, intent, 0);
		// ELAPSED_REALTIME_WAKEUP counts from boot, so the first trigger is at one hour of uptime.
		// On a device that has been up longer it is already due and fires at once, then hourly.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, ALARM_TIME, ALARM_TIME, operation);
	}
	private void showUpdateDialog(String result){
		// A null or empty result means no answer; only the verbose mode reports this.
		if(TextUtils.isEmpty(result)){
			if(checkUpdate){
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.update_title);
				alert.setMessage("检查更新失败，请监测网络是否正常");
				alert.setPositiveButton(R.string.update_btn_sure, null);
				alert.show();
			}
		}else{
			// The keys result, tips, url and force are read from this map below; it is final so
			// the button listeners can use it.
			final HashMap<String, String> map=UpdateUtils.parseUpdate(result);
			if(checkUpdate){
				// Only result "1" offers an update; a missing key or any other value shows the
				// current versionName instead.
				if(map.containsKey("result")&&"1".equals(map.get("result"))){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.update_title);
					String tips=map.get("tips");
					alert.setMessage(tips);
					alert.setPositiveButton(R.string.update_btn_sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Taps while a download is already set going do nothing.
							if(!isupdating){
								if(UpdateUtils.sdIsExit()){
									isupdating=true;
									// The APK is downloaded into an "elves" folder on external
									// storage.
									String apkPath=Environment.getExternalStorageDirectory().getPath()+"/elves";
									new UpdateUtils(instance).downloadApk(apkPath, map.get("url"));
								}else{
									// With no external storage the handler shows the storage
									// dialog through message 8.
									handler.sendEmptyMessage(8);
								}
								
							}
						}
					});
					alert.setNegativeButton(R.string.update_btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// When force is "1", Cancel quits the app instead of only closing the
							// dialog.
							if("1".equals(map.get("force"))){
								try {
									instance.unregisterReceiver(notifyReceiver);
								} catch (Exception e) {
								}
								instance.finish();
								System.exit(0);
							}
						}
					});
					alert.show();
				}else{
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.update_title);
					alert.setMessage("已经是最新版本  "+versionName);
					alert.setPositiveButton(R.string.update_btn_sure, null);
					alert.show();
				}
				// Resetting the flag keeps later checks on the quiet path.
				checkUpdate=false;
			}else{
				// On the quiet path a failed check or an up-to-date answer shows nothing; an
				// offered update gets the same buttons as above.
				if(map.containsKey("result")&&"1".equals(map.get("result"))){
					AlertDialog.Builder alert = new AlertDialog.Builder(this);
					alert.setTitle(R.string.update_title);
					String tips=map.get("tips");
					alert.setMessage(tips);
					alert.setPositiveButton(R.string.update_btn_sure, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!isupdating){
								if(UpdateUtils.sdIsExit()){
									isupdating=true;
									String apkPath=Environment.getExternalStorageDirectory().getPath()+"/elves";
									new UpdateUtils(instance).downloadApk(apkPath, map.get("url"));
								}else{
									handler.sendEmptyMessage(8);
								}
							}
						}
					});
					alert.setNegativeButton(R.string.update_btn_cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if("1".equals(map.get("force"))){
								try {
									instance.unregisterReceiver(notifyReceiver);
								} catch (Exception e) {
								}
								instance.finish();
								System.exit(0);
							}
						}
					});
					alert.show();
				}
			}
		}
	}
	
	private void queryCacheMemary(){
		File cacheFile=instance.getCacheDir();
		if(cacheFile!=null&&cacheFile.exists()){
			if(cacheFile.isDirectory()){
				try {
					List<CacheItem> cacheList=new ArrayList<CacheItem>();
					// listFiles returns null if the directory cannot be read; the loop's exception
					// is then swallowed by the catch below, and nothing is trimmed.
					File[] files=cacheFile.listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							// The suffix test is case-sensitive, so a name ending in ".JPG" is
							// neither counted nor deleted.
							return pathname.getName().endsWith(".jpg")||pathname.getName().endsWith(".gif")||pathname.getName().endsWith(".png");
						}
					});
					for(int i=0;i<files.length;i++){
						CacheItem item=new CacheItem();
						item.setFile(files[i]);
						item.setTime(files[i].lastModified());
						cacheList.add(item);
					}
					//进行排序删除图片
					deletePictureCache(cacheList);
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Keeps at most 100 files: after sorting, it deletes indexes from size-1 down to 100. With 130
	 * files, indexes 129 to 100 go, which is 30 files. Which files survive depends on the order
	 * CacheItem defines.
	 */
	private void deletePictureCache(List<CacheItem> cacheList){
		if(!cacheList.isEmpty()){
			// Lists of 100 or fewer are left untouched and are not sorted.
			if(cacheList.size()>100){
				Collections.sort(cacheList);
				int end=100;
				for(int i=cacheList.size()-1;i>=end;i--){
					cacheList.get(i).getFile().delete();
				}
			}
		}
	}
}
