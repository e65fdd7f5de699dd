/*
 * Shows the signed-in user's profile and opens ModifyPerson to edit it. On creation a loading
 * dialog appears, and if a network is available a background thread asks the server for the user
 * whose id is stored in preferences. The reply reaches the handler as message 1, which parses it
 * into map, fills the views and icon, and enables the manage button. When ModifyPerson finishes
 * with result code 123456, its returned reply is posted as the same message 1, so a saved edit
 * redraws the screen through the same path.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PersonActivity extends Activity implements OnClickListener, Constants{

	String TAG = "PersonActivity";
	
	TextView username;
	TextView sex;
	TextView birthday;
	TextView astro;
	TextView email;
	TextView phone;
	TextView tips;
	
	ImageView person_icon;
	
	/**
	 * Last parsed profile, handed to ModifyPerson. It must be set before the manage button can be
	 * used.
	 */
	HashMap<String,String> map;

	SharedPreferences preferences;
	
	Button left_btn;
	Button right_btn;
	ImageView center_img;
	
	AsyncImageLoader imgLoader;
	
	Dialog loadDialog;
	NetWorkUtil netWorkUtil;
	
	PersonActivity instance;
	Toast toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.person);
		instance = this;
		
		initMainViews();
		
		if(SisterUtil.isNetworkAvailable(this)){
			initData();
		}else{
			// The dialog was shown in initMainViews, so that call has to come first.
			loadDialog.dismiss();
			toast = SisterUtil.getToastInstance(this, getString(R.string.nonet));
			toast.show();
		}
		
	}
	
	private void initMainViews(){
		preferences = getSharedPreferences("weiboprefer", Context.MODE_PRIVATE);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		right_btn = (Button) findViewById(R.id.title_right_manage);
		center_img = (ImageView) findViewById(R.id.title_center_img);
		
		person_icon = (ImageView) findViewById(R.id.person_icon);
		
		username = (TextView) findViewById(R.id.username);
		sex = (TextView) findViewById(R.id.sex);
		birthday = (TextView) findViewById(R.id.birthday);
		astro = (TextView) findViewById(R.id.astro);
		email = (TextView) findViewById(R.id.email);
		phone = (TextView) findViewById(R.id.phone);
		tips = (TextView) findViewById(R.id.tips);
		
		left_btn.setVisibility(View.VISIBLE);
		right_btn.setVisibility(View.VISIBLE);
		// Kept disabled until a reply arrives, so ModifyPerson cannot open before map is set.
		right_btn.setEnabled(false);
		right_btn.setClickable(false);
		
		
		center_img.setBackgroundResource(R.drawable.title_person);
		right_btn.setText(R.string.collect_manage_txt);
		left_btn.setPadding(3, 0, 0, 0);
		
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		
		// Fetches the user's avatar from its URL.
		imgLoader = new AsyncImageLoader();
		netWorkUtil = new NetWorkUtil();
		
		loadDialog = new Dialog(this,R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);
		loadDialog.show();
		
	}
	
	private void initData(){
		// Falls back to "0" when no id was stored.
		final String id = preferences.getString("id", "0");
		new Thread(){
			@Override
			public void run() {
			Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			
			BasicNameValuePair nvpair1 = new BasicNameValuePair("c", "user");
			// The c/a pair selects the show action. Only the id is sent with it.
			BasicNameValuePair nvpair2 = new BasicNameValuePair("a", "show");
			BasicNameValuePair nvpair3 = new BasicNameValuePair("id", id);
			list.add(nvpair1);
			list.add(nvpair2);
			list.add(nvpair3);
			
			String result = netWorkUtil.requestData(instance, "http://api.app.example/user/api_open.php", list);

			Message msg = handler.obtainMessage(1, result);
			handler.sendMessage(msg);
			}
		}.start();
	}
	
	@Override
	public void onClick(View v) {
		if(v==left_btn){
			finish();
		}else if(v==right_btn){
			Intent intent = new Intent(this,ModifyPerson.class);
			intent.putExtra("map", map);
			// 22222 is the request code. onActivityResult checks only the result code.
			startActivityForResult(intent, 22222);
		}

	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 123456 is the code ModifyPerson sets after a successful save. Its "result" extra holds
		// the server reply.
		if(resultCode==123456){
			String result = data.getStringExtra("result");
			Message msg = handler.obtainMessage(1, result);
			handler.sendMessage(msg);
		}
	}
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			int what = msg.what;
			if(what == 1){
				String result = (String) msg.obj;
				int rs = 0;
				try {
					// A reply that is not a number leaves rs at 0 and is parsed as user data
					// below. A negative numeric reply takes the failure branch.
					rs = Integer.parseInt(result);
				} catch (NumberFormatException e) {

				}
				loadDialog.dismiss();
				// Enabled before the outcome is known. The failure branch disables it again.
				right_btn.setEnabled(true);
				right_btn.setClickable(true);
				if(rs>=0){
					
					map = JsonUtils.parseUser(result);
					if(!TextUtils.isEmpty(map.get("username")) && !"null".equals(map.get("username"))){
						username.setText(map.get("username"));
					}
					// Anything other than "f", including a missing value, is shown as male.
					String sexs = "男";
					if("f".equals(map.get("sex"))){
						sexs = "女";	
					}
					sex.setText(sexs);
					if(!TextUtils.isEmpty(map.get("birthday")) && !"null".equals(map.get("birthday"))){
						birthday.setText(map.get("birthday"));
					}
					if(!TextUtils.isEmpty(map.get("astro")) && !"null".equals(map.get("astro"))){
						astro.setText(map.get("astro"));
					}
					if(!TextUtils.isEmpty(map.get("email")) && !"null".equals(map.get("email"))){
						email.setText(map.get("email"));
					}
					if(!TextUtils.isEmpty(map.get("phone")) && !"null".equals(map.get("phone"))){
						phone.setText(map.get("phone"));
					}
					if(!TextUtils.isEmpty(map.get("description")) && !"null".equals(map.get("description"))){
						tips.setText(map.get("description"));
					}else{
						// Shown when the description is empty or the text "null".
						tips.setText("您还没有简介呢哦！");
					}
					if(!TextUtils.isEmpty(map.get("image")) && !"null".equals(map.get("image"))){
						
						String imgUrl = map.get("image");
						if(!TextUtils.isEmpty(imgUrl)){
							// A drawable returned right away is shown at once. Otherwise the
							// default icon is shown until the callback sets the loaded image.
							Drawable drawable = imgLoader.loadDrawable(instance, imgUrl, new AsyncImageLoader.ImageCallback() {
								
								@Override
								public void imageLoaded(Drawable imageDrawable, String imageUrl) {
									person_icon.setImageDrawable(imageDrawable);
								}
							});
							
							if(drawable != null){
								person_icon.setImageDrawable(drawable);
							}else{
								person_icon.setImageResource(R.drawable.default_icon);
							}
							
						}
					}else{
						person_icon.setImageResource(R.drawable.default_icon);
					}
					
				}else{
					// Nothing loaded: 管理 would open the form without a user.
					right_btn.setEnabled(false);
					right_btn.setClickable(false);
					toast = SisterUtil.getToastInstance(instance, "加载失败，请稍候重试...");
					toast.show();
				}
			}
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending toast so it does not stay on screen after the screen is left.
		if(toast!=null){
			toast.cancel();
		}
	}
}
