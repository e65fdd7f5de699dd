/*
 * Static helpers used across the app: connectivity and URL-scheme checks, a form-encoded HTTP POST
 * that falls back to backup hosts, thumbnail-URL and post-time formatting for display,
 * custom-layout toasts, file deletion on external storage, and package lookup. No instances are
 * made; all state is static and shared by every caller. requestCount calls isNetworkAvailable
 * before sending and may recurse into itself while advancing count_often. getToastInstance reuses
 * one lazily created toast.
 */
package com.dormetro.xiaohua.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.activity.Constants;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SisterUtil implements Constants {
	
	/**
	 * Lazily created by getToastInstance and reused afterwards; getNewToastInstance never touches
	 * it.
	 */
	static Toast toast;
	
	//已换备用域名重试的次数
	public static int count_often = 0;
	
    /**
     * Allowed schemes for isContains, filled once when the class loads; the comparison is
     * case-sensitive, so "HTTP" is not accepted.
     */
    private static final HashSet<String> sNetworkScheme = new HashSet<String>();
    static {
        sNetworkScheme.add("http");
        sNetworkScheme.add("https");
    }
    /**
     * 判断session是否过期
     * 
     * @param exep
     *            过期时间
     * @return 是否仍有效
     */
    public static boolean isSessionValid(long exep){
    	// exep is in epoch milliseconds; a time equal to the current instant already counts as
    	// expired.
    	return System.currentTimeMillis() < exep;
    }

    /**
     * 显示SD卡对话框
     * 
     * @param context
     */
    public static void showSdDialogs(Context context) {
		AlertDialog.Builder alert = new AlertDialog.Builder(context);// 提示框
		alert.setTitle("提示");
		alert.setMessage("您的SD卡未挂载好");
		// Both buttons get a null listener, so either one just closes the dialog.
		alert.setPositiveButton("确定", null);
		alert.setNegativeButton("取消", null);
		alert.show();// 显示提示框
	}
    
    /**
     * 当前网络是否可用
     * 
     * @param context
     * @return 可用性
     */
    public static boolean isNetworkAvailable(Context context) {
    	// Stays false when the platform reports no networks, so an empty array means offline.
    	boolean result = false;
    	ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
		for (int i = 0; i < networkInfo.length; i++) {
			NetworkInfo in = networkInfo[i];
			// Wi-Fi needs the exact type name "WIFI", while any type name containing "mobile", in
			// any case (the platform reports "MOBILE"), counts as cellular.
			if ((in.getTypeName().equals("WIFI") && in.isConnected())
					|| (in.getTypeName().toLowerCase().contains("mobile") && in.isConnected())) {
				result = true;
				break;
			}
		}
		return result;
	}
    
    /**
     * 删除指定路径的文件
     * 
     * @param filePath
     */
    public static void deleteFile(String filePath) {
		String state = Environment.getExternalStorageState();
		// With storage unmounted, nothing is attempted, even for paths outside external storage.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File file = new File(filePath);
			if (file.exists()) {
				// The boolean from delete() is ignored, so callers cannot tell whether the file
				// went away.
				file.delete();
			}
		}
	}
    
    /**
     * 判断url是不是http或https请求
     * 
     * @param url
     *            地址
     * @return 是不是
     */
    public static boolean isContains(String url) {
        final Uri uri = Uri.parse(url);
        final String scheme = uri.getScheme();
        // A URL with no scheme, such as a bare path, has an empty scheme and is rejected.
        return !TextUtils.isEmpty(scheme) && sNetworkScheme.contains(scheme);
    }
    
    /**
     * 根据图片返回的数据约定，处理图片地址，改变其最后一个下划线值，6代表大图，2代表小图，5代表动态大图，2代表动态小图。a表示动态图。
     * 
     * @param imgUrl
     *            图片地址
     * @return 处理后的字符串
     */
    public static String formatStr(String imgUrl) {
    	// Example: "p_6.jpg" becomes "p_2.jpg" and "q_a_5.jpg" becomes "q_2.gif"; replace() swaps
    	// every occurrence, not only the suffix. Any other URL comes back unchanged.
    	if (imgUrl.endsWith("_6.jpg")) {
    		imgUrl = imgUrl.replace("_6.jpg", "_2.jpg");
		} else if (imgUrl.endsWith("_a_5.jpg")) {
			imgUrl = imgUrl.replace("_a_5.jpg", "_2.gif");
		}
		return imgUrl;
		
	}
    
    /**
     * 请求后台，失败时换备用域名重试
     * 
     * @param url
     * @param parameter
     * @return
     */
    public static String requestCount(Context context, String url, ArrayList<NameValuePair> parameter) {
        String strResult = "";
        // Each call, including each fallback, builds its own client and shuts it down before any
        // retry.
        HttpClient client = new DefaultHttpClient();
        HttpPost post = new HttpPost(url);
        
        try {
            client.getParams().setIntParameter(HttpConnectionParams.SO_TIMEOUT, 20 * 1000); // 设置读数据超时时间  
            client.getParams().setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 20 * 1000); // 设置连接超时时间  
            
            // Parameters go as a UTF-8 form body; an encoding failure lands in the first catch and
            // leaves the result empty.
            UrlEncodedFormEntity encodedFormEntity = new UrlEncodedFormEntity(parameter, HTTP.UTF_8);
            post.setEntity(encodedFormEntity);
			// With no connection the request is never sent; the empty result still triggers the
			// fallback hosts below.
			if (SisterUtil.isNetworkAvailable(context)) {
				HttpResponse httpResponse = client.execute(post);
				if (httpResponse != null) {
					StatusLine status = httpResponse.getStatusLine();
					// Any status other than 200 leaves strResult empty, the same as a failure.
					if (status.getStatusCode() == HttpStatus.SC_OK) {
						strResult = EntityUtils.toString(httpResponse.getEntity());
					}
				}
			}
        } catch (UnsupportedEncodingException e) {
            Log.e("connet", "unsupportedException: " + e.getMessage());
        } catch (OutOfMemoryError e) {
            Log.e("connet", "OutOfMemoryError: " + e.getMessage());
        } catch (Exception e) {
            Log.e("connet", "exception: " + e.getMessage());
        }
        client.getConnectionManager().shutdown();
        
        if (TextUtils.isEmpty(strResult)) {
        	// count_often is a shared static; the caller sets it back to 0 after each request, so
        	// one request gets at most two fallback attempts.
        	switch (count_often) {
			// Trace: the first empty result moves the counter from 0 to 1 and retries on the first
			// backup host. If that is empty too, the nested call moves it to 2 and tries the
			// second backup. A third empty result hits default and returns "".
			case 0:
				count_often++;
				String url_cn = url.replace("api.host-main.example", "backup-one.example");
				strResult = requestCount(context, url_cn, parameter);
				break;
			case 1:
				count_often++;
				String url_com_cn = url.replace("api.host-main.example", "backup-two.example")
						.replace("backup-one.example", "backup-two.example");
				strResult = requestCount(context, url_com_cn, parameter);
				break;
			default:
				break;
			}
        }
        return strResult;
    }
    
    /**
     * 格式化发表时间
     * 
     * @param context
     * @param time
     * @return 格式化后的时间字符串
     */
    public static String formateDate(Context context, String time) {
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		// Calendar.MONTH starts at 0, hence the +1 and the zero padding, so the value matches the
		// two-digit "MM" at positions 5–7 of time.
		int m = c.get(Calendar.MONTH);
		int d = c.get(Calendar.DAY_OF_MONTH);

		String cyear = String.valueOf(y);
		String cmonth = String.valueOf(m + 1);
		if (m + 1 < 10) {
			cmonth = "0" + (m + 1);
		}

		// time must start with a 10-character "yyyy-MM-dd" part; a shorter string throws
		// StringIndexOutOfBoundsException. last keeps everything after that part, including its
		// leading separator.
		String datePart = time.substring(0, 10);
		String year = datePart.substring(0, 4);
		String month = datePart.substring(5, 7);
		int day = Integer.parseInt(datePart.substring(8));
		String last = time.substring(10);

		if (year.equals(cyear) && month.equals(cmonth) && day == d) {
			return context.getString(R.string.today) + last;
		} else if (year.equals(cyear) && month.equals(cmonth) && d - day == 1) {
			return context.getString(R.string.yestoday) + last;
		} else if (year.equals(cyear) && month.equals(cmonth) && d - day == 2) {
			return context.getString(R.string.qiantian) + last;
		} else {
			// The fallback shows only the day number, with no month or year.
			String dayText = time.substring(8,10);
			return dayText + "日 " + last;
		}

	}
    
    /**
     * 获取一个toast的实例，如果为空，在创建一个并赋予一些属性。
     * 
     * @param context
     *            上下文
     * @param message
     *            提示内容
     * @return toast实例对象
     */
    public static Toast getToastInstance(Activity context, String message) {
    	// One static toast is reused, and each call replaces its view, so a new message replaces
    	// the one being shown. It holds the application, not the first activity that asked.
    	if (toast == null) {
			toast = new Toast(context.getApplicationContext());
		}
    	// Duration, position and view are reset on every call, even when the cached toast is
    	// reused.
    	toast.setDuration(Toast.LENGTH_SHORT);
    	toast.setGravity(Gravity.CENTER, 0, 100);
		LayoutInflater inflater = context.getLayoutInflater();
		RelativeLayout toasts = (RelativeLayout) inflater.inflate(R.layout.toast, null);
		TextView tv = (TextView) toasts.findViewById(R.id.toast);
		tv.setText(message);
		toast.setView(toasts);
    	return toast;
	}
    /**
     * A new toast is built on each call. message is a string resource id, and imgResourceId is the
     * image shown beside it.
     */
    public static Toast getNewToastInstance(Activity context,  int message, int imgResourceId) {
		Toast toast = new Toast(context);
		toast.setDuration(500);
		toast.setGravity(Gravity.CENTER, 0, 0);
		LayoutInflater inflater = context.getLayoutInflater();
		RelativeLayout toasts = (RelativeLayout) inflater.inflate(R.layout.toast_new, null);
		ImageView iv = (ImageView) toasts.findViewById(R.id.toast_img);
		TextView tv = (TextView) toasts.findViewById(R.id.toast);
		tv.setText(message);
		iv.setImageResource(imgResourceId);
		toast.setView(toasts);
		return toast;
	}
    
    /**
     * 获取当前应用的包信息
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageInfo pi = null;
 
        try {
            PackageManager pm = context.getPackageManager();
            // GET_CONFIGURATIONS also fills in the package's configuration preferences.
            pi = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_CONFIGURATIONS);
 
            return pi;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("PackageInfo", e.getMessage());
        }
 
        // Reached only when the lookup throws NameNotFoundException, so callers must handle null.
        return pi;
    }
}
