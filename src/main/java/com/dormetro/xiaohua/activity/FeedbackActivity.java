/*
 * Collects free-text feedback and posts it from a background thread, then reports the outcome back
 * on the UI thread through a Handler. The left title button closes the screen. The right one
 * checks the network and that the text is non-empty, shows a loading dialog, and sends four form
 * fields. The worker sends message 2 with the server reply, or message 3 when it got none. A reply
 * of "1" shows a success toast and, one second later, message 1 finishes the activity; the shared
 * toast field lets onPause cancel whichever toast is showing.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.GetNetData;
import com.dormetro.xiaohua.util.SisterUtil;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class FeedbackActivity extends Activity implements View.OnClickListener{
	/**
	 * Lets the anonymous Handler and thread reach the activity; it is set in onCreate before any
	 * click can arrive.
	 */
	FeedbackActivity instance;
	private EditText yijian;
	private Button btn_left,tijiao;
	private ImageView iv_title;
	private Dialog loadDialog;
	Toast toast;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		instance=this;
		initViews();
	}
	
	private void initViews() {
		btn_left=(Button) findViewById(R.id.title_left_btn);
		tijiao=(Button) findViewById(R.id.title_right_btn);
		iv_title=(ImageView) findViewById(R.id.title_center_img);
		yijian=(EditText) findViewById(R.id.yijian);
		loadDialog=new Dialog(this,R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);
		
		tijiao.setOnClickListener(this);
		btn_left.setOnClickListener(this);
		tijiao.setText("提 交");
		btn_left.setText("取 消");
		tijiao.setVisibility(View.VISIBLE);
		btn_left.setVisibility(View.VISIBLE);
		iv_title.setBackgroundResource(R.drawable.title_feedback);
	}

	@Override
	public void onClick(View v) {
		if(v==btn_left){
			finish();
		}else{
			if(SisterUtil.isNetworkAvailable(this)){
				if(TextUtils.isEmpty(yijian.getText())){
					toast=SisterUtil.getToastInstance(instance, "您还没有输入意见反馈！");
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}else{
					loadDialog.show();
					new Thread(){
						@Override
						public void run() {
							// Stays null when the request throws, which routes the outcome to
							// message 3 instead of 2.
							String re=null;
							try {
								ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
						        params.add(new BasicNameValuePair("from", "android"));
						        params.add(new BasicNameValuePair("soft", "xiaohua"));
						        params.add(new BasicNameValuePair("user", ""));
						        params.add(new BasicNameValuePair("content", yijian.getText().toString()));
								re=GetNetData.tijiao("http://feedback.example/suggest.php", params);
							} catch (Exception e) {
								Log.e("Feedback", "feedback fail: "+e.getMessage());
							}
							if(re==null){
								handler.sendEmptyMessage(3);
							}else{
								// obtainMessage puts the reply in obj, which handleMessage casts
								// back to String.
								Message msg=handler.obtainMessage(2, re);
								handler.sendMessage(msg);
							}
						}
					}.start();
				}
			}else{
				toast=SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
				toast.show();
			}
		}
	}
	/**
	 * Created on the main thread during field initialisation, so handleMessage runs there and can
	 * touch views and dialogs that the worker thread must not.
	 */
	Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what==1){
				instance.finish();
			}else if(msg.what==2){
				// Only the exact reply "1" counts as success; any other non-null reply shows the
				// failure string. obj is never null here, because message 2 is sent only for a
				// non-null reply.
				if(((String) msg.obj).equals("1")){
					toast=SisterUtil.getToastInstance(instance, instance.getString(R.string.tjyijians));
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					loadDialog.dismiss();
					// The Timer fires on its own thread, so it posts message 1 instead of calling
					// finish directly; cancelling after the single run stops the timer thread.
					final Timer timer = new Timer();
					timer.schedule(new TimerTask(){
						@Override
						public void run() {
							handler.sendEmptyMessage(1);
							timer.cancel();
						}
					}, 1000);					
				}else{
					toast=SisterUtil.getToastInstance(instance, instance.getString(R.string.tjyijianf));
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
					loadDialog.dismiss();
				}
			}else if(msg.what==3){
				toast=SisterUtil.getToastInstance(instance, "反馈失败，请稍候重试");
				toast.show();
				loadDialog.dismiss();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Still null if no toast has been shown yet.
		if(toast!=null){
			toast.cancel();
		}
	}
	
}
