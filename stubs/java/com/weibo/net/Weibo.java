/*
 * Stand-in for the Sina Weibo sign-in SDK's session holder (com.weibo.net.Weibo). Not the SDK: it
 * holds the token that AccountActivity sets from the authorise callback, nothing more.
 */
package com.weibo.net;

import android.text.TextUtils;

public class Weibo {
	private static Weibo mWeiboInstance;
	private Token mAccessToken;

	public static synchronized Weibo getInstance() {
		if (mWeiboInstance == null) {
			mWeiboInstance = new Weibo();
		}
		return mWeiboInstance;
	}

	public void setAccessToken(Token token) {
		mAccessToken = token;
	}

	public Token getAccessToken() {
		return mAccessToken;
	}

	/** A token is held and its expiry lies ahead. */
	public boolean isSessionValid() {
		return mAccessToken != null && !TextUtils.isEmpty(mAccessToken.getToken())
				&& System.currentTimeMillis() < mAccessToken.getExpiresIn();
	}
}
