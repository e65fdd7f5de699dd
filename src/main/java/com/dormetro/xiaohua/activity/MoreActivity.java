/*
 * Runs the "more" screen, which shows either a login panel or a settings panel depending on the
 * "locallogin" flag in the "weiboprefer" preferences. Both panels hand Sina or Tencent
 * authorization to AccountActivity. The returned data is turned into tokens in onActivityResult
 * and posted to the server by background threads. The server reply comes back as a Handler message
 * that stores the local user id and binding info, then switches panels. Separate threads and
 * callbacks fetch a recommended-apps list and an update check, and feed their results into the
 * same Handler by message code.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorremex.update.DownloadServer;
import com.lorremex.update.ElvesUpdate;
import com.lorremex.update.UpdateCallBack;
import com.lorremex.update.UpdateUtils;
import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;
import com.tencent.weibo.api.User_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MoreActivity extends Activity implements View.OnClickListener,
		Constants, View.OnTouchListener, UpdateCallBack, AdapterView.OnItemClickListener {
	String TAG = "MoreActivity";
	ImageView sinabind, tenctbind, center_img;
	RelativeLayout sinalayout, tenctlayout, feedbackLayout, aboutLayout,
			updateLayout, mrecomendLayout, personLayout, logoutLayout,
			mfeedbackLayout, maboutLayout, mupdateLayout,
			sinaloginlayout, tenctloginlayout, clearLayout, mclearLayout;
	LinearLayout recomendLayout, moreLayout, loginLayout;
	Button left_btn;
	NetWorkUtil netWorkUtil;
	SharedPreferences preference;
	Dialog loadDialog;
	Toast toast;
	CollectDB database;
	String weiboInfo, uid, sinaToken, tenctToken;
	/**
	 * isLogin mirrors the last checkLogin result. checkUpdate marks an update check started from
	 * the update row. isupdating blocks a second APK download while one started from the update
	 * dialog is running, and is reset when the next update result arrives.
	 */
	boolean isLogin = false, checkUpdate = false, isupdating = false;
	TextView sinatext, tencttext, sinalogintext, tenctlogintext;
	/**
	 * Holds this activity so anonymous threads, listeners and the Handler can reach it without a
	 * qualified this.
	 */
	MoreActivity instance;
	/**
	 * Replaced wholesale by message 3, then read by index in initListLayout and onItemClick.
	 */
	ArrayList<HashMap<String, String>> recomendlist = new ArrayList<HashMap<String, String>>();
	ScrollView scrollview;
	ProgressDialog pdialog;
	String versionName;
	/**
	 * auth and oauth are taken from AccountActivity's static fields in getToken; oauth then
	 * carries the Tencent access token and secret into bindTenctWeibo's thread.
	 */
	OAuthClient auth;
	OAuth oauth;
	/**
	 * Sina access token captured in onActivityResult and read later by bindWeibo's thread.
	 */
	Token token;

	/**
	 * Panel visibility is not set here but in onResume via initData, so it is refreshed every time
	 * the screen returns to the front.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		instance = this;
		initMainViews();
		// Must follow initMainViews, because the fetch thread uses netWorkUtil, which is only
		// created at the end of it.
		initRecomendData();

	}

	/**
	 * Looks up every view and registers this activity as the click handler. Feedback, about,
	 * update and clear each have two rows (ids with and without the m prefix), and onClick treats
	 * each pair with one branch.
	 */
	private void initMainViews() {
		preference = getSharedPreferences("weiboprefer", MODE_PRIVATE);

		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_img = (ImageView) findViewById(R.id.title_center_img);

		loginLayout = (LinearLayout) findViewById(R.id.loginlayout);
		moreLayout = (LinearLayout) findViewById(R.id.morelayout);

		personLayout = (RelativeLayout) findViewById(R.id.personlayout);
		clearLayout = (RelativeLayout) findViewById(R.id.clearcachelayout);
		logoutLayout = (RelativeLayout) findViewById(R.id.logoutlayout);
		left_btn.setBackgroundResource(R.drawable.title_left_button);

		scrollview = (ScrollView) findViewById(R.id.m_scroll);

		// Created once and reused; message 5 toggles it between shown and hidden.
		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);

		left_btn.setOnClickListener(this);
		personLayout.setOnClickListener(this);
		logoutLayout.setOnClickListener(this);
		clearLayout.setOnClickListener(this);

		database = new CollectDB(this);

		sinalayout = (RelativeLayout) findViewById(R.id.layout1);
		tenctlayout = (RelativeLayout) findViewById(R.id.layout2);

		sinabind = (ImageView) findViewById(R.id.sinaBind);
		tenctbind = (ImageView) findViewById(R.id.tenctBind);

		sinatext = (TextView) findViewById(R.id.txtview1);
		tencttext = (TextView) findViewById(R.id.txtview2);

		feedbackLayout = (RelativeLayout) findViewById(R.id.layout6);
		aboutLayout = (RelativeLayout) findViewById(R.id.layout7);
		updateLayout = (RelativeLayout) findViewById(R.id.layout8);

		mfeedbackLayout = (RelativeLayout) findViewById(R.id.mlayout6);
		maboutLayout = (RelativeLayout) findViewById(R.id.mlayout7);
		mupdateLayout = (RelativeLayout) findViewById(R.id.mlayout8);

		mrecomendLayout = (RelativeLayout) findViewById(R.id.mrecomendlayout);
		mclearLayout = (RelativeLayout) findViewById(R.id.mlayout9);

		recomendLayout = (LinearLayout) findViewById(R.id.list_recomend);

		sinalayout.setOnClickListener(this);
		tenctlayout.setOnClickListener(this);
		feedbackLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		updateLayout.setOnClickListener(this);

		mfeedbackLayout.setOnClickListener(this);
		maboutLayout.setOnClickListener(this);
		mupdateLayout.setOnClickListener(this);

		mrecomendLayout.setOnClickListener(this);
		mclearLayout.setOnClickListener(this);

		sinaloginlayout = (RelativeLayout) findViewById(R.id.loginlayout1);
		tenctloginlayout = (RelativeLayout) findViewById(R.id.loginlayout2);

		sinalogintext = (TextView) findViewById(R.id.login_txtview1);
		tenctlogintext = (TextView) findViewById(R.id.login_txtview2);

		sinaloginlayout.setOnClickListener(this);
		tenctloginlayout.setOnClickListener(this);
		// Touching the scroll area hides the soft keyboard (see onTouch).
		scrollview.setOnTouchListener(this);

		netWorkUtil = new NetWorkUtil();
	}

	/**
	 * Only the logged-in branch reads binding state from the database; the login panel needs no
	 * stored data.
	 */
	private void initData() {
		if (checkLogin()) {
			moreLayout.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);
			center_img.setBackgroundResource(R.drawable.title_more);
			initMoreData();
		} else {
			center_img.setBackgroundResource(R.drawable.title_login);
			loginLayout.setVisibility(View.VISIBLE);
			moreLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Runs the request on a worker thread and posts the raw reply to the Handler as message 3. An
	 * empty reply or an exception is only logged, leaving recomendLayout as the layout file
	 * defines it.
	 */
	private void initRecomendData() {
		new Thread() {
			@Override
			public void run() {
				try {
					int version = SisterUtil.getPackageInfo(instance).versionCode;
					ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
					params.add(new BasicNameValuePair("c", "other"));
					params.add(new BasicNameValuePair("a", "recommend"));
					params.add(new BasicNameValuePair("from", "android"));
					// The installed versionCode is sent as text, e.g. 12 becomes "12".
					params.add(new BasicNameValuePair("version", version + ""));
					params.add(new BasicNameValuePair("name", "xiaohua"));
					params.add(new BasicNameValuePair("pos", "3"));
					String result = netWorkUtil.requestData(instance,
							"http://api.jokeapp.example/api/api_open.php", params);
					if (!TextUtils.isEmpty(result)) {
						Message msg = handler.obtainMessage(3, result);
						handler.sendMessage(msg);
					} else {
						Log.i(TAG, "获取数据失败");
					}
				} catch (Exception e) {
					Log.e(TAG, "暂无推荐： " + e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Created during field initialization, which happens on the main thread, so handleMessage runs
	 * there. Codes: 1 is the Tencent bind reply, 2 the Sina bind reply, 3 the recommendation JSON,
	 * 4 the update-check result, 5 toggles the loading dialog, 8 reports a missing SD card and 12
	 * confirms cache clearing.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				// onActivityResult showed the loading dialog with an earlier message 5, so this
				// second one hides it; it is queued, not immediate.
				handler.sendEmptyMessage(5);
				String result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					toast = SisterUtil.getToastInstance(instance, "绑定超时，请重新绑定");
					toast.show();
				} else {
					// 绑定失败
					int rs = 0;
					// The server signals failure with a negative integer, e.g. "-1" shows the
					// failure toast. A JSON reply throws NumberFormatException, leaves rs at 0 and
					// goes on to parsing.
					try {
						rs = Integer.parseInt(result);
					} catch (NumberFormatException e) {
					}
					if (rs < 0) {
						toast = SisterUtil.getToastInstance(instance, "绑定失败，请重新绑定");
						toast.show();
					} else {
						HashMap<String, String> map = JsonUtils
								.parseUser(result);
						// A null or empty user map leaves the screen unchanged with no toast.
						if (map != null && !map.isEmpty()) {
							// Storing "true" under locallogin makes later checkLogin calls
							// succeed; uid is re-read so it matches what was stored.
							preference.edit().putString("id", map.get("id"))
									.putString("locallogin", "true").commit();
							uid = preference.getString("id", "");
							HashMap<String, String> wmap = JsonUtils
									.parseWeibo(result);
							updateWeibo(wmap, uid, "tenct");
							initMoreData();
							moreLayout.setVisibility(View.VISIBLE);
							loginLayout.setVisibility(View.GONE);
							left_btn.setVisibility(View.GONE);
							center_img.setBackgroundResource(R.drawable.title_more);
						}
					}
				}
			} else if (what == 2) {
				// Same flow as message 1, but stores the binding as "sina" and also saves the Sina
				// token lifetime.
				handler.sendEmptyMessage(5);
				String result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					toast = SisterUtil.getToastInstance(instance, "绑定超时，请重新绑定");
					toast.show();
				} else {
					// 绑定失败
					int rs = 0;
					try {
						rs = Integer.parseInt(result);
					} catch (NumberFormatException e) {
					}
					if (rs < 0) {
						toast = SisterUtil.getToastInstance(instance, "绑定失败，请重新绑定");
						toast.show();
					} else {
						HashMap<String, String> map = JsonUtils
								.parseUser(result);
						if (map != null && !map.isEmpty()) {
							preference.edit().putString("id", map.get("id"))
									.putString("locallogin", "true").commit();
							uid = preference.getString("id", "");
							HashMap<String, String> wmap = JsonUtils
									.parseWeibo(result);
							updateWeibo(wmap, uid, "sina");
							// The lifetime is stored under the local uid so initMoreData can later
							// read it with queryWeiboExep and judge whether the Sina session has
							// expired.
							if (Weibo.getInstance().getAccessToken() != null) {
								long expiresIn = Weibo.getInstance()
										.getAccessToken().getExpiresIn();
								database.updateSinaTokenValidity(uid, expiresIn);
							}
							initMoreData();
							moreLayout.setVisibility(View.VISIBLE);
							loginLayout.setVisibility(View.GONE);
							left_btn.setVisibility(View.GONE);
							center_img.setBackgroundResource(R.drawable.title_more);
						}
					}
				}
			} else if (what == 3) {
				String result = (String) msg.obj;
				recomendlist = JsonUtils.parseRecomends(result);
				if (!recomendlist.isEmpty()) {
					recomendLayout.setVisibility(View.VISIBLE);
					// Old rows are removed before rebuilding so a repeated message 3 does not
					// duplicate the list.
					recomendLayout.removeAllViews();
					initListLayout();
				} else {
					recomendLayout.setVisibility(View.VISIBLE);
				}
			} else if (what == 4) {
				// The progress dialog shown by the update row is cancelled here; on automatic
				// checks pdialog may still be null.
				isupdating = false;
				if (pdialog != null) {
					pdialog.cancel();
				}
				String result = (String) msg.obj;
				showUpdateDialog(result);
			} else if (what == 5) {
				// Pure toggle: every show must be matched by exactly one later message 5, or the
				// dialog ends in the wrong state.
				if (loadDialog.isShowing()) {
					loadDialog.cancel();
				} else {
					loadDialog.show();
				}
			} else if (what == 8) {
				showSdDialogs();
			} else if (what == 12) {
				toast = SisterUtil.getToastInstance(instance, "清除缓存成功！");
				toast.show();
			}
		}
	};

	/**
	 * Parses the stored binding string built by updateWeibo, e.g. "weibo_uid=123;weibo_token=abc;"
	 * splits on ";" into two entries (trailing empty parts are dropped). Each entry then becomes a
	 * map pair.
	 */
	private void initMoreData() {
		uid = preference.getString("id", "");
		weiboInfo = database.queryWeibo(uid);
		String[] weibo = weiboInfo.split(";");
		HashMap<String, String> map = new HashMap<String, String>();
		if (!TextUtils.isEmpty(weiboInfo) && weibo.length != 0
				&& !"null".equals(weiboInfo)) {
			for (int i = 0; i < weibo.length; i++) {
				String winfo = weibo[i];
				// The literal "null" appears when updateWeibo concatenated a missing JSON value,
				// e.g. "qq_uid=null", so such entries are skipped.
				if (!TextUtils.isEmpty(winfo) && !"null".equals(winfo)) {
					// The -1 limit keeps empty values, so "qq_uid=" gives ["qq_uid", ""] and
					// arr[1] exists.
					String[] arr = weibo[i].split("=", -1);
					map.put(arr[0], arr[1]);
				}
			}
		}
		// A missing or "null" Sina uid counts as unbound; an expired bound account also stays
		// clickable so the user can bind again.
		if ("null".equals(map.get("weibo_uid"))
				|| TextUtils.isEmpty(map.get("weibo_uid"))) {
			sinatext.setText("新浪微博   未绑定");
			sinabind.setBackgroundResource(R.drawable.more_unbind);
			sinalayout.setClickable(true);
			sinalayout.setEnabled(true);
		} else {
			String winfo = database.queryWeiboExep(uid);
			// This is the value saved by updateSinaTokenValidity in message 2, checked by
			// SisterUtil.isSessionValid.
			long exep = Long.parseLong(winfo);

			if (!SisterUtil.isSessionValid(exep)) {
				sinatext.setText("新浪微博   已过期");
				sinabind.setBackgroundResource(R.drawable.more_unbind);
				sinalayout.setClickable(true);
				sinalayout.setEnabled(true);
			} else {
				// A valid binding disables the row so it cannot be bound twice.
				sinabind.setBackgroundResource(R.drawable.more_bind);
				sinatext.setText("新浪微博   已绑定");
				sinatext.setTextColor(getResources().getColor(
						R.color.bind_weibo));
				sinalayout.setClickable(false);
				sinalayout.setEnabled(false);
			}
		}
		// Tencent has no expiry check; only the presence of qq_uid decides the row state.
		if ("null".equals(map.get("qq_uid"))
				|| TextUtils.isEmpty(map.get("qq_uid"))) {
			tencttext.setText("腾讯微博   未绑定");
			tenctbind.setBackgroundResource(R.drawable.more_unbind);
			tenctlayout.setClickable(true);
			tenctlayout.setEnabled(true);
		} else {
			tenctbind.setBackgroundResource(R.drawable.more_bind);
			tencttext.setText("腾讯微博   已绑定");
			tencttext.setTextColor(getResources().getColor(R.color.bind_weibo));
			tenctlayout.setClickable(false);
			tenctlayout.setEnabled(false);
		}

	}

	/**
	 * Only the exact string "true" counts. A missing key yields "" and logout writes "false", both
	 * giving false. The result is also cached in isLogin.
	 */
	private boolean checkLogin() {
		String login = preference.getString("locallogin", "");
		if ("true".equals(login)) {
			isLogin = true;
		} else {
			isLogin = false;
		}
		return isLogin;
	}

	/**
	 * Both buttons have null listeners, so either one just dismisses the dialog.
	 */
	private void showSdDialogs() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("提示");
		alert.setMessage("您的SD卡未挂载好");
		alert.setPositiveButton("确定", null);
		alert.setNegativeButton("取消", null);
		alert.show();
	}

	/**
	 * A parsed "result" of "1" means an update exists, with "tips", "url" and optional "force". A
	 * check started from the update row (checkUpdate) also reports "already latest" and then
	 * clears the flag. Any other check stays silent when there is nothing new.
	 */
	private void showUpdateDialog(String result) {
		final HashMap<String, String> map = UpdateUtils.parseUpdate(result);
		if (checkUpdate) {
			if (map.containsKey("result") && "1".equals(map.get("result"))) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.update_title);
				String tips = map.get("tips");
				alert.setMessage(tips);
				alert.setPositiveButton(R.string.update_btn_sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The isupdating guard ignores further taps while a download is
								// running. The APK goes under "/elves" on external storage, or
								// message 8 is shown when storage is absent.
								if (!isupdating) {
									if (UpdateUtils.sdIsExit()) {
										isupdating = true;
										String apkPath = Environment
												.getExternalStorageDirectory()
												.getPath() + "/elves";
										new UpdateUtils(instance).downloadApk(
												apkPath, map.get("url"));
									} else {
										handler.sendEmptyMessage(8);
									}
								}
							}

						});
				alert.setNegativeButton(R.string.update_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only a force value of exactly "1" ends the app on cancel: it
								// finishes this activity and exits the process, so a forced update
								// cannot be declined.
								if (map.containsKey("force")
										|| !TextUtils.isEmpty(map.get("force"))) {
									if ("1".equals(map.get("force"))) {
										instance.finish();
										System.exit(0);
									}
								}
							}
						});
				alert.show();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.update_title);
				// versionName was filled in by check_update just before the check ran.
				alert.setMessage("已经是最新版本  " + versionName);
				alert.setPositiveButton(R.string.update_btn_sure, null);
				// Skips showing the dialog on an activity that is already finishing.
				if (!isFinishing())
					alert.show();
			}
			// Cleared so the next result takes the silent path unless the user asks again.
			checkUpdate = false;
		} else {
			if (map.containsKey("result") && "1".equals(map.get("result"))) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);
				alert.setTitle(R.string.update_title);
				String tips = map.get("tips");
				alert.setMessage(tips);
				alert.setPositiveButton(R.string.update_btn_sure,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (!isupdating) {
									if (UpdateUtils.sdIsExit()) {
										isupdating = true;
										String apkPath = Environment
												.getExternalStorageDirectory()
												.getPath() + "/elves";
										new UpdateUtils(instance).downloadApk(
												apkPath, map.get("url"));
									} else {
										handler.sendEmptyMessage(8);
									}
								}
							}

						});
				alert.setNegativeButton(R.string.update_btn_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (map.containsKey("force")
										|| !TextUtils.isEmpty(map.get("force"))) {
									if ("1".equals(map.get("force"))) {
										instance.finish();
										System.exit(0);
									}
								}
							}
						});
				// Same dialog as the manual branch, but with nothing shown when no update exists.
				if (!instance.isFinishing())
					alert.show();
			}
		}
	}

	/**
	 * Builds the "key=value;" string that initMoreData parses. For example, Tencent becomes
	 * "qq_uid=U;qq_token=T" and Sina becomes "weibo_uid=U;weibo_token=T;". A missing key is
	 * written as the text "null".
	 */
	private void updateWeibo(HashMap<String, String> wmap, String id, String type) {
		StringBuffer sbf = new StringBuffer();
		if ("tenct".equals(type)) {
			sbf.append("qq_uid=").append(wmap.get("qq_uid") + ";");
			sbf.append("qq_token=").append(wmap.get("qq_token"));
		} else if ("sina".equals(type)) {
			sbf.append("weibo_uid=").append(wmap.get("weibo_uid") + ";");
			sbf.append("weibo_token=").append(wmap.get("weibo_token") + ";");
		}
		database.addWeibo(id, sbf.toString(), type);
	}

	/**
	 * Dispatches by view identity. Targets that need the network show the R.string.nonet toast
	 * when offline instead of opening.
	 */
	@Override
	public void onClick(View v) {
		if (v == personLayout) {
			if (SisterUtil.isNetworkAvailable(this)) {
				Intent intent = new Intent(this, PersonActivity.class);
				startActivity(intent);
			} else {
				toast = SisterUtil.getToastInstance(this,
						getString(R.string.nonet));
				toast.show();
			}
		} else if (v == recomendLayout || v == mrecomendLayout) {
			if (SisterUtil.isNetworkAvailable(this)) {
				Intent intent = new Intent(this, RecommendActivity.class);
				startActivity(intent);
			} else {
				toast = SisterUtil.getToastInstance(this,
						getString(R.string.nonet));
				toast.show();
			}
		} else if (v == logoutLayout) {
			// Logs out locally by clearing the flag and id, then deleting stored bindings for the
			// uid last loaded by initMoreData or a bind reply.
			preference.edit().putString("locallogin", "false")
					.putString("id", "").commit();
			database.clearWeibo(uid);
			moreLayout.setVisibility(View.GONE);
			loginLayout.setVisibility(View.VISIBLE);
			center_img.setBackgroundResource(R.drawable.title_login);
		} else if (v == sinalayout) {
			// onActivityResult branches on the returned result code, not on this request code:
			// 9999 is handled as Sina and 8888 as Tencent.
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("type", "more");
			intent.putExtra("weibo", "sina");
			startActivityForResult(intent, 9999);
		} else if (v == sinaloginlayout) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("type", "more");
			intent.putExtra("weibo", "sina");
			startActivityForResult(intent, 9999);
		} else if (v == tenctlayout) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("type", "more");
			intent.putExtra("weibo", "tenct");
			startActivityForResult(intent, 8888);
		} else if (v == tenctloginlayout) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("type", "more");
			intent.putExtra("weibo", "tenct");
			startActivityForResult(intent, 8888);
		} else if (v == feedbackLayout || v == mfeedbackLayout) {
			if (SisterUtil.isNetworkAvailable(this)) {
				Intent in = new Intent(this, FeedbackActivity.class);
				startActivity(in);
			} else {
				toast = SisterUtil.getToastInstance(this,
						getString(R.string.nonet));
				toast.show();
			}
		} else if (v == aboutLayout || v == maboutLayout) {
			if (SisterUtil.isNetworkAvailable(this)) {
				Intent in = new Intent(this, DetailContentActivity.class);
				in.putExtra("operator", "aboutus");
				in.putExtra("url", "http://m.jokeapp.example/more_about_smile_1_1.html");
				startActivity(in);
			} else {
				toast = SisterUtil.getToastInstance(this,
						getString(R.string.nonet));
				toast.show();
			}
		} else if (v == updateLayout || v == mupdateLayout) {
			if (SisterUtil.isNetworkAvailable(this)) {
				// The cancelable progress dialog stays up until message 4 cancels it. Setting
				// checkUpdate makes showUpdateDialog report "already latest" too.
				pdialog = ProgressDialog.show(this, "", "检查更新中...", true, true);
				checkUpdate = true;
				check_update();
			} else {
				toast = SisterUtil.getToastInstance(this,
						getString(R.string.nonet));
				toast.show();
			}
		} else if (v == mclearLayout || v == clearLayout) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(R.string.system_toast);
			alert.setMessage("是否清除缓存？");
			alert.setPositiveButton(R.string.update_btn_sure,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes only direct children of the app cache directory; File.delete
							// returns false for non-empty subdirectories, so those remain. Message
							// 12 is sent only when the cache path is a directory.
							File cacheFile = instance.getCacheDir();
							if (cacheFile.isDirectory()) {
								File[] file = cacheFile.listFiles();
								for (int i = 0; i < file.length; i++) {
									file[i].delete();
								}

								handler.sendEmptyMessage(12);
								return;
							}
						}
					});
			alert.setNegativeButton(R.string.update_btn_cancel, null);
			alert.show();
		}
	}

	/**
	 * Records versionName for the result dialog and passes this activity as the UpdateCallBack, so
	 * the reply arrives through updateSuccess.
	 */
	private void check_update() {
		if (SisterUtil.isNetworkAvailable(this)) {
			PackageInfo pinfo = SisterUtil.getPackageInfo(this);
			int versionCode = pinfo.versionCode;
			versionName = pinfo.versionName;
			ElvesUpdate.isUpdate(versionCode, "xiaohua", this);
		}
	}

	/**
	 * For 9999, a non-empty data URI means Sina authorized. The loading dialog is shown, the token
	 * is read from the Weibo singleton and bindWeibo starts. On an exception, a second message 5
	 * hides the dialog again.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == 9999) {
			Uri uri = data.getData();
			if (uri != null && !TextUtils.isEmpty(uri.toString())) {
				try {
					handler.sendEmptyMessage(5);
					token = Weibo.getInstance().getAccessToken();
					bindWeibo();
				} catch (Exception e) {
					Log.e(TAG, "新浪微博授权失败");
					toast = SisterUtil.getToastInstance(instance, "新浪微博授权失败");
					toast.show();
					handler.sendEmptyMessage(5);
				}
			}
		} else if (resultCode == 8888) {
			// For 8888, the callback URI carries oauth_verifier and oauth_token. getToken
			// exchanges them before the loading dialog is shown.
			Uri uri = data.getData();
			if (uri != null) {
				String oauth_verifier = uri
						.getQueryParameter("oauth_verifier");
				String oauth_token = uri.getQueryParameter("oauth_token");
				String name = getToken(oauth_verifier, oauth_token);
				handler.sendEmptyMessage(5);
				bindTenctWeibo(name);
			}
		}
	}

	/**
	 * Completes the Tencent OAuth exchange on the objects AccountActivity prepared. Status 2 is
	 * treated as failure and returns null. Otherwise the user info JSON is fetched and parsed into
	 * an account name. Exceptions are logged and also give null, while oauth keeps whatever the
	 * exchange produced for bindTenctWeibo.
	 */
	public String getToken(String oauth_verifier, String oauth_token) {
		String accountName = null;
		oauth = AccountActivity.oauth;
		auth = AccountActivity.auth;
		oauth.setOauth_verifier(oauth_verifier);
		oauth.setOauth_token(oauth_token);
		try {
			oauth = auth.accessToken(oauth);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (oauth.getStatus() == 2) {
			System.out.println("Get Access Token failed!");
		} else {
			User_API uapi = new User_API();
			try {
				String userJson = uapi.info(oauth, "json");
				accountName = JsonUtils.parseQuser(userJson);
			} catch (Exception e) {
				Log.e(TAG, "parse user failed!  " + e.getMessage());
			}
		}
		return accountName;
	}

	/**
	 * Posts the Sina binding on a background-priority thread. When logged in, the local id is
	 * added so the server links the account to the same user. The reply, which may be empty, goes
	 * to message 2, which handles the timeout case.
	 */
	private void bindWeibo() {
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "user"));
				list.add(new BasicNameValuePair("a", "binding"));
				list.add(new BasicNameValuePair("account", token.getUid()));
				list.add(new BasicNameValuePair("type", "sina"));
				// Sent as "<token>##", matching the "token##secret" shape used for Tencent but
				// with an empty second part.
				list.add(new BasicNameValuePair("token", token.getToken() + "##"));
				uid = "";
				if (checkLogin()) {
					uid = preference.getString("id", "");
				}
				if (!TextUtils.isEmpty(uid)) {
					list.add(new BasicNameValuePair("id", uid));
				}
				String result = netWorkUtil.requestData(instance,
						"http://api.jokeapp.example/user/api_open.php", list);
				Message msg = handler.obtainMessage(2, result);
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Same request as bindWeibo with type "qq", the account name from getToken (null if that
	 * failed) and "oauth_token##oauth_token_secret"; the reply goes to message 1.
	 */
	private void bindTenctWeibo(final String name) {
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "user"));
				list.add(new BasicNameValuePair("a", "binding"));
				list.add(new BasicNameValuePair("account", name));
				list.add(new BasicNameValuePair("type", "qq"));
				list.add(new BasicNameValuePair("token", oauth.getOauth_token()
						+ "##" + oauth.getOauth_token_secret()));
				uid = "";
				if (checkLogin()) {
					uid = preference.getString("id", "");
				}
				if (!TextUtils.isEmpty(uid)) {
					list.add(new BasicNameValuePair("id", uid));
				}
				String result = netWorkUtil.requestData(instance,
						"http://api.jokeapp.example/user/api_open.php", list);
				Message msg = handler.obtainMessage(1, result);
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Pauses analytics in step with onResume and cancels any toast so it does not linger over the
	 * next screen.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (toast != null) {
			toast.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		initData();
	}

	/**
	 * Any exception, such as there being no focused view, is swallowed. Returning false lets the
	 * ScrollView still process the touch.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		try {
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(
							getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Update-check callback; whatever thread calls it, the reply is forwarded as message 4 so
	 * dialogs are built on the main thread.
	 */
	@Override
	public void updateSuccess(String result) {
		Message msg = handler.obtainMessage(4, result);
		handler.sendMessage(msg);
	}

	/**
	 * Inflates one row per recommendation into recomendLayout. For three items the backgrounds are
	 * up_bg, center_bg, down_bg; a single item gets only up_bg.
	 */
	private void initListLayout() {
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		for (int i = 0; i < recomendlist.size(); i++) {
			View convertView = getLayoutInflater().inflate(
					R.layout.recommend_list_more_item, null);
			if (i == 0) {
				convertView.setBackgroundResource(R.drawable.up_bg);
			} else if (i < recomendlist.size() - 1) {
				convertView.setBackgroundResource(R.drawable.center_bg);
			} else if (i == recomendlist.size() - 1) {
				convertView.setBackgroundResource(R.drawable.down_bg);
			}

			ImageView icon = (ImageView) convertView
					.findViewById(R.id.re_item_icon);
			TextView name = (TextView) convertView.findViewById(R.id.re_item_name);
			TextView version = (TextView) convertView.findViewById(R.id.re_item_version);
			TextView descript = (TextView) convertView.findViewById(R.id.re_item_descript);

			final HashMap<String, String> obj = recomendlist.get(i);
			String imgUrl = obj.get("logo");

			// Tagging the icon with its URL lets the async callback find the matching ImageView
			// with findViewWithTag. A row that has since been removed yields null and is skipped.
			icon.setTag(imgUrl);
			Drawable drawable = imgLoader.loadDrawable(instance, imgUrl,
					new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView iv = (ImageView) recomendLayout
									.findViewWithTag(imageUrl);
							if (iv != null && imageDrawable != null) {
								iv.setBackgroundDrawable(imageDrawable);
							}
						}
					});
			// A non-null return is used at once; otherwise default_icon shows until the callback
			// sets the real image.
			if (drawable != null) {
				icon.setBackgroundDrawable(drawable);
			} else {
				icon.setBackgroundResource(R.drawable.default_icon);
			}
			name.setText(obj.get("name"));
			version.setText(obj.get("version"));
			descript.setText(obj.get("description"));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts DownloadServer with target "/elves/apk" on external storage. A
					// missing "url" throws on toString and is caught, showing the retry toast.
					if (UpdateUtils.sdIsExit()) {
						String apkPath = new StringBuilder(Environment
								.getExternalStorageDirectory().getPath())
								.append("/elves/apk").toString();
						try {
							String url = obj.get("url").toString();
							Intent intent = new Intent(instance,
									DownloadServer.class);
							intent.putExtra("apkPath", apkPath);
							intent.putExtra("apkName", obj.get("name"));
							intent.putExtra("url", url);
							instance.startService(intent);
						} catch (Exception e) {
							toast = SisterUtil.getToastInstance(instance,
									"请求失败，请稍候下载...");
							toast.show();
						}
					} else {
						handler.sendEmptyMessage(8);
					}
				}
			});
			// Fixed row height of 110 pixels; inserting at index i keeps rows in list order.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 110);
			recomendLayout.addView(convertView, i, params);
		}
	}

	/**
	 * Same download as a row click, but passes no apkName, and the recommendation is picked by
	 * adapter position from recomendlist.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int position,
			long id) {
		if (UpdateUtils.sdIsExit()) {
			String apkPath = new StringBuilder(Environment
					.getExternalStorageDirectory().getPath())
					.append("/elves/apk").toString();
			try {
				final HashMap<String, String> obj = recomendlist.get(position);
				Intent intent = new Intent(instance, DownloadServer.class);
				intent.putExtra("apkPath", apkPath);
				intent.putExtra("url", obj.get("url").toString());
				instance.startService(intent);
			} catch (Exception e) {
				toast = SisterUtil.getToastInstance(instance, "请求失败，请稍候下载...");
				toast.show();
			}
		} else {
			handler.sendEmptyMessage(8);
		}
	}
}
