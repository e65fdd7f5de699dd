/*
 * Edits the signed-in user's profile and saves it to the server. The profile arrives as a string
 * map in the "map" extra and fills the form. The birthday field opens a date picker, and the
 * picked date also fills the star-sign field. Saving checks the name and email on the main thread,
 * then a background thread posts the form and hands the reply to the handler. The handler either
 * returns the reply to the caller with result code 123456 and closes, or shows a toast.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ModifyPerson extends Activity implements OnClickListener, Constants{

	String TAG="ModifyPerson";
	
	
	EditText username;
	RadioButton man; 
	RadioButton women;
	EditText birthday;
	EditText astro;
	EditText email;
	EditText phone;
	EditText tips;
	
	/**
	 * Profile fields keyed by "username", "sex", "birthday", "astro", "email", "phone" and
	 * "description", as passed in by the caller.
	 */
	HashMap<String,String> map;
	
	SharedPreferences preferences;
	
	Button left_btn;
	Button right_btn;
	ImageView center_iv;
	
	Dialog loadDialog;
	NetWorkUtil netWorkUtil;
	
	/**
	 * Star-sign names indexed by constellation(). Index 0 is the sign that begins on March 21, and
	 * the order follows the calendar year from there.
	 */
	String[] cons = new String[] { "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座","处女座",
			"天秤座", "天蝎座", "射手座", "魔蝎座", "水瓶座", "双鱼座" };
	
	/**
	 * Same object as this, used where inner classes need the activity as a Context.
	 */
	ModifyPerson instance;
	Toast toast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.modifyperson);
		instance = this;
		initMainViews();
		initData();
		
	}
	
	private void initMainViews(){
		// The "id" stored in these preferences is the user id sent with the update.
		preferences = getSharedPreferences("weiboprefer", Context.MODE_PRIVATE);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		right_btn = (Button) findViewById(R.id.title_right_btn);
		center_iv = (ImageView) findViewById(R.id.title_center_img);
		
		username = (EditText) findViewById(R.id.ed_username);
		man = (RadioButton) findViewById(R.id.man);
		women = (RadioButton) findViewById(R.id.women);
		birthday =  (EditText) findViewById(R.id.ed_birthday);
		astro = (EditText) findViewById(R.id.ed_astro);
		email = (EditText) findViewById(R.id.ed_email);
		phone = (EditText) findViewById(R.id.ed_phone);
		tips = (EditText) findViewById(R.id.ed_tips);
		
		left_btn.setVisibility(View.VISIBLE);
		right_btn.setVisibility(View.VISIBLE);
		
		email.setOnFocusChangeListener(focusChangeListener);
		
		center_iv.setBackgroundResource(R.drawable.title_modify);
		left_btn.setBackgroundResource(R.drawable.pic_close_bg);
		right_btn.setBackgroundResource(R.drawable.modify_person_save_bg);
		
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
		
		// A touch listener rather than a click listener, so every tap raises the picker, even when
		// the field has no focus.
		birthday.setOnTouchListener(editListener);
		
		netWorkUtil = new NetWorkUtil();
		
		// Shown while the update request runs, and dismissed by the handler when the reply
		// arrives.
		loadDialog = new Dialog(this,R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog_mp);
		
	}
	
	private void initData(){
		// A value is shown only when it is non-empty and not the literal text "null". The same
		// test repeats for each text field.
		map = (HashMap<String, String>) getIntent().getSerializableExtra("map");
		if(!TextUtils.isEmpty(map.get("username")) && !"null".equals(map.get("username"))){
			username.setText(map.get("username"));
		}
		// Sex "f" checks women and "m" checks man. Any other value leaves both unchecked.
		if("f".equals(map.get("sex"))){	
			women.setChecked(true);
		}else if("m".equals(map.get("sex"))){
			man.setChecked(true);
		}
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
		}
		
	}
	
	@Override
	public void onClick(View v) {
		if(v==left_btn){
			finish();
		}else if(v==right_btn){
			// Username is the only required field. Email is checked only when something was typed.
			if(TextUtils.isEmpty(username.getText())){
				Toast.makeText(this, "用户名不能为空",500).show();
			}else if(!TextUtils.isEmpty(email.getText()) && !isEmail(email.getText().toString())){
				// Goes through the handler as message 4, so it shows the same toast and refocus as
				// when the email field loses focus.
				handler.sendEmptyMessage(4);
			}else{
				loadDialog.show();
				// Falls back to "1" when no id was stored.
				String id = preferences.getString("id", "1");
				updateUser(id);
			}
		}

	}
	
	public boolean isEmail(String strEmail) { 
		String strPattern = "^[a-zA-Z][\\w\\.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w\\.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z\\.]*[a-zA-Z]$"; 
		Pattern p = Pattern.compile(strPattern); 
		Matcher m = p.matcher(strEmail); 
		return m.matches(); 
	}
	
	private void updateUser(String id) {
		
	new Thread(){
		@Override
	public void run(){
		// Background priority keeps the request from competing with the UI thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		
		// The c/a pair selects the update action on the endpoint. The id, from and username values
		// go with every request.
		BasicNameValuePair valuePair1 = new BasicNameValuePair("c", "user");
		BasicNameValuePair valuePair2 = new BasicNameValuePair("a", "update");
		BasicNameValuePair valuePair3 = new BasicNameValuePair("id", id);
		BasicNameValuePair valuePair4 = new BasicNameValuePair("from","android");
		BasicNameValuePair valuePair5 = new BasicNameValuePair("username",username.getText().toString());
		
		list.add(valuePair1);
		list.add(valuePair2);
		list.add(valuePair3);
		list.add(valuePair4);
		list.add(valuePair5);
		
		// Optional fields are sent only when non-empty, so a cleared field is left out of the
		// request rather than sent blank. Astro goes out under the key "star_sign".
		if(!TextUtils.isEmpty(birthday.getText()))list.add(new BasicNameValuePair("birthday",birthday.getText().toString()));
		if(!TextUtils.isEmpty(astro.getText()))list.add(new BasicNameValuePair("star_sign",astro.getText().toString()));
		if(!TextUtils.isEmpty(email.getText()))list.add(new BasicNameValuePair("email",email.getText().toString()));
		if(!TextUtils.isEmpty(phone.getText()))list.add(new BasicNameValuePair("phone",phone.getText().toString()));
		if(!TextUtils.isEmpty(tips.getText()))list.add(new BasicNameValuePair("description",tips.getText().toString()));
		// With neither button checked, no sex is sent.
		if(man.isChecked())list.add(new BasicNameValuePair("sex","m"));
		if(women.isChecked())list.add(new BasicNameValuePair("sex","f"));

		String result = netWorkUtil.requestData(instance, "http://api.app.example/user/api_open.php", list);

		// The raw reply text is handed to the main thread as message 1.
		Message msg = handler.obtainMessage(1, result);
		handler.sendMessage(msg);
	}
	}.start();
	}
	
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			
			// Message 1 carries the update reply, 2 a picked birthday and 4 an email format error.
			int what = msg.what;
			if(what == 1){
				String result = (String) msg.obj;
				int rs = 0;
				try {
					// A numeric reply is a status code: 0 counts as success, -4 means nothing
					// changed, and any other number is a failure.
					rs = Integer.parseInt(result);
				} catch (NumberFormatException e) {
					// Not a number: the updated user, or an empty or broken reply.
					rs = JsonUtils.parseUser(result).isEmpty() ? -1 : 0;
				}
				loadDialog.dismiss();
				if(rs==0){
					// The reply text goes back to the caller, which redraws the profile from it.
					Intent data = new Intent();
					data.putExtra("result", result);
					instance.setResult(123456, data);
					instance.finish();
				}else if(rs == -4){
					toast = SisterUtil.getToastInstance(instance, "未做任何修改，请重试！");
					toast.show();
				}else{
					toast = SisterUtil.getToastInstance(instance, "保存失败！");
					toast.show();
				}
			}else if (what==2){
				String content = (String) msg.obj;
				if(!TextUtils.isEmpty(content)){
					birthday.setText(content);
				}
			}else if(what==4){
				toast = SisterUtil.getToastInstance(instance, "邮箱格式错误，请输入正确格式");
				toast.show();
				// Puts the cursor back in the email field so the address can be corrected.
				email.requestFocus();
			}
		}
		
	};
	
	View.OnTouchListener editListener  = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Acting only on ACTION_UP opens one picker per tap instead of one for each touch
			// event.
			if(event.getAction() == MotionEvent.ACTION_UP){
				// The picker starts at today's date, not at the date already in the field.
				Calendar calendar=Calendar.getInstance();
				int year=calendar.get(Calendar.YEAR); 
			    int monthOfYear=calendar.get(Calendar.MONTH);
			    int dayOfMonth=calendar.get(Calendar.DAY_OF_MONTH);
				DatePickerDialog dialog = new DatePickerDialog(instance, callbackListener, year, monthOfYear, dayOfMonth);
				dialog.show();
				
			}
			// Consuming every event keeps the field from handling the touch itself, so the
			// keyboard does not come up for it.
			return true;
		}
	};
	
	DatePickerDialog.OnDateSetListener callbackListener = new DatePickerDialog.OnDateSetListener() {

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// The picker's monthOfYear is 0-based, hence the +1. Picking 25 March gives
			// monthOfYear 2, so constellation(3, 25) returns 0 and astro shows cons[0].
			int position = constellation(monthOfYear+1, dayOfMonth);
			astro.setText(cons[position]);
			// The text is year-month-day without zero padding, for example "2000-3-25".
			Message msg = handler.obtainMessage(2, year+"-"+(monthOfYear+1)+"-"+dayOfMonth);
			handler.sendMessage(msg);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try{
			// A touch outside the form's views hides the soft keyboard. When no view has focus,
			// getCurrentFocus returns null, and the resulting exception is swallowed.
			InputMethodManager m = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    m.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}catch(Exception e){}
		return true;
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels a pending toast so it does not stay on screen after the form is left.
		if(toast!=null){
			toast.cancel();
		}
	}
	
	OnFocusChangeListener focusChangeListener = new OnFocusChangeListener(){

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Validates only when the email field loses focus, and an empty field passes.
			if(v==email && !hasFocus){
				EditText et = (EditText) v;
				String text = et.getText().toString();
				if(!TextUtils.isEmpty(text) && !isEmail(text)){
					handler.sendEmptyMessage(4);
				}
			}
			
		}
		
	};
	
	// Returns the index into cons for the given month (1-12) and day
	private int constellation(int month, int day) {
		// k packs month and day as MMDD, so 1 March is 301, and each month compares the day
		// against the date its second sign begins. Month 1, day 19 gives k 119 < 120, so p is 9;
		// day 20 gives 10. A month outside 1-12 returns 0.
		int p = 0;
		int k = month * 100 + day;
		if (month == 1) {
			if (k >= 120)
				p = 10;
			else
				p = 9;
		} else if (month == 2) {
			if (k >= 219)
				p = 11;
			else
				p = 10;
		} else if (month == 3) {
			if (k >= 321)
				p = 0;
			else
				p = 11;
		} else if (month == 4) {
			if (k >= 420)
				p = 1;
			else
				p = 0;
		} else if (month == 5) {
			if (k >= 521)
				p = 2;
			else
				p = 1;
		} else if (month == 6) {
			if (k >= 622)
				p = 3;
			else
				p = 2;
		} else if (month == 7) {
			if (k >= 723)
				p = 4;
			else
				p = 3;
		} else if (month == 8) {
			if (k >= 823)
				p = 5;
			else
				p = 4;
		} else if (month == 9) {
			if (k >= 923)
				p = 6;
			else
				p = 5;
		} else if (month == 10) {
			if (k >= 1024)
				p = 7;
			else
				p = 6;
		} else if (month == 11) {
			if (k >= 1123)
				p = 8;
			else
				p = 7;
		} else if (month == 12) {
			if (k >= 1222)
				p = 9;
			else
				p = 8;
		}
		return p;
	}
		
}
