/*
 * Loads images from three places in turn: a soft-reference memory map, a file in the cache
 * directory, and the network. load returns a drawable straight away only on a memory hit.
 * Otherwise it starts a thread that runs loadImage and posts the result through a Handler, so the
 * callback runs on the thread that called load. loadImage decodes local paths directly. For http
 * URLs it tries the cached file first, then downloads into that file and decodes it with decode.
 */
package com.dormetro.xiaohua.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 异步加载图片：内存中有则直接返回，否则返回null，在线程中读取缓存文件或下载后，
 * 回到界面线程调用ImageCallback（失败时图片为null）。
 * 下载的图片以地址的最后一段为名保存在getCacheDir()中；本地文件路径（离线的收藏）直接读取。
 */
public class AsyncImageLoader {

	/**
	 * Soft references let the VM reclaim bitmaps when memory runs low. If an entry has been
	 * cleared, load misses and fetches the image again.
	 */
	private HashMap<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();

	public Drawable loadDrawable(Context context, String imageUrl, ImageCallback imageCallback) {
		return load(context, imageUrl, imageCallback);
	}

	/**
	 * 作者头像
	 */
	public Drawable loadAuthorIcon(Context context, String imageUrl, ImageCallback imageCallback) {
		return load(context, imageUrl, imageCallback);
	}

	private Drawable load(final Context context, final String imageUrl, final ImageCallback imageCallback) {
		if (imageCache.containsKey(imageUrl)) {
			Drawable drawable = imageCache.get(imageUrl).get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The Handler binds to the calling thread's looper, so load must be called from a thread
		// that has one. The adapters call it on the UI thread, so callbacks arrive there.
		final Handler handler = new Handler() {
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
			}
		};
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImage(context, imageUrl);
				if (drawable != null) {
					// Failed loads are not cached, so the next call for the same URL tries again.
					imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				}
				handler.sendMessage(handler.obtainMessage(0, drawable));
			}
		}.start();
		// A null return means the load is pending. Callers show a placeholder and wait for
		// imageLoaded.
		return null;
	}

	private Drawable loadImage(Context context, String imageUrl) {
		try {
			// Any string that does not start with "http" is treated as a file path.
			if (!imageUrl.startsWith("http")) {
				return decode(context, new File(imageUrl));
			}
			// The cache file is named after the last path segment, so ".../pics/abc.jpg" becomes
			// cacheDir/abc.jpg. Two URLs that end in the same name share one file.
			File file = new File(context.getCacheDir(), imageUrl.substring(imageUrl.lastIndexOf("/") + 1));
			// An empty or undecodable cached file falls through to a fresh download, which
			// overwrites it.
			if (file.exists() && file.length() > 0) {
				Drawable drawable = decode(context, file);
				if (drawable != null) {
					return drawable;
				}
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return null;
			}
			InputStream is = conn.getInputStream();
			FileOutputStream fos = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			fos.close();
			is.close();
			conn.disconnect();
			Drawable drawable = decode(context, file);
			if (drawable == null) {
				// A download that will not decode is deleted, so the next attempt downloads again
				// rather than decoding the bad file.
				file.delete();
			}
			return drawable;
		} catch (Exception e) {
			Log.i("AsyncImageLoader", "load image failed " + e.getMessage());
		}
		return null;
	}

	private Drawable decode(Context context, File file) {
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bitmap == null) {
			return null;
		}
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
