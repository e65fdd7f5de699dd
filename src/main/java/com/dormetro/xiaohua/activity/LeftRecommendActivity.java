/*
 * Shows a list of recommended apps fetched from a remote API, and starts a background download of
 * the one the user taps. onCreate builds the views and shows a loading dialog. A worker thread
 * then posts the API response to the main-thread handler, which parses it into the shared
 * jsonArray and binds RecommendAdapter, or else shows the empty view or a failure toast. Item taps
 * read the same jsonArray by position and pass that entry's url and name to DownloadServer, or
 * post message 8 when no SD card is present.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorremex.update.DownloadServer;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeftRecommendActivity extends Activity implements UpdateCallBack,View.OnClickListener,Constants,AdapterView.OnItemClickListener{
	String TAG = "RecommendActivity";
	ListView recommendList;
	Button left_btn;
	NetWorkUtil netWorkUtil;
	JSONArray jsonArray;
	ImageView center_iv;
	TextView tvempty;
	Dialog loadDialog;
	Toast toast;
	LeftRecommendActivity instance;
	// 8: SD card not mounted, 1: recommend data loaded, 2: request failed
	Handler handler = new Handler(){
		
		public void handleMessage(Message msg) {
	
			if(msg.what==8){
				showSdDialogs();
			}else if(msg.what==1){
				String result = (String) msg.obj;
				// Responses of five characters or fewer are not parsed, and a JSONException is
				// ignored; in both cases jsonArray keeps its earlier value, so while it is still
				// null the else branch shows the empty view.
				if(result.length()>5){
					try {
						jsonArray = new JSONArray (result);
					} catch (JSONException e) {
					}

				}
				if(jsonArray!=null){
					tvempty.setVisibility(View.GONE);
					loadDialog.dismiss();
					recommendList.setAdapter(new RecommendAdapter());
				}else{
					loadDialog.dismiss();
					tvempty.setVisibility(View.VISIBLE);
				}
			}else if(msg.what==2){
				loadDialog.dismiss();
				 toast = SisterUtil.getToastInstance(instance, "加载数据失败，稍后重试");
                 toast.show();
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend);
		// instance must be set before initData starts the worker thread, which passes it as the
		// Context for the package lookup and the request.
		instance = this;
		initView();
		initData();
	}
	private void initView(){
		recommendList= (ListView) findViewById(R.id.recommend_list);
		tvempty= (TextView) findViewById(R.id.recommend_empty);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_iv =(ImageView) findViewById(R.id.title_center_img);
		center_iv.setBackgroundResource(R.drawable.title_app_recomend);
		left_btn.setBackgroundResource(R.drawable.pic_close_bg);
		left_btn.setVisibility(View.VISIBLE);
		center_iv.setVisibility(View.VISIBLE);
		recommendList.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		recommendList.setOnItemClickListener(this);
		loadDialog = new Dialog(this,R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);
		// Only the handler dismisses this dialog, on message 1 or 2, so every path of the worker
		// thread must post one of them.
		loadDialog.show();
		netWorkUtil = new NetWorkUtil();
		
	}
	private void initData(){
		// Network I/O runs off the main thread; its results reach the views only through handler
		// messages.
		new Thread(){
			public void run() {
				try{
                    // The app's own versionCode is sent as the version parameter of the request.
                    int version =SisterUtil.getPackageInfo(instance).versionCode;
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("c","other"));
                    params.add(new BasicNameValuePair("a","recommend"));
                    params.add(new BasicNameValuePair("from","android"));
                    params.add(new BasicNameValuePair("version",version+""));
                    params.add(new BasicNameValuePair("name","xiaohua"));
                    params.add(new BasicNameValuePair("pos","2"));
                    String result =netWorkUtil.requestData(instance,"http://api.sampleapp.example/api/api_open.php", params);
                    // A null or empty body counts as a failure and posts message 2, as does any
                    // exception thrown in this block, including one from getPackageInfo.
                    if(!TextUtils.isEmpty(result)){
                       Message msg = handler.obtainMessage(1,result);
                       handler.sendMessage(msg);
                    }else{
                    	handler.sendEmptyMessage(2);
                    }
				}catch (Exception e) {
					Log.e(TAG, "暂无推荐： "+e.getMessage());
					handler.sendEmptyMessage(2);
				}

			};
		}.start();

	}
	private void showSdDialogs(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		   alert.setTitle("提示");
		   alert.setMessage("您的SD卡未挂载好");
		   alert.setPositiveButton("确定", null);
		   alert.setNegativeButton("取消", null);
		    alert.show();
	}
	@Override
	public void updateSuccess(String result) {
		
		
	}

	@Override
	public void onClick(View v) {
		// The title bar's left button closes this screen.
		if(v==left_btn){
			finish();
		}
	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Downloads are saved under elves/apk on external storage, so the SD card is checked
		// first; without one, message 8 shows the alert dialog instead.
		if(UpdateUtils.sdIsExit()){
			String apkPath = Environment.getExternalStorageDirectory().getPath()+"/elves/apk";
			try {
				JSONObject obj = jsonArray.getJSONObject(position);
				Intent intent = new Intent(instance,DownloadServer.class);
				intent.putExtra("apkPath", apkPath);
				intent.putExtra("url", obj.getString("url"));
				intent.putExtra("apkName", obj.getString("name"));
				instance.startService(intent);
			} catch (JSONException e) {
				toast = SisterUtil.getToastInstance(instance, "请求失败，请稍候下载...");
				toast.show();
			}
			
		}else{
			handler.sendEmptyMessage(8);
		}
		
		
	}
	private class RecommendAdapter extends BaseAdapter{

		AsyncImageLoader imgLoader ;
		
		public RecommendAdapter(){
			imgLoader = new AsyncImageLoader();
		}
		@Override
		public int getCount() {
			// Before any data has been parsed this returns zero, so the list shows no rows.
			return jsonArray!=null?jsonArray.length():0;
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
			View view = convertView;
			// Rows are recycled: a given convertView is reused, so each field below is set again
			// for every position.
			if(view ==null){
				view = instance.getLayoutInflater().inflate(R.layout.recommend_list_item, null);
			}
			ImageView icon = (ImageView)view.findViewById(R.id.re_item_icon);
			TextView name = (TextView) view.findViewById(R.id.re_item_name);
			TextView version = (TextView) view.findViewById(R.id.re_item_version);
			TextView descript = (TextView) view.findViewById(R.id.re_item_descript);
			try {
				JSONObject obj = jsonArray.getJSONObject(position);
				String imgUrl = obj.getString("logo");
				// Tagging the icon with its URL lets the callback find the row later; a late image
				// lands only on a row whose tag still holds that URL.
				icon.setTag(imgUrl);
				Drawable drawable = imgLoader.loadDrawable(instance, imgUrl, new AsyncImageLoader.ImageCallback() {
					
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView iv = (ImageView)recommendList.findViewWithTag(imageUrl);
						if (iv != null && imageDrawable != null) {
							iv.setBackgroundDrawable(imageDrawable);
						}
					}
				});
				// When loadDrawable returns null, the default icon is shown, and the callback may
				// replace it once the image arrives.
				if(drawable!=null){
					icon.setBackgroundDrawable(drawable);
				}else{
					icon.setBackgroundResource(R.drawable.default_icon);
				}
				name.setText(obj.getString("name"));
				version.setText(obj.getString("version"));
				descript.setText(obj.getString("description"));
			} catch (JSONException e) {
			}
			
			return view;
		}
		
	}
	
	/**
	 * Cancels any toast still on screen so it does not linger after this screen leaves the
	 * foreground.
	 */
	protected void onPause() {
		super.onPause();
		if(toast !=null){
			toast.cancel();
		}
	}
}
