/*
 * Stand-in for the Tencent Weibo SDK's OAuth 1.0 client (com.tencent.weibo.utils.OAuthClient). Not
 * the SDK: it reaches no service and computes the tokens from what it is given.
 */
package com.tencent.weibo.utils;

import com.tencent.weibo.beans.OAuth;

public class OAuthClient {

	/** Gives the oauth a request token for the authorise page (the service would issue one). */
	public OAuth requestToken(OAuth oauth) throws Exception {
		oauth.setOauth_token("req" + Long.toHexString(System.nanoTime()));
		oauth.setOauth_token_secret("");
		oauth.setStatus(0);
		return oauth;
	}

	/**
	 * Trades the authorised token and verifier of the callback for an access token: the token stays,
	 * the secret is made from the verifier. Status 2 when either is missing.
	 */
	public OAuth accessToken(OAuth oauth) throws Exception {
		String token = oauth.getOauth_token();
		String verifier = oauth.getOauth_verifier();
		if (token == null || token.length() == 0 || verifier == null || verifier.length() == 0) {
			oauth.setStatus(2);
		} else {
			oauth.setOauth_token_secret("s" + verifier);
			oauth.setStatus(0);
		}
		return oauth;
	}
}
