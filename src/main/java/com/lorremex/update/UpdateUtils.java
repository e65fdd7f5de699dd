/*
 * Helpers for the update flow. They parse the update server's JSON into a map of up to four string
 * fields, report whether external storage is mounted, and start DownloadServer with the save path,
 * the url and a file name cut from the url. Only downloadApk uses the context given to the
 * constructor.
 */
package com.lorremex.update;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateUtils {
	Context mContext;

	public UpdateUtils(Context mContext) {
		this.mContext = mContext;
	}

	/**
	 * 解析更新服务器的返回：result, tips, url, force；返回内容有误时为空
	 */
	public static HashMap<String, String> parseUpdate(String result) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Only these four keys are copied. Keys absent from the reply are left out of the map, so
		// callers must check for null.
		String[] keys = { "result", "tips", "url", "force" };
		try {
			// A reply that is not a JSON object throws here, and the empty map is returned.
			JSONObject json = new JSONObject(result);
			for (int i = 0; i < keys.length; i++) {
				if (json.has(keys[i])) {
					map.put(keys[i], json.getString(keys[i]));
				}
			}
		} catch (JSONException e) {
		}
		return map;
	}

	/**
	 * SD卡是否已挂载
	 */
	public static boolean sdIsExit() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 交给DownloadServer下载，文件名取url的最后一段
	 */
	public void downloadApk(String apkPath, String url) {
		Intent intent = new Intent(mContext, DownloadServer.class);
		intent.putExtra("apkPath", apkPath);
		intent.putExtra("url", url);
		// The name is everything after the last slash, so ".../files/app.apk" gives "app.apk". A
		// url with no slash gives lastIndexOf -1, so index 0 and the whole url.
		intent.putExtra("apkName", url.substring(url.lastIndexOf("/") + 1));
		mContext.startService(intent);
	}
}
