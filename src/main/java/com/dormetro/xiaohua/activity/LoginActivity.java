/*
 * Binds a Sina or Tencent weibo account and then shares content. A provider button starts
 * AccountActivity for a result, and onActivityResult either returns that result unchanged (type
 * "comment") or sends a bind request. The handler saves the returned user id and tokens, then
 * sends the share. WeiboTools replies arrive on handler with what 1 (Sina bind), 2 (Tencent bind)
 * or 3 (share). The loading dialog stays up from the bind until a failure or the share reply.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.SisterUtil;
import com.dormetro.xiaohua.util.WeiboTools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

import java.util.HashMap;

/**
 * 用新浪或腾讯微博登录。extra type = comment：把 AccountActivity 的结果（6666 / 5555 与 data）交回调用者；
 * type = forward：自己绑定帐号，再把 extras 里的内容（dataid, url, txt, data_type）分享出去，以 2222 结束。
 */
public class LoginActivity extends Activity implements View.OnClickListener,
		Constants {
	String TAG = "LoginActivity";
	Button left_btn, sina_btn, tenct_btn;
	ImageView center_img;
	SharedPreferences preference;
	Dialog loadDialog;
	Toast toast;
	CollectDB database;
	WeiboTools weiboTools;
	/**
	 * Set to this in onCreate so the anonymous Handler can pass the activity to the toast helper
	 * and getString.
	 */
	LoginActivity instance;
	String type, uid;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1 || what == 2) {
				String result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					loadDialog.dismiss();
					toast = SisterUtil.getToastInstance(instance, "绑定超时，请重新绑定");
					toast.show();
					return;
				}
				int rs = 0;
				try {
					// A numeric reply is an error code: "-1" gives rs = -1 and the failure toast.
					// A non-numeric reply (the user data) fails to parse, so rs stays 0 and the
					// flow goes on to parse the user.
					rs = Integer.parseInt(result);
				} catch (NumberFormatException e) {
				}
				if (rs < 0) {
					loadDialog.dismiss();
					toast = SisterUtil.getToastInstance(instance, "绑定失败，请重新绑定");
					toast.show();
					return;
				}
				HashMap<String, String> map = JsonUtils.parseUser(result);
				if (map == null || map.isEmpty()) {
					loadDialog.dismiss();
					return;
				}
				// The id is stored with locallogin = "true" so that later binds in
				// onActivityResult send it as the existing user id.
				preference.edit().putString("id", map.get("id"))
						.putString("locallogin", "true").commit();
				uid = preference.getString("id", "");
				HashMap<String, String> wmap = JsonUtils.parseWeibo(result);
				if (what == 1) {
					weiboTools.updateWeibo(wmap, uid, "sina");
					// For Sina the token's expiry is also stored, but only when the SDK singleton
					// still holds a token.
					if (Weibo.getInstance().getAccessToken() != null) {
						long expiresIn = Weibo.getInstance().getAccessToken()
								.getExpiresIn();
						database.updateSinaTokenValidity(uid, expiresIn);
					}
				} else {
					weiboTools.updateWeibo(wmap, uid, "tenct");
				}
				share(what, wmap);
			} else if (what == 3) {
				loadDialog.dismiss();
				String str = (String) msg.obj;
				// In a share reply only the text "0" means success; any other number or a
				// non-numeric reply keeps -1 and shows the failure toast. Either way the screen
				// ends with result 2222.
				int result = -1;
				try {
					result = Integer.parseInt(str);
				} catch (NumberFormatException e) {
				}
				if (result == 0) {
					toast = SisterUtil.getToastInstance(instance,
							instance.getString(R.string.forwardsuccess));
				} else {
					toast = SisterUtil.getToastInstance(instance,
							instance.getString(R.string.forwarfail));
				}
				toast.show();
				setResult(2222);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		instance = this;
		preference = getSharedPreferences("weiboprefer", MODE_PRIVATE);
		type = getIntent().getStringExtra("type");

		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_img = (ImageView) findViewById(R.id.title_center_img);
		sina_btn = (Button) findViewById(R.id.btn_sina);
		tenct_btn = (Button) findViewById(R.id.btn_tenct);

		center_img.setBackgroundResource(R.drawable.title_login);

		left_btn.setOnClickListener(this);
		sina_btn.setOnClickListener(this);
		tenct_btn.setOnClickListener(this);

		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);

		database = new CollectDB(this);
		weiboTools = new WeiboTools(this);
	}

	@Override
	public void onClick(View v) {
		if (v == left_btn) {
			finish();
		} else if (v == sina_btn) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("weibo", "sina");
			startActivityForResult(intent, 6666);
		} else if (v == tenct_btn) {
			Intent intent = new Intent(this, AccountActivity.class);
			intent.putExtra("weibo", "tenct");
			startActivityForResult(intent, 5555);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// AccountActivity's result codes mirror the request codes, 6666 for Sina and 5555 for
		// Tencent. Any other code, such as a cancel, leaves this screen open.
		if (resultCode != 6666 && resultCode != 5555) {
			return;
		}
		if ("comment".equals(type)) {
			setResult(resultCode, data);
			finish();
			return;
		}
		Uri uri = data.getData();
		if (uri == null) {
			return;
		}
		// uid is sent only when an earlier bind on this device set locallogin. Otherwise it stays
		// empty and the bind request omits the id parameter.
		uid = "";
		if ("true".equals(preference.getString("locallogin", ""))) {
			uid = preference.getString("id", "");
		}
		if (resultCode == 6666) {
			loadDialog.show();
			Token token = Weibo.getInstance().getAccessToken();
			weiboTools.bindWeibo(token, uid, 1, handler);
		} else {
			// getToken must run before bindTenctWeibo, because the bind reads the OAuth token and
			// secret that getToken leaves in WeiboTools.
			String name = weiboTools.getToken(uri.getQueryParameter("oauth_verifier"),
					uri.getQueryParameter("oauth_token"));
			loadDialog.show();
			weiboTools.bindTenctWeibo(name, uid, 2, handler);
		}
	}

	// 分享到刚绑定的微博，与列表的转发一样最多 140 字
	private void share(int what, HashMap<String, String> wmap) {
		String dataid = getIntent().getStringExtra("dataid");
		String dataType = getIntent().getStringExtra("data_type");
		String content = getIntent().getStringExtra("txt");
		// Text longer than 140 characters is cut to its first 140, so a 200-character joke is sent
		// as characters 0 to 139.
		if (content.length() > 140) {
			content = content.substring(0, 140);
		}
		String imgUrl = SisterUtil.formatStr(getIntent().getStringExtra("url"));
		if (what == 1) {
			weiboTools.shareSinaWeibo(dataType, imgUrl, dataid, content, uid,
					wmap.get("weibo_token"), handler, 3);
		} else {
			weiboTools.shareTenctWeibo(dataType, imgUrl, dataid, content, uid,
					wmap.get("qq_token"), handler, 3);
		}
	}
}
