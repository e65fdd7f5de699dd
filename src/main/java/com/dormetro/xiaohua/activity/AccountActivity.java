/*
 * Runs a weibo authorisation inside a WebView and hands the result back to the calling activity.
 * onCreate reads the provider from the "weibo" extra. For "tenct" it first fetches a request token
 * through OAuthClient, keeps it in the static fields, and opens the authorize page with that
 * token. Any other value, null included, opens the Sina page with the URL-encoded CALLBACK as the
 * redirect. AccountClient catches the redirect to CALLBACK and passes it to handleCallback, which
 * picks the result code, attaches the callback Uri and finishes.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dormetro.xiaohua.R;
import com.tencent.weibo.beans.OAuth;
import com.tencent.weibo.utils.OAuthClient;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

/**
 * 微博授权：在 accountWeb 中打开授权页，授权页跳回 CALLBACK 时结束。
 * extra weibo = sina 或 tenct；extra type = more 时返回 9999（新浪）/ 8888（腾讯），否则 6666 / 5555，
 * data 的 Uri 为回调地址（腾讯：oauth_token、oauth_verifier）。新浪的 token 设在 Weibo.getInstance() 上。
 */
public class AccountActivity extends Activity implements Constants {
	String TAG = "AccountActivity";
	/**
	 * Both authorize pages redirect here. A page load that starts with this prefix ends the flow
	 * instead of being loaded.
	 */
	public static final String CALLBACK = "xiaohua://AccountActivity";
	static final String SINA_AUTHORIZE = "https://api.weibo.com/oauth2/authorize?display=mobile&response_type=token&redirect_uri=";
	static final String TENCT_AUTHORIZE = "http://open.t.qq.com/cgi-bin/authorize?oauth_token=";
	/**
	 * These are public and static, so they outlive this activity. They are set only on the Tencent
	 * path.
	 */
	public static OAuth oauth;
	public static OAuthClient auth;
	WebView accountWeb;
	String weibo, type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.account);
		weibo = getIntent().getStringExtra("weibo");
		type = getIntent().getStringExtra("type");

		accountWeb = (WebView) findViewById(R.id.accountWeb);
		accountWeb.getSettings().setJavaScriptEnabled(true);
		accountWeb.setWebViewClient(new AccountClient());

		if ("tenct".equals(weibo)) {
			oauth = new OAuth(CALLBACK);
			auth = new OAuthClient();
			try {
				// requestToken replaces oauth with the object it returns. If it throws, oauth
				// stays the one built from CALLBACK and the error is only logged.
				oauth = auth.requestToken(oauth);
			} catch (Exception e) {
				Log.e(TAG, "request token failed " + e.getMessage());
			}
			accountWeb.loadUrl(TENCT_AUTHORIZE + oauth.getOauth_token());
		} else {
			accountWeb.loadUrl(SINA_AUTHORIZE + Uri.encode(CALLBACK));
		}
	}

	class AccountClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true tells the WebView the URL was handled, so the callback address is
			// never loaded. Returning false lets every other page load as usual.
			if (url.startsWith(CALLBACK)) {
				view.stopLoading();
				handleCallback(url);
				return true;
			}
			return false;
		}
	}

	private void handleCallback(String url) {
		Uri uri = Uri.parse(url);
		boolean more = "more".equals(type);
		int code;
		if ("tenct".equals(weibo)) {
			// For example, weibo "tenct" with type "more" gives 8888, and Sina without "more"
			// gives 6666.
			code = more ? 8888 : 5555;
		} else {
			// 新浪把 access_token、expires_in（秒）、uid 放在 # 之后
			String params = uri.getEncodedFragment() != null ? uri.getEncodedFragment() : uri.getEncodedQuery();
			// Re-parsing the fragment as a query lets getQueryParameter split it. For example
			// "#access_token=a&expires_in=3600&uid=1" becomes CALLBACK +
			// "?access_token=a&expires_in=3600&uid=1".
			Uri values = Uri.parse(CALLBACK + "?" + params);
			Token token = new Token(values.getQueryParameter("access_token"),
					values.getQueryParameter("uid"), values.getQueryParameter("expires_in"));
			Weibo.getInstance().setAccessToken(token);
			code = more ? 9999 : 6666;
		}
		Intent data = new Intent();
		// The raw callback Uri goes back to the caller, which checks that it is non-empty before
		// binding.
		data.setData(uri);
		setResult(code, data);
		finish();
	}
}
