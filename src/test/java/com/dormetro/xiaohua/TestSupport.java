package com.dormetro.xiaohua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetro.xiaohua.util.NetWorkUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Shared test plumbing: the phone's network, waiting for work that comes back through the main looper, toasts, the stub server. */
public final class TestSupport {
    private TestSupport() {
    }

    /** A connected Wi-Fi network, as SisterUtil.isNetworkAvailable counts one; or none at all. */
    public static void network(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).clearAllNetworks();
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(info, "mTypeName", "WIFI");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
        shadowOf(cm).setActiveNetworkInfo(wifi ? info : null);
        for (NetworkInfo each : cm.getAllNetworkInfo()) {
            if (each.getTypeName() == null) {
                ReflectionHelpers.setField(each, "mTypeName", "MOBILE");
            }
            shadowOf(each).setConnectionStatus(wifi && each == info);
        }
    }

    /** This test's AsyncTasks, counted from the moment they are handed out until they are done. */
    private static Executor counting;
    private static AtomicInteger pending;

    /**
     * Runs the main looper until the condition holds, for at most the given time; returns whether it held.
     * The looper waits while an AsyncTask is queued or runs: the screens hand their task the database
     * handle that their rows read, as the main thread lays them out.
     */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride") == null) {
            AtomicInteger count = new AtomicInteger();
            pending = count;
            counting = task -> {
                count.incrementAndGet();
                AsyncTask.SERIAL_EXECUTOR.execute(() -> {
                    try {
                        task.run();
                    } finally {
                        count.decrementAndGet();
                    }
                });
            };
            ShadowPausedAsyncTask.overrideExecutor(counting);
        }
        boolean counted = ReflectionHelpers.getStaticField(ShadowPausedAsyncTask.class, "executorOverride") == counting;
        while (true) {
            boolean late = System.currentTimeMillis() > end;
            if (late || ((!counted || pending.get() == 0) && tasks.getTaskCount() == tasks.getCompletedTaskCount())) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.getAsBoolean()) {
                    return true;
                }
            }
            if (late) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The child activity that an ActivityGroup runs under the given id ("new", "category", "collect", "more"). */
    public static Activity child(android.app.ActivityGroup group, String id) {
        return group.getLocalActivityManager().getActivity(id);
    }

    /** The text of the latest toast's R.id.toast view (the app's own toast layout); null when no toast was shown. */
    public static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast)).getText().toString();
    }

    /** The reply to name/value pairs sent to the stub server's /api/ or /user/ api_open.php (path "api" or "user"),
     *  through the app's own NetWorkUtil ("" without network). */
    public static String server(String path, String... kv) {
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        for (int i = 0; i < kv.length; i += 2) {
            params.add(new BasicNameValuePair(kv[i], kv[i + 1]));
        }
        return new NetWorkUtil().requestData(RuntimeEnvironment.getApplication(),
                "http://api1.service.example/" + path + "/api_open.php", params);
    }

    /** The post as the server's data/detail gives it now (counts love, favourite, repost, comment ...). */
    public static JSONObject post(String id) {
        String r = server("api", "c", "data", "a", "detail", "id", id);
        try {
            return new JSONObject(r).getJSONArray("list").getJSONObject(0);
        } catch (JSONException e) {
            throw new AssertionError(r, e);
        }
    }
}
