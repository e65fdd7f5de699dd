/*
 * Static helpers that fetch HTTP resources and return a saved-file flag, parsed JSON or raw
 * response text. requestImg downloads a URL with a GET and writes the body to a folder on external
 * storage, naming the file after the last path segment. getHttpResponse reads a body through
 * HttpURLConnection and parses it as a JSON array. getBeautifulData and tijiao use Apache
 * HttpClient: the first does a GET and returns a JSON object, the second posts a form and returns
 * the body text. Each call opens its own connection, so the methods share no state and can be
 * called in any order.
 */
package com.dormetro.xiaohua.util;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取网络数据帮助类
 *
 */
public class GetNetData {

	/**
	 * 请求网络图片方法
	 * @param urlStr 图片网络地址
	 * @return 请求是否成功
	 */
	public static boolean requestImg(String urlStr) {
		// Stays false unless the whole body has been written; a non-200 status or unmounted
		// external storage also leaves it false.
		boolean result  = false;
		HttpClient client = new DefaultHttpClient();
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			urlStr = URLDecoder.decode(urlStr, "utf-8");
			HttpGet get = new HttpGet(urlStr);
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				is = entity.getContent();
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					String ALBUM_PATH = Environment.getExternalStorageDirectory().toString() + "/xiaohua";
					String pic_name = urlStr.substring(urlStr.lastIndexOf("/")+1);
					
					File dirFile = new File(ALBUM_PATH);
					if (!dirFile.exists()) {
						// mkdir creates only the last directory level, directly under the external
						// storage root.
						dirFile.mkdir();
					}
					
					File myCaptureFile = new File(ALBUM_PATH + "/" + pic_name);
					
					// Any earlier file with the same name is removed, so each call downloads again
					// and overwrites it.
					if (myCaptureFile.exists()) myCaptureFile.delete();
					if (myCaptureFile.exists() && myCaptureFile.length() >= 1) {
						result = true;
						return result;
					}
					if (myCaptureFile.exists()) {
						myCaptureFile.delete();
					}
					fos = new FileOutputStream(myCaptureFile);
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					// Copies the body in 1024-byte chunks until read returns -1 at the end of the
					// stream.
					while ((bytesRead = is.read(buffer)) != -1) {
						fos.write(buffer, 0, bytesRead);
						
						fos.flush();
					}
					result = true;
				}
			}
		}  catch (Exception e){
			// Network, decoding and I/O failures are all logged and reported as false rather than
			// thrown.
			result = false;
			Log.i("save picture", "save picture failed "+e.getMessage());
		} finally {
			// The two streams are closed in separate try blocks, so a failure closing one still
			// closes the other; errors from close are ignored.
			try {
				if (is != null) is.close();
			} catch (IOException e) {
			}
			try {
				if (fos != null) fos.close();
			} catch (IOException e) {
			}
		}
		
		return result;
	}
	
	/**
	 * 请求网络数据并解析为JSON数组
	 * @param strUrl 请求地址
	 * @return 解析结果，连接失败时为null
	 * @throws Exception
	 */
	public static JSONArray getHttpResponse(String strUrl) throws Exception {
		URL myFileUrl = new URL(strUrl);
		InputStream is = null;

		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl
					.openConnection();
			// Only the connect step has a 10-second limit; no read timeout is set here.
			conn.setConnectTimeout(10000);
			conn.connect();
			is = conn.getInputStream();
		} catch (Exception e) {
			// A connection failure is swallowed and leaves is null, so the method returns null
			// instead of throwing.
			Log.i("tag", "网络连接错误");
		}

		ByteArrayOutputStream outStream = null;
		byte[] b;

		if (is != null) {
			outStream = new ByteArrayOutputStream();
			int ch;
			b = new byte[1024];
			try {
				while (true) {
					ch = is.read(b);
					if (ch == -1) {
						break;
					}
					outStream.write(b, 0, ch);
				}
			} finally {
				// Read errors still reach the caller, but the stream is closed first.
				is.close();
			}
		}
		// The bytes are decoded with the platform default charset, and text that is not a JSON
		// array throws JSONException to the caller.
		return outStream != null ? new JSONArray(new String(
				outStream.toByteArray())) : null;
	}
	
	/**
	 * 请求网络数据并解析为JSON对象
	 * @param strUrl 请求地址
	 * @return 解析结果，请求失败或内容为空时为null
	 * @throws Exception
	 */
	public static JSONObject getBeautifulData(String strUrl) throws Exception{
		JSONObject jsonObject = null;
		HttpGet httpRequest = new HttpGet(strUrl);
		
		HttpClient httpClient = new DefaultHttpClient();
		
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		// A non-200 status or an empty body yields null, while network and parse errors are
		// thrown.
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			String results = EntityUtils.toString(httpResponse.getEntity());
			if (!TextUtils.isEmpty(results))jsonObject = new JSONObject(results);
		}
		return jsonObject;
	}
	
	/**
	 * 发送投稿数据
	 * @param url 提交地址
	 * @param params 表单参数
	 * @return 服务器返回内容，失败时为"0"
	 * @throws Exception
	 */
	public static String tijiao(String url,List<NameValuePair> params) throws Exception {
		HttpPost httpRequest = new HttpPost(url);
		
		
		HttpClient httpClient = new DefaultHttpClient();
		// The form fields are URL-encoded as UTF-8 in the POST body.
		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,"utf-8");
		httpRequest.setEntity(entity);
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		// "0" is returned when the status is not 200 or the response has no entity.
		String result = "0";
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
			HttpEntity entity1 = httpResponse.getEntity();
			if (entity1 != null) {
				result =  EntityUtils.toString(httpResponse.getEntity());
			} 
		} 
		return result;

	}
}
