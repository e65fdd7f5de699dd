/*
 * Tests the 更多 page's services, the recommended-app lists, DownloadServer, update checks and the
 * hourly message notification against the stub server. Activities and services that the app only
 * asks to start are taken from the application's recorded intents by started() and built by hand.
 * Notifications are found by ticker text. Most tests start HomeGroup offline through home(false)
 * so that no update dialog appears, then turn the network on. Results that arrive on other threads
 * are awaited with TestSupport.waitFor, and main-looper work is run with idle().
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.DetailContentActivity;
import com.dormetro.xiaohua.activity.FeedbackActivity;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.LeftRecommendActivity;
import com.dormetro.xiaohua.activity.Loading;
import com.dormetro.xiaohua.activity.MoreActivity;
import com.dormetro.xiaohua.activity.RecommendActivity;
import com.dormetro.xiaohua.util.CollectObject;
import com.lorremex.update.DownloadServer;
import com.lorremex.update.UpdateUtils;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Feedback, about, clear cache, recommended apps and downloads, updates, the hourly message. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * The Robolectric application; started activities and services are read from it, and its
	 * system services give the notification and alarm managers.
	 */
	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TestSupport.network(true);
	}

	@Test
	public void feedbackEmptySentAndRefused() {
		// layout6 on the 更多 page is the feedback row; the recorded start intent is used to build
		// FeedbackActivity.
		more().findViewById(R.id.layout6).performClick();
		FeedbackActivity fb = Robolectric.buildActivity(FeedbackActivity.class, started()).setup().get();
		View send = fb.findViewById(R.id.title_right_btn);
		send.performClick();
		assertEquals("您还没有输入意见反馈！", TestSupport.toastText());

		((EditText) fb.findViewById(R.id.yijian)).setText("   ");
		// Blanks get past the empty-input check but are refused after the request, with the
		// tjyijianf text, and the activity stays open.
		send.performClick();
		String refused = fb.getString(R.string.tjyijianf);
		assertTrue(TestSupport.waitFor(() -> refused.equals(TestSupport.toastText()), 5000));
		assertFalse(fb.isFinishing());

		((EditText) fb.findViewById(R.id.yijian)).setText("希望多一些冷笑话");
		// Real text gets the tjyijians toast, and the activity then closes, waited on for up to 3
		// seconds.
		send.performClick();
		String taken = fb.getString(R.string.tjyijians);
		assertTrue(TestSupport.waitFor(() -> taken.equals(TestSupport.toastText()), 5000));
		assertTrue(TestSupport.waitFor(fb::isFinishing, 3000));
	}

	@Test
	public void aboutOpensPageInWebView() {
		more().findViewById(R.id.layout7).performClick();
		DetailContentActivity about = Robolectric.buildActivity(DetailContentActivity.class, started()).setup().get();
		WebView web = (WebView) about.findViewById(R.id.webview);
		assertEquals("http://m.jokeapp.example/more_about_smile_1_1.html", shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void clearCacheAsksThenEmptiesFolder() throws Exception {
		MoreActivity more = more();
		// A file put into the cache folder shows whether confirming the dialog empties it.
		File f = new File(more.getCacheDir(), "old.jpg");
		assertTrue(f.createNewFile());
		more.findViewById(R.id.clearcachelayout).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否清除缓存？", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work queued on the main looper by the positive button before the file and the
		// toast are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(f.exists());
		assertEquals("清除缓存成功！", TestSupport.toastText());
	}

	@Test
	public void recommendedAppDownloadsAndOpensInstaller() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		more().findViewById(R.id.mrecomendlayout).performClick();
		RecommendActivity rec = Robolectric.buildActivity(RecommendActivity.class, started()).setup().get();
		GridView grid = (GridView) rec.findViewById(R.id.recommend_grid);
		// The stub serves three recommended apps; items are built straight from the adapter to
		// reach their button.
		assertTrue(TestSupport.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3, 5000));
		View item = grid.getAdapter().getView(0, null, grid);
		assertEquals("开心日历", ((TextView) item.findViewById(R.id.re_item_text)).getText().toString());
		item.findViewById(R.id.re_item_button).performClick();
		// The download button starts DownloadServer, which Robolectric only records, so the
		// service is created and given its command by the test.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadServer.class.getName(), start.getComponent().getClassName());

		Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1);
		File apk = new File(Environment.getExternalStorageDirectory(), "elves/apk/temp");
		assertTrue(TestSupport.waitFor(() -> notification("下载成功") != null, 5000));
		assertEquals(22, apk.length());
		// Sending the success notification's content intent starts an ACTION_VIEW with the
		// package-archive type on the downloaded file, which opens the installer.
		notification("下载成功").contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(apk.getPath(), install.getData().getPath());

		// A download that fails says so; no notification's intent can be refilled by another app.
		start.putExtra("url", "http://update.lorremex.example/apk/none");
		// The same intent with a url the stub does not serve, as a second start id, must end in a
		// failure notification.
		Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 2);
		assertTrue(TestSupport.waitFor(() -> notification("下载失败") != null, 5000));
		// Both notifications' PendingIntents must be immutable, so their extras can't be filled in
		// when they are sent.
		assertTrue(shadowOf(notification("下载失败").contentIntent).isImmutable());
		assertTrue(shadowOf(notification("下载成功").contentIntent).isImmutable());
	}

	// Rule: when the recommended apps can't be asked for (here the app's own version can't be read),
	// both lists close their loading dialog: the grid shows its empty text, the menu's list toasts.
	@Test
	public void recommendListsCloseTheirDialogWhenTheRequestFails() {
		ActivityController<RecommendActivity> grid = Robolectric.buildActivity(RecommendActivity.class);
		ActivityController<LeftRecommendActivity> menu = Robolectric.buildActivity(LeftRecommendActivity.class);
		// Both controllers are built before the app's own package is removed and set up only
		// after, so only the version lookup during the request fails.
		shadowOf(app.getPackageManager()).removePackage(app.getPackageName());
		RecommendActivity rec = grid.setup().get();
		assertTrue(TestSupport.waitFor(() -> rec.findViewById(R.id.recommend_empty).getVisibility() == View.VISIBLE, 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		menu.setup();
		assertTrue(TestSupport.waitFor(() -> "加载数据失败，稍后重试".equals(TestSupport.toastText()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void loggedInMorePageListsRecommendedApps() {
		// With locallogin set, the 更多 page fills its inline list_recomend with the three apps and
		// shows it.
		app.getSharedPreferences("weiboprefer", 0).edit().putString("locallogin", "true").commit();
		LinearLayout list = (LinearLayout) more().findViewById(R.id.list_recomend);
		assertTrue(TestSupport.waitFor(() -> list.getChildCount() == 3, 5000));
		assertTrue(list.isShown());
		assertEquals("天气小助手", ((TextView) list.getChildAt(1).findViewById(R.id.re_item_name)).getText().toString());
	}

	@Test
	public void leftMenuRecommendListsAppsAndAsksForSdCard() {
		// The card is unmounted before anything starts, so tapping an app must show the SD-card
		// alert instead of downloading.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		HomeGroup home = home(false);
		TestSupport.network(true);
		// title_left_manager on the 最新 child opens the side menu, whose hot_recomend_layout starts
		// LeftRecommendActivity.
		TestSupport.child(home, "new").findViewById(R.id.title_left_manager).performClick();
		home.findViewById(R.id.hot_recomend_layout).performClick();
		Intent intent = started();
		assertEquals(LeftRecommendActivity.class.getName(), intent.getComponent().getClassName());
		LeftRecommendActivity left = Robolectric.buildActivity(LeftRecommendActivity.class, intent).setup().get();
		ListView list = (ListView) left.findViewById(R.id.recommend_list);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3, 5000));
		View item = list.getAdapter().getView(1, null, list);
		assertEquals("天气小助手", ((TextView) item.findViewById(R.id.re_item_name)).getText().toString());
		assertEquals("2.0", ((TextView) item.findViewById(R.id.re_item_version)).getText().toString());
		// The tap's work is queued, so the main looper is run before the alert is checked; no
		// DownloadServer start may be recorded.
		list.performItemClick(item, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("您的SD卡未挂载好", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(null, shadowOf(app).getNextStartedService());
	}

	@Test
	public void updateOfferedAtStartAndDownloaded() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Starting HomeGroup online runs the update check, and the stub's offer shows its tips as
		// the dialog message.
		home(true);
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("1. 新增分类浏览\n2. 修复了一些小问题", shadowOf(dialog).getMessage().toString());
		// Accepting starts DownloadServer with the apk name and url from the offer and a path
		// under external storage ending in /elves.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals("xiaohua.apk", start.getStringExtra("apkName"));
		assertEquals("http://update.lorremex.example/apk/xiaohua.apk", start.getStringExtra("url"));
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/elves", start.getStringExtra("apkPath"));
	}

	@Test
	public void checkUpdateSaysLatestWhenNothingNewer() {
		// Raising the installed versionCode to 2 leaves the server's offer nothing newer; layout8
		// is the manual update check.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		more().findViewById(R.id.layout8).performClick();
		assertTrue(TestSupport.waitFor(() -> "已经是最新版本  1.0".equals(String.valueOf(
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 5000));
	}

	@Test
	public void hourlyMessageNotifiesAndOpensPostOnTop() throws Exception {
		HomeGroup home = home(false);
		TestSupport.network(true);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The alarm repeats hourly; sending its operation runs the check at once instead of
		// waiting an hour.
		assertEquals(60 * 60 * 1000, shadowOf(am).peekNextScheduledAlarm().interval);
		shadowOf(am).peekNextScheduledAlarm().operation.send();
		assertTrue(TestSupport.waitFor(() -> notification("新消息") != null, 5000));
		// Announcing a post stores its id under dataid, which the opened feed must put first.
		String dataid = app.getSharedPreferences("weiboprefer", 0).getString("dataid", "");
		assertFalse(dataid.isEmpty());

		notification("新消息").contentIntent.send();
		Intent open = started();
		// The notification's intent resolves to Loading, the splash; building it while the old
		// HomeGroup still exists must swap that home's 最新 child for a new one.
		assertEquals(Loading.class.getName(), app.getPackageManager().resolveActivity(open, 0).activityInfo.name);
		Robolectric.buildActivity(Loading.class, open).setup();
		Object first = TestSupport.child(home, "new");
		// Waits until the 最新 child is a new object whose private itemList exists and whose newList
		// is not empty, read by reflection.
		assertTrue(TestSupport.waitFor(() -> TestSupport.child(home, "new") != first
				&& field(TestSupport.child(home, "new"), "itemList") != null
				&& !((List<?>) field(TestSupport.child(home, "new"), "newList")).isEmpty(), 10000));
		Object feed = TestSupport.child(home, "new");
		List<?> item = (List<?>) field(feed, "itemList");
		// The announced post heads itemList, and the same object, not a copy, heads newList.
		assertEquals(dataid, ((CollectObject) item.get(0)).getWid());
		assertSame(item.get(0), ((List<?>) field(feed, "newList")).get(0));
	}

	// From a cold start, the message's post stands above the cached rows, which lack it.
	@Test
	public void messageTappedColdShowsItsPostAboveTheCache() throws Exception {
		// A first run loads the feed, 12 rows, and fills the cache; rows 1 and 2 are recorded as
		// the two newest posts.
		ActivityController<HomeGroup> first = Robolectric.buildActivity(HomeGroup.class).setup();
		ListView feed = TestSupport.child(first.get(), "new").findViewById(R.id.listview);
		assertTrue(TestSupport.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() == 12, 10000));
		String newest = ((CollectObject) feed.getAdapter().getItem(1)).getWid();
		String next = ((CollectObject) feed.getAdapter().getItem(2)).getWid();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("db").getPath(), null, 0);
		// Deleting the newest post from cacheTable in the "db" database leaves a cache saved
		// before that post; the first home is then destroyed, so the next start is cold.
		db.execSQL("delete from cacheTable where wid = ?", new Object[] {newest}); // cached before it was posted
		db.close();
		first.pause().stop().destroy();

		// Sends the same broadcast the hourly alarm sends, without waiting for the alarm.
		app.sendBroadcast(new Intent("com.intent.action.xiaohua.MESSAGE_NOTIFY"));
		assertTrue(TestSupport.waitFor(() -> notification("新消息") != null, 5000));
		notification("新消息").contentIntent.send();
		Loading splash = Robolectric.buildActivity(Loading.class, started()).setup().get();
		// Loading starts HomeGroup on its own schedule, so the test waits for the recorded start
		// and builds the home from it.
		assertTrue(TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 5000));
		HomeGroup home = Robolectric.buildActivity(HomeGroup.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		ListView list = TestSupport.child(home, "new").findViewById(R.id.listview);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 10000));
		// The announced post is at row 1 although the cache lacked it, with the cached next post
		// after it.
		assertEquals(newest, ((CollectObject) list.getAdapter().getItem(1)).getWid());
		assertEquals(next, ((CollectObject) list.getAdapter().getItem(2)).getWid());
	}

	@Test
	public void parseUpdateReadsGoodEmptyAndBrokenReplies() {
		// parseUpdate maps the reply's JSON fields by name to strings.
		HashMap<String, String> map = UpdateUtils.parseUpdate(
				"{\"result\":\"1\",\"tips\":\"新版\",\"url\":\"http://u.example/a.apk\",\"force\":\"1\"}");
		assertEquals("1", map.get("result"));
		assertEquals("新版", map.get("tips"));
		assertEquals("http://u.example/a.apk", map.get("url"));
		assertEquals("1", map.get("force"));
		// An empty or cut-off reply gives an empty map rather than an exception; a reply with only
		// result gives a map of one entry.
		assertTrue(UpdateUtils.parseUpdate("").isEmpty());
		assertTrue(UpdateUtils.parseUpdate("{\"result\":\"1\",").isEmpty());
		assertEquals(1, UpdateUtils.parseUpdate("{\"result\":\"0\"}").size());
	}

	@Test
	public void sameUrlWhileDownloadingIsQueuedOnce() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent start = new Intent(app, DownloadServer.class);
		start.putExtra("apkPath", Environment.getExternalStorageDirectory().getPath() + "/elves/apk");
		start.putExtra("apkName", "随手记账");
		start.putExtra("url", "http://update.lorremex.example/apk/account.apk");
		// Two starts of one service with the same url: the second toasts 已经在下载队列中, and only one
		// download runs, leaving one notification.
		Robolectric.buildService(DownloadServer.class, start).create().startCommand(0, 1).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("已经在下载队列中", ShadowToast.getTextOfLatestToast());
		assertTrue(TestSupport.waitFor(() -> notification("下载成功") != null, 5000));
		assertEquals(1, shadowOf(nm()).size());
	}

	@Test
	public void messageAnnouncedOnlyOnce() {
		// The first broadcast announces the post; after cancelAll, the same broadcast must post
		// nothing, because that post was already announced.
		Intent alarm = new Intent("com.intent.action.xiaohua.MESSAGE_NOTIFY");
		app.sendBroadcast(alarm);
		assertTrue(TestSupport.waitFor(() -> notification("新消息") != null, 5000));
		nm().cancelAll();
		app.sendBroadcast(alarm);
		TestSupport.waitFor(() -> false, 1500); // the receiver's request has long come back by then
		assertEquals(0, shadowOf(nm()).size());
	}

	/** The 更多 tab of a HomeGroup started without network (no update check), network on afterwards. */
	private MoreActivity more() {
		// Network is off while HomeGroup starts, so no update dialog opens, and on again before
		// the tab is used.
		HomeGroup home = home(false);
		TestSupport.network(true);
		home.findViewById(R.id.set_layout).performClick();
		return (MoreActivity) TestSupport.child(home, "more");
	}

	private HomeGroup home(boolean net) {
		TestSupport.network(net);
		return Robolectric.buildActivity(HomeGroup.class).setup().get();
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so each call takes the next
		// recorded start.
		return shadowOf(app).getNextStartedActivity();
	}

	private NotificationManager nm() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private Notification notification(String ticker) {
		// Returns the first notification whose ticker text equals the given text, or null when
		// there is none.
		for (Notification n : shadowOf(nm()).getAllNotifications()) {
			if (n.tickerText != null && ticker.equals(n.tickerText.toString())) {
				return n;
			}
		}
		return null;
	}

	private static Object field(Object o, String name) {
		try {
			// getDeclaredField looks only at the object's own class, not its superclasses; it is
			// used to read the feed child's private lists.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
