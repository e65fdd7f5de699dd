/*
 * Shows a grid of recommended apps fetched as a JSON array from a remote endpoint, and lets the
 * user download one by starting a download service. onCreate builds the views and shows a loading
 * dialog. A background thread then fills the shared jsonArray field and posts message 1 to the
 * main-thread handler, which dismisses the dialog and either attaches the adapter or shows the
 * empty view. Tapping a grid cell or its download button checks external storage. If storage is
 * there, it passes an apk folder path and the entry's "url" to DownloadServer; otherwise it posts
 * message 8 to show a storage warning dialog.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorremex.update.DownloadServer;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.activity.AsyncImageLoader.ImageCallback;
import com.dormetro.xiaohua.util.GetNetData;
import com.dormetro.xiaohua.util.SisterUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendActivity extends Activity implements UpdateCallBack, OnClickListener, Constants, OnItemClickListener {
	GridView recommendGrid;
	ListView recommendList;
	Dialog loadDialog;
	/**
	 * Holds this activity so the fetch thread, the adapter and the click callbacks can use it as a
	 * Context.
	 */
	RecommendActivity instance;
	TextView tvempty;
	String TAG = "RecommendActivity";
	Button left_btn;
	TextView center_tv;
	JSONArray jsonArray;
	Toast toast;
	/**
	 * Created during construction on the main thread, so messages from the fetch thread and click
	 * handlers do their UI work there.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// 8: SD card not mounted, 1: recommend list loaded
			if (msg.what == 8){
				showSdDialogs();
			} else if (msg.what == 1) {
				// jsonArray stays null when the fetch throws before assigning it. Both the success
				// and the exception path send message 1, so the loading dialog is dismissed either
				// way.
				if (jsonArray != null) {
					tvempty.setVisibility(View.GONE);
					loadDialog.dismiss();
					recommendGrid.setAdapter(new RecommendAdapter());
				} else {
					loadDialog.dismiss();
					tvempty.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		instance = RecommendActivity.this;
		initView();
		initData();
	}

	private void initView() {
		recommendGrid = (GridView) findViewById(R.id.recommend_grid);
		recommendList = (ListView) findViewById(R.id.recommend_list);

		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);
		loadDialog.show();
		tvempty = (TextView) findViewById(R.id.recommend_empty);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_tv = (TextView) findViewById(R.id.title_center_txt);
		center_tv.setText(R.string.recommend);
		left_btn.setVisibility(View.VISIBLE);
		center_tv.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		recommendGrid.setOnItemClickListener(this);
		recommendGrid.setVisibility(View.VISIBLE);
	}

	private void initData() {
		new Thread() {
			public void run() {
				try {
					PackageInfo packageInfo = SisterUtil.getPackageInfo(instance);
					int versioncode = packageInfo.versionCode;
					// The installed version code becomes a query parameter, e.g. versionCode 12
					// gives "...&version=12&name=xiaohua".
					String url = "http://api.recommend.example/api/api_open.php?c=other&a=recommend&from=android&version="+versioncode+"&name=xiaohua";
					// Written on the worker thread and read on the main thread only after message
					// 1 arrives.
					jsonArray = GetNetData.getHttpResponse(url);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					Log.e(TAG, "暂无推荐： "+e.getMessage());
					handler.sendEmptyMessage(1);
				}
			}
		}.start();
	}
	// 提示SD卡
	private void showSdDialogs() {
		Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("提示");
		alert.setMessage("您的SD卡未挂载好");
		alert.setPositiveButton("确定", null);
		alert.setNegativeButton("取消", null);
		alert.show();
	}

	private class RecommendAdapter extends BaseAdapter {
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		@Override
		public int getCount() {
			// With no data the adapter reports zero cells instead of failing on the null array.
			return jsonArray != null ? jsonArray.length() : 0;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled cells are reused, so the text and download listener below must be set
				// again for every position, including on a JSON error.
				convertView = instance.getLayoutInflater().inflate(R.layout.recommend_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.re_item_icon);
			TextView text = (TextView) convertView.findViewById(R.id.re_item_text);
			Button download = (Button) convertView.findViewById(R.id.re_item_button);
			try {
				JSONObject obj = jsonArray.getJSONObject(position);
				String imgUrl = obj.getString("logo");
				// The logo URL is stored as the icon's tag so the async callback can find the
				// ImageView that still shows that URL. If the cell has since been reused for
				// another entry, findViewWithTag returns null and the late image is skipped.
				icon.setTag(imgUrl);
				Drawable drawable = imgLoader.loadDrawable(instance, imgUrl, new ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView iv = (ImageView) recommendGrid.findViewWithTag(imageUrl);
						if (iv != null&&imageDrawable != null) {
							iv.setBackgroundDrawable(imageDrawable);
						}
					}
				});
				// When loadDrawable returns a drawable it is shown at once; otherwise the default
				// icon stays until the callback sets one.
				if (drawable != null) {
					icon.setBackgroundDrawable(drawable);
				} else {
					icon.setBackgroundResource(R.drawable.default_icon);
				}
				text.setText(obj.getString("name"));
				final String download_url = obj.getString("url");
				download.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (UpdateUtils.sdIsExit()) {
							// Downloads target an "elves/apk" folder under the external storage
							// root.
							String apkPath = Environment.getExternalStorageDirectory().getPath() + "/elves/apk";
							Intent i = new Intent(instance, DownloadServer.class);
							i.putExtra("apkPath", apkPath);
							i.putExtra("url", download_url);
							instance.startService(i);
						} else {
							handler.sendEmptyMessage(8);
						}
					}
				});
			} catch (JSONException e) {
				// A malformed entry blanks the text and removes the listener, so a recycled cell
				// cannot start the previous entry's download.
				e.printStackTrace();
				text.setText("");
				download.setOnClickListener(null);
			}
			return convertView;
		}

	}

	@Override
	public void updateSuccess(String result) {
	}

	@Override
	public void onClick(View v) {
		if (v == left_btn) {
			finish();
		} 
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Works like the cell's button, but reads the url from the array at the tapped position. A
		// parse failure shows a retry toast instead.
		if (UpdateUtils.sdIsExit()) {
			String apkPath = Environment.getExternalStorageDirectory().getPath() + "/elves/apk";
			try {
				JSONObject obj = jsonArray.getJSONObject(position);
				Intent i = new Intent(instance, DownloadServer.class);
				i.putExtra("apkPath", apkPath);
				i.putExtra("url", obj.getString("url"));
				instance.startService(i);
			} catch (JSONException e) {
				toast = SisterUtil.getToastInstance(instance,"请求失败，请稍候下载...");
				toast.show();
			}
		} else {
			handler.sendEmptyMessage(8);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The last toast is kept in a field so it can be cancelled when the activity leaves the
		// foreground.
		if (toast != null) {
			toast.cancel();
		}
	}
}
