package com.dormetro.xiaohua;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Shared test plumbing: the phone's network, and waiting for work that comes back through the main looper. */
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

    /** Runs the main looper until the condition holds, for at most the given time; returns whether it held. */
    public static boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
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
}
