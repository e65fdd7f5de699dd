/*
 * Asks a fixed update endpoint whether a newer build exists, on a new thread, with the soft name
 * and version code in the query. The UTF-8 body of a 200 reply goes to the callback, and any other
 * status or an exception passes "" instead. The callback is invoked on that worker thread, so it
 * must not touch views directly.
 */
package com.lorremex.update;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ElvesUpdate {
	static String UPDATE_URL = "http://update.lorremex.example/update.php";

	/**
	 * 在线程中询问更新服务器，把返回内容交给callBack，失败时为""
	 */
	public static void isUpdate(final int versionCode, final String soft, final UpdateCallBack callBack) {
		new Thread() {
			public void run() {
				String result = "";
				HttpURLConnection con = null;
				try {
					// soft is appended as-is with no encoding, so it must already be valid in a
					// query string.
					URL url = new URL(UPDATE_URL + "?soft=" + soft + "&version=" + versionCode);
					con = (HttpURLConnection) url.openConnection();
					// Connecting and reading each get 30 seconds before an exception turns the
					// result into "".
					con.setConnectTimeout(30000);
					con.setReadTimeout(30000);
					if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream is = con.getInputStream();
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int length = -1;
						// The body is read in 1 KB chunks until read returns -1, and then decoded
						// as one UTF-8 string.
						while ((length = is.read(buffer)) != -1) {
							bos.write(buffer, 0, length);
						}
						is.close();
						result = new String(bos.toByteArray(), "utf-8");
					}
				} catch (Exception e) {
					Log.e("ElvesUpdate", "check update failed: " + e.getMessage());
					result = "";
				} finally {
					if (con != null)
						con.disconnect();
				}
				// This runs after finally has disconnected, with the body or "".
				callBack.updateSuccess(result);
			}
		}.start();
	}
}
