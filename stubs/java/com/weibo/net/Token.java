/*
 * Stand-in for the Sina Weibo sign-in SDK's access token (com.weibo.net.Token). Not the SDK: it only
 * keeps what the authorise callback hands over, with the expiry turned into an absolute time.
 */
package com.weibo.net;

public class Token {
	private String mToken;
	private String mUid;
	private long mExpiresIn;

	/**
	 * @param token     access_token of the callback
	 * @param uid       uid of the callback (the weibo account)
	 * @param expiresIn expires_in of the callback, in seconds from now
	 */
	public Token(String token, String uid, String expiresIn) {
		mToken = token;
		mUid = uid;
		if (expiresIn != null && !"0".equals(expiresIn)) {
			mExpiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		}
	}

	public String getToken() {
		return mToken;
	}

	public String getUid() {
		return mUid;
	}

	/** The time the token expires, in epoch milliseconds (0 when unknown). */
	public long getExpiresIn() {
		return mExpiresIn;
	}
}
