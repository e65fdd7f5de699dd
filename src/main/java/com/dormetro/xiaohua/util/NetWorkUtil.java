/*
 * Sends form POSTs to one of three API hosts and moves on to the next host when a request yields
 * no text. requestData picks the host and builds the endpoint path, then retries through
 * getAvailableUrl, which records failed hosts in err_list and returns the first host not yet
 * failed. requestNetwork performs each single POST. The chosen host is kept in the static cur_url,
 * so later calls on any instance start from the host that last worked, while each instance keeps
 * its own failure list.
 */
package com.dormetro.xiaohua.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.dormetro.xiaohua.activity.Constants;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class NetWorkUtil implements Constants {
    /**
     * Hosts reported as failed on this instance; requestData clears it once it is as long as
     * all_list.
     */
    ArrayList<String> err_list = new ArrayList<String>();
    ArrayList<String> all_list = new ArrayList<String>();
    /**
     * Shared by all instances. It is set to "" after every host has failed, so the next call picks
     * a fresh host instead of reusing the last one.
     */
    static String cur_url;

    public NetWorkUtil() {
        all_list.add("http://api1.service.example");
        all_list.add("http://api2.service.example");
        all_list.add("http://api3.service.example");
    }

    // Marks the given domain as failed and returns the first domain not yet failed, or "" when all have failed
    private String getAvailableUrl(String url) {
        if (!TextUtils.isEmpty(url)) {
            err_list.add(url);
        }
        if (err_list.size() == all_list.size()) {
            return "";
        } else if (err_list.size() > all_list.size()) {
            return "";
        } else {
            // Filters the failed hosts out of a copy of all_list. With nothing failed, the first
            // host is chosen; after it fails, the second is returned, then the third. Once all
            // three are in err_list, the size check above returns "".
            ArrayList<String> temp_list = new ArrayList<String>();
            temp_list.addAll(all_list);
            if (!err_list.isEmpty()) {
                for (int i = 0; i < err_list.size(); i++) {
                    for (int j = 0; j < temp_list.size(); j++) {
                        if (err_list.get(i).equalsIgnoreCase(temp_list.get(j))) {
                            temp_list.remove(j);
                        }
                    }
                }
            }

            if (!temp_list.isEmpty()) {
                cur_url = temp_list.get(0);
            }
            return cur_url;
        }

    }

    /**
     * Returns the response text, or "" when the network is down or every host fails. The only use
     * of url is to test whether it contains "/user/", which selects "/user/api_open.php" over
     * "/api/api_open.php" on the chosen host.
     */
    public String requestData(Context context, String url,
                              ArrayList<NameValuePair> params) {
        String result = "";
        if (SisterUtil.isNetworkAvailable(context)) {
            // A fully failed list is cleared so that each new call can try every host again.
            if (err_list.size() >= all_list.size())
                err_list.clear();

            String domin_url = "";
            if (!TextUtils.isEmpty(cur_url)) {
                domin_url = cur_url;
            } else {
                domin_url = getAvailableUrl("");
            }

            if (!TextUtils.isEmpty(domin_url)) {
                String temp_url = null;
                if (url.contains("/user/")) {
                    temp_url = domin_url + "/user/api_open.php";
                } else {
                    temp_url = domin_url + "/api/api_open.php";
                }
                // An empty body counts as a failure, just like a network error, and moves on to
                // the next host.
                result = requestNetwork(context, temp_url, params);

                // Fall back to the next domain until one answers or all have failed
                while (TextUtils.isEmpty(result)) {
                    domin_url = getAvailableUrl(domin_url);
                    if (TextUtils.isEmpty(domin_url)) {
                        // With cur_url cleared and err_list full, the next call clears the list
                        // and restarts from the first host.
                        cur_url = "";
                        break;
                    }
                    if (temp_url.contains("/user/")) {
                        temp_url = domin_url + "/user/api_open.php";
                    } else {
                        temp_url = domin_url + "/api/api_open.php";
                    }

                    result = requestNetwork(context, temp_url, params);
                    if (!TextUtils.isEmpty(result)) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Performs one POST with 20-second connect and read timeouts. It returns the body for status
     * 200, and "" for any other status, a lost network or an exception. Each call creates its own
     * client, whose connection manager is shut down in every case.
     */
    private String requestNetwork(Context context, String url,
                                  ArrayList<NameValuePair> params) {
        String result = "";
        HttpClient httpClient = new DefaultHttpClient();

        try {
            HttpPost httpRequest = new HttpPost(url);

            httpClient.getParams().setIntParameter(
                    HttpConnectionParams.SO_TIMEOUT, 20000);
            httpClient.getParams().setIntParameter(
                    HttpConnectionParams.CONNECTION_TIMEOUT, 20000);

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params,
                    "utf-8");
            httpRequest.setEntity(entity);
            HttpResponse httpResponse = null;
            if (SisterUtil.isNetworkAvailable(context)) {
                httpResponse = httpClient.execute(httpRequest);
            } else {
                return "";
            }

            if (httpResponse != null
                    && httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                result = EntityUtils.toString(httpResponse.getEntity());

            }
        } catch (UnsupportedEncodingException e) {
            Log.e("connet", "unsupportedException: " + e.getMessage());
        } catch (OutOfMemoryError out) {
            Log.e("connet", "OutOfMemoryError: " + out.getMessage());
        } catch (Exception e) {
            Log.e("connet", "exception: " + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
}
