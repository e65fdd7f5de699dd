/*
 * Stand-in for the Tencent Weibo SDK's user API (com.tencent.weibo.api.User_API). Not the SDK: it
 * cannot ask the service for the account, so the name it answers is derived from the access token
 * of the oauth it is given (one name per authorised account).
 */
package com.tencent.weibo.api;

import com.tencent.weibo.beans.OAuth;

public class User_API {

	/** The account's info as the service replies it: {"data":{"name":...}} (format "json"). */
	public String info(OAuth oauth, String format) throws Exception {
		return "{\"data\":{\"name\":\"qq_" + oauth.getOauth_token() + "\"}}";
	}
}
