/*
 * Receives the raw update reply, or "" when the check failed.
 */
package com.lorremex.update;

public interface UpdateCallBack {
	public void updateSuccess(String result);
}
