/*
 * Wraps the app server's user endpoint for binding weibo accounts and sharing to them, plus the
 * local storage of binding data. Bind and share calls build a parameter list and hand it to
 * request, which posts the reply back through the caller's handler with the caller's what code.
 * The Tencent path is stateful: getToken loads the OAuth objects from AccountActivity and
 * completes the exchange, and bindTenctWeibo then reads the resulting token and secret from the
 * same instance.
 */
package com.dormetro.xiaohua.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.dormetro.xiaohua.activity.AccountActivity;
import com.dormetro.xiaohua.activity.Constants;
import com.dormetro.xiaohua.db.CollectDB;
import com.tencent.weibo.api.User_API;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;
import com.weibo.net.Token;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 微博绑定与分享：每个请求在线程里发出，结果以 handler.obtainMessage(what, 结果) 交回。
 */
public class WeiboTools implements Constants {
	String TAG = "WeiboTools";
	Activity instance;
	CollectDB database;
	NetWorkUtil netWorkUtil;
	/**
	 * auth and oauth are filled by getToken and read by bindTenctWeibo, so both calls must go to
	 * the same instance.
	 */
	OAuthClient auth;
	OAuth oauth;

	public WeiboTools(Activity activity) {
		instance = activity;
		database = new CollectDB(activity);
		netWorkUtil = new NetWorkUtil();
	}

	/**
	 * 保存绑定信息
	 */
	public void updateWeibo(HashMap<String, String> wmap, String id, String type) {
		StringBuffer sbf = new StringBuffer();
		if ("tenct".equals(type)) {
			// Produces "qq_uid=U;qq_token=T" for tenct and "weibo_uid=U;weibo_token=T;" for sina;
			// any other type stores an empty string.
			sbf.append("qq_uid=").append(wmap.get("qq_uid") + ";");
			sbf.append("qq_token=").append(wmap.get("qq_token"));
		} else if ("sina".equals(type)) {
			sbf.append("weibo_uid=").append(wmap.get("weibo_uid") + ";");
			sbf.append("weibo_token=").append(wmap.get("weibo_token") + ";");
		}
		database.addWeibo(id, sbf.toString(), type);
	}

	/**
	 * 腾讯微博：用回调的 verifier 和 token 换取 access token，返回帐号名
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
		// Status 2 marks a failed exchange, and the method then returns null. An exception from
		// accessToken is only printed, which leaves oauth as it was before the call.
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
	 * 绑定新浪微博
	 */
	public void bindWeibo(Token token, String uid, int what, Handler handler) {
		// The Sina token is sent as "token##" with nothing after the separator, while the Tencent
		// one is "token##secret".
		bind(token.getUid(), "sina", token.getToken() + "##", uid, what, handler);
	}

	/**
	 * 绑定腾讯微博（先调用 getToken）
	 */
	public void bindTenctWeibo(String name, String uid, int what, Handler handler) {
		bind(name, "qq", oauth.getOauth_token() + "##" + oauth.getOauth_token_secret(), uid, what, handler);
	}

	private void bind(String account, String type, String token, String uid, int what, Handler handler) {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("c", "user"));
		list.add(new BasicNameValuePair("a", "binding"));
		list.add(new BasicNameValuePair("account", account));
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("token", token));
		// An empty uid drops the id parameter, so the server receives the bind without an existing
		// user id.
		if (!TextUtils.isEmpty(uid)) {
			list.add(new BasicNameValuePair("id", uid));
		}
		request(list, what, handler);
	}

	/**
	 * 分享到已绑定的微博（weibo_uid / qq_uid 不为空也不为 "null"）
	 */
	public void shareContent(String type, String imgUrl, String wid,
			String content, String uid, HashMap<String, String> map,
			Handler handler, int what) {
		// The two checks are independent, so with both accounts bound two share requests go out
		// and the handler gets two messages with the same what.
		if (!TextUtils.isEmpty(map.get("weibo_uid"))
				&& !"null".equals(map.get("weibo_uid"))) {
			shareSinaWeibo(type, imgUrl, wid, content, uid,
					map.get("weibo_token"), handler, what);
		}
		if (!TextUtils.isEmpty(map.get("qq_uid"))
				&& !"null".equals(map.get("qq_uid"))) {
			shareTenctWeibo(type, imgUrl, wid, content, uid,
					map.get("qq_token"), handler, what);
		}
	}

	public void shareSinaWeibo(String type, String imgUrl, String dataid,
			String content, String uid, String token, Handler handler, int what) {
		share("sina", type, imgUrl, dataid, content, uid, token, handler, what);
	}

	public void shareTenctWeibo(String type, String imgUrl, String dataid,
			String content, String uid, String token, Handler handler, int what) {
		share("qq", type, imgUrl, dataid, content, uid, token, handler, what);
	}

	private void share(String weibo, String type, String imgUrl, String dataid, String content,
			String uid, String token, Handler handler, int what) {
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("c", "user"));
		list.add(new BasicNameValuePair("a", "share"));
		list.add(new BasicNameValuePair("id", uid));
		list.add(new BasicNameValuePair("type", weibo));
		list.add(new BasicNameValuePair("token", token));
		list.add(new BasicNameValuePair("data_id", dataid));
		list.add(new BasicNameValuePair("data_type", type));
		list.add(new BasicNameValuePair("content", content));
		list.add(new BasicNameValuePair("image", imgUrl));
		request(list, what, handler);
	}

	/**
	 * 在线程中请求用户接口，结果以 handler.obtainMessage(what, 结果) 交回
	 */
	private void request(final ArrayList<NameValuePair> list, final int what, final Handler handler) {
		// The request runs off the calling thread at background priority. Because the message goes
		// through the caller's handler, the reply is handled on that handler's thread.
		new Thread() {
			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				String result = netWorkUtil.requestData(instance,
						"http://api.jokeapp.example/user/api_open.php", list);
				// The raw reply string becomes msg.obj with no parsing here; callers such as
				// LoginActivity decode it.
				Message msg = handler.obtainMessage(what, result);
				handler.sendMessage(msg);
			}
		}.start();
	}
}
