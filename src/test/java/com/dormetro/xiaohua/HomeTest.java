/*
 * Robolectric tests that follow the app from the launcher intent through the splash into
 * HomeGroup, switch its tabs, press back on the splash and on the home screen, check the online
 * rule and trim the picture cache when HomeGroup is created. Each test builds its own activities,
 * and the @Before step puts the test network on Wi-Fi; tests that need another network state
 * change it first. The start test waits for ten post rows, prints the tab titles and rows to
 * standard output and writes a screenshot to target/home.png. The posts helper keeps only adapter
 * items that are CollectObject, so the list's header and footer are not counted.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.CategoryActivity;
import com.dormetro.xiaohua.activity.CollectActivity;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.Loading;
import com.dormetro.xiaohua.activity.MoreActivity;
import com.dormetro.xiaohua.activity.NewSisterActivity;
import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.SisterUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Start from the launcher into HomeGroup, the tabs, leaving, and the picture-cache trim. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * The application context, used for system services, the package manager, the receiver and the
     * cache directory.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void onWifi() {
        TestSupport.network(true);
    }

    /** Rule: a phone on mobile data alone is online; the platform names that network "MOBILE". */
    @Test
    public void mobileDataAloneCountsAsOnline() {
        // With the test network switched off, the mobile entry set below is the network the
        // availability check has to find.
        TestSupport.network(false);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        // ShadowNetworkInfo.newInstance takes no type name, so the name is written into the field
        // directly.
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        assertTrue(SisterUtil.isNetworkAvailable(app));
    }

    /** The launcher's intent shows the splash, then HomeGroup with 最新 and the server's first page. Also the README's start command. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void start() throws Exception {
        // Native graphics sets up its JNI class table on first use; racing row threads doing so at once abort the JVM.
        File warm = File.createTempFile("warm", ".png");
        try (FileOutputStream out = new FileOutputStream(warm)) {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        BitmapFactory.decodeFile(warm.getPath());
        // The launcher intent must resolve to the Loading splash, not to HomeGroup.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Loading.class.getName(), launch.getComponent().getClassName());
        Loading splash = Robolectric.buildActivity(Loading.class, launch).setup().get();
        // Both conditions must hold within 5 seconds: the splash has started something and is
        // finishing itself; peek leaves the intent for getNextStartedActivity below.
        assertTrue(TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing(), 5000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HomeGroup.class.getName(), next.getComponent().getClassName());

        // HomeGroup is built from the splash's own intent, so it starts with whatever extras the
        // splash set.
        HomeGroup home = Robolectric.buildActivity(HomeGroup.class, next).setup().get();
        NewSisterActivity feed = (NewSisterActivity) TestSupport.child(home, "new");
        ListView list = feed.findViewById(R.id.listview);
        // Up to 20 seconds for the server's first page; posts counts CollectObject rows only, so
        // ten means ten posts.
        assertTrue(TestSupport.waitFor(() -> posts(list).size() == 10, 20000));
        assertTrue(home.findViewById(R.id.new_layout).isSelected());
        assertEquals(Color.WHITE, ((TextView) home.findViewById(R.id.new_txt)).getCurrentTextColor());

        // The summary goes to standard output; each row must have a non-empty author, text and
        // time before it is added.
        StringBuilder shown = new StringBuilder("Home screen tabs:");
        for (int id : new int[] {R.id.new_txt, R.id.category_txt, R.id.collect_txt, R.id.more_txt}) {
            shown.append(' ').append(((TextView) home.findViewById(id)).getText());
        }
        shown.append("\n最新 feed:");
        for (View row : posts(list)) {
            String author = ((TextView) row.findViewById(R.id.writerName)).getText().toString();
            String text = ((TextView) row.findViewById(R.id.content)).getText().toString();
            String time = ((TextView) row.findViewById(R.id.addtime)).getText().toString();
            assertFalse(author.isEmpty() || text.isEmpty() || time.isEmpty());
            shown.append("\n  ").append(author).append(" (").append(time).append("): ").append(text);
        }
        System.out.println(shown);

        // The bitmap matches the laid-out decor view's size, and mkdirs creates target/ when it
        // does not exist yet.
        View root = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File png = new File("target/home.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }

    @Test
    public void backOnTheSplashClosesItAndNoHomeOpens() {
        Loading splash = Robolectric.buildActivity(Loading.class).setup().get();
        splash.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(splash.isFinishing());
        // The condition never holds, so this simply waits 2.5 seconds, long enough for a delayed
        // start to show up before asserting none happened.
        TestSupport.waitFor(() -> false, 2500);
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void eachTabShowsItsScreenAndTurnsWhite() {
        HomeGroup home = Robolectric.buildActivity(HomeGroup.class).setup().get();
        // Each entry holds the tab's layout, its text view, the child activity's id and the
        // expected class; 最新 comes last so the loop ends back on the feed.
        Object[][] tabs = {
                {R.id.category_layout, R.id.category_txt, "category", CategoryActivity.class},
                {R.id.collect_layout, R.id.collect_txt, "collect", CollectActivity.class},
                {R.id.set_layout, R.id.more_txt, "more", MoreActivity.class},
                {R.id.new_layout, R.id.new_txt, "new", NewSisterActivity.class}};
        for (Object[] tab : tabs) {
            home.findViewById((Integer) tab[0]).performClick();
            Activity child = TestSupport.child(home, (String) tab[2]);
            assertTrue(((Class<?>) tab[3]).isInstance(child));
            // The clicked child's decor view must be the first view in the container, which means
            // that child is the screen shown.
            assertEquals(child.getWindow().getDecorView(), ((android.view.ViewGroup) home.findViewById(R.id.container)).getChildAt(0));
            assertTrue(home.findViewById((Integer) tab[0]).isSelected());
            assertEquals(Color.WHITE, ((TextView) home.findViewById((Integer) tab[1])).getCurrentTextColor());
        }
        // After the loop only the 最新 tab is selected, so the first tab clicked has lost its
        // selection.
        assertFalse(home.findViewById(R.id.category_layout).isSelected());

        // The receiver records each refresh broadcast; clicking 最新 while it is already shown must
        // send exactly one.
        List<String> sent = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, new IntentFilter("android.xiaohua.refresh"));
        home.findViewById(R.id.new_layout).performClick();
        // Waits up to a second for the broadcast; the list equality below also rules out a second
        // one.
        TestSupport.waitFor(() -> !sent.isEmpty(), 1000);
        assertEquals(List.of("android.xiaohua.refresh"), sent);
    }

    @Test
    public void backOnHomeAsksAndCancelKeepsTheApp() {
        TestSupport.network(false);
        ActivityController<HomeGroup> controller = Robolectric.buildActivity(HomeGroup.class).setup();
        HomeGroup home = controller.get();
        // Back on the home screen opens the exit question; the negative button must dismiss it and
        // leave HomeGroup running.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(shadowOf(ask).getMessage().toString().startsWith("是否要退出"));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A short wait lets the dismissal run before isShowing is checked.
        TestSupport.waitFor(() -> false, 100);
        assertFalse(ask.isShowing());
        assertFalse(home.isFinishing());
    }

    /** deletePictureCache keeps the 100 newest pictures: 100 stay all, 101 lose the oldest; other files are left. */
    @Test
    public void startTrimsTheOldestPicturesPastAHundred() throws Exception {
        File cache = app.getCacheDir();
        // Two rounds, 100 and 101 pictures; the directory is emptied first so each round starts
        // from only its own files.
        for (int n : new int[] {100, 101}) {
            for (File f : cache.listFiles()) {
                f.delete();
            }
            long now = System.currentTimeMillis();
            for (int i = 0; i < n; i++) {
                // Extensions cycle with i mod 3: 0 gives 0.jpg, 4 gives 4.gif, 5 gives 5.png.
                File f = new File(cache, i + (i % 3 == 0 ? ".jpg" : i % 3 == 1 ? ".gif" : ".png"));
                f.createNewFile();
                // File i is n − i minutes old, so 0 is the oldest; with n = 101, 0.jpg is 101
                // minutes old and 100.gif one minute old.
                f.setLastModified(now - (n - i) * 60000L);
            }
            new File(cache, "keep.txt").createNewFile();
            // Creating HomeGroup is enough to run the trim; no later lifecycle step is needed.
            Robolectric.buildActivity(HomeGroup.class).create();
            // 101 in both rounds: 100 pictures plus keep.txt when n = 100, and 101 − 1 pictures
            // plus keep.txt when n = 101.
            assertEquals(101, cache.listFiles().length);
            assertEquals(n == 100, new File(cache, "0.jpg").exists());
            assertTrue(new File(cache, "keep.txt").exists());
            // The newest picture, n − 1, always stays; for n = 101 that is 100.gif.
            assertTrue(new File(cache, (n - 1) + (((n - 1) % 3 == 0) ? ".jpg" : (n - 1) % 3 == 1 ? ".gif" : ".png")).exists());
        }
    }

    /** The post rows the list shows (its header and footer left out). */
    private static List<View> posts(ListView list) {
        List<View> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof CollectObject) {
                // A null convertView makes the adapter build a fresh row, so the returned views
                // are not tied to what the list has on screen.
                rows.add(adapter.getView(i, null, list));
            }
        }
        return rows;
    }
}
