package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import com.dormetro.xiaohua.activity.CommendDetail;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.NewSisterActivity;
import com.dormetro.xiaohua.activity.ShowBigPicture;
import com.dormetro.xiaohua.activity.view.CustomListView;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;

import java.io.*;
import java.net.*;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The 最新 tab (NewSisterActivity inside HomeGroup) against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class FeedTest {
	private ActivityController<HomeGroup> controller;
	private HomeGroup home;
	private NewSisterActivity feed;
	private CustomListView list;

	@Before
	public void setUp() {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Job 1, cache first: an empty cache fills from the server's first page into the cache table; the next start shows the cache at once.
	@Test
	public void feedComesFromServerThenFromCache() throws Exception {
		JSONArray page = api("c", "data", "a", "list", "type", "19", "per", "10", "page", "1").getJSONArray("list");
		start();
		JSONObject p = page.getJSONObject(0);
		assertEquals(page.length(), rows());
		assertEquals(p.getString("id"), item(0).getWid());
		View row = shown(0);
		assertEquals(p.getString("name"), text(row, R.id.writerName));
		assertEquals(URLDecoder.decode(p.getString("text"), "utf-8"), text(row, R.id.content));
		assertTrue(text(row, R.id.addtime).startsWith(feed.getString(R.string.today)));
		assertEquals(p.getString("repost"), text(row, R.id.forwardCount));
		assertEquals(p.getString("comment"), text(row, R.id.commentCount));
		assertEquals(p.getString("love"), text(row, R.id.likeCount));
		String url = item(0).getImgUrl();
		assertTrue(waitFor(() -> list.findViewWithTag(url) != null
				&& ((ImageView) list.findViewWithTag(url)).getDrawable() instanceof BitmapDrawable));
		View g = shown(firstGif());
		assertEquals(View.VISIBLE, g.findViewById(R.id.main_gif).getVisibility());
		assertTrue(waitFor(() -> g.findViewById(R.id.play).getVisibility() == View.VISIBLE));

		assertEquals(10, new CollectDB(feed).query("cacheTable", true, "addtime desc").size());
		SQLiteDatabase db = SQLiteDatabase.openDatabase(feed.getDatabasePath("db").getPath(), null, 0);
		db.execSQL("update cacheTable set love = 150 where wid = ?", new Object[] {p.getString("id")});
		db.close();
		controller.pause().stop().destroy();
		TestSupport.network(false);
		open();
		idle();
		assertEquals(10, rows());
		assertEquals(p.getString("id"), item(0).getWid());
		assertEquals("99+", text(shown(0), R.id.likeCount));
	}

	// Job 2 and the bubble's known count: a pull past the header reloads page one; the bubble tells data/amount's count against the total, then goes.
	@Test
	public void pullRefreshesAndTheBubbleCountsNewPosts() throws Exception {
		int total = total();
		start();
		int top = Integer.parseInt(item(0).getWid());
		TextView bubble = (TextView) feed.findViewById(R.id.f5_toast);
		ReflectionHelpers.setField(feed, "notify_max_id", String.valueOf(top - 3));
		pull();
		assertTrue(waitFor(() -> bubble.getVisibility() == View.VISIBLE));
		assertEquals(bubble(R.string.f5_toast4, 3, total), bubble.getText().toString());
		assertTrue(waitFor(() -> bubble.getVisibility() == View.GONE));
		feed.findViewById(R.id.refresh_btn).performClick();
		assertTrue(waitFor(() -> bubble.getVisibility() == View.VISIBLE));
		assertEquals(bubble(R.string.f5_toast4, 0, total), bubble.getText().toString());
	}

	// Job 3 and end-of-list: each scroll to the end adds the next page under the last row, until the footer says the end.
	@Test
	public void scrollingToTheEndLoadsPagesUntilTheLast() throws Exception {
		int total = total();
		start();
		pageToTheEnd(total);
		assertEquals(50, cached().size()); // the cache keeps 50 posts
	}

	// After a start from the cache, each scroll appends the server's next posts, none skipped or repeated, up to the end.
	@Test
	public void afterAStartFromTheCacheScrollingPagesToTheEnd() throws Exception {
		int total = total();
		start();
		controller.pause().stop().destroy();
		open();
		assertTrue(waitFor(() -> rows() == 10));
		pageToTheEnd(total);
	}

	// A ranking's refresh and its next page are shown but leave 最新's cache, which the next start shows.
	@Test
	public void rankingPagesLeaveTheFeedsCache() throws Exception {
		start();
		List<String> newest = wids();
		List<String> rank = new ArrayList<>();
		JSONArray week = api("c", "data", "a", "list", "type", "19", "per", "10", "page", "1", "time", "week", "order", "comment")
				.getJSONArray("list");
		for (int i = 0; i < week.length(); i++)
			rank.add(week.getJSONObject(i).getString("id"));
		menu();
		home.findViewById(R.id.hot_comment_layout).performClick();
		assertTrue(waitFor(() -> wids().equals(rank)));
		Object shown = ReflectionHelpers.getField(feed, "newList");
		feed.findViewById(R.id.refresh_btn).performClick();
		assertTrue(waitFor(() -> ReflectionHelpers.getField(feed, "newList") != shown && wids().equals(rank)));
		scrollToEnd(list);
		assertTrue(waitFor(() -> rows() > 10));
		assertEquals(newest, cached());
		controller.pause().stop().destroy();
		TestSupport.network(false);
		open();
		idle();
		assertEquals(newest, wids());
	}

	// Rules: the first server load's bubble counts the page; more sends the next page and the known maxid; a refresh page one without.
	@Test
	public void moreSendsPageAndMaxidAndRefreshStartsOver() throws Exception {
		int total = total();
		open();
		TextView bubble = (TextView) feed.findViewById(R.id.f5_toast);
		assertTrue(waitFor(() -> rows() == 10 && bubble.getVisibility() == View.VISIBLE));
		assertEquals(bubble(R.string.f5_toast1, 10, total), bubble.getText().toString());
		assertTrue(waitFor(() -> bubble.getVisibility() == View.GONE));
		int top = Integer.parseInt(item(0).getWid());
		ReflectionHelpers.setField(feed, "maxid", String.valueOf(top - 5));
		scrollToEnd(list);
		assertTrue(waitFor(() -> rows() == 20));
		assertEquals(String.valueOf(top - 15), item(10).getWid());
		feed.findViewById(R.id.refresh_btn).performClick();
		assertTrue(waitFor(() -> rows() == 10 && item(0).getWid().equals(String.valueOf(top))));
	}

	// Job 4 and the badge rule: the minute's poll shows 1 to 99 new posts on the notice badge, 100 or more leave it, 0 hides it; within the minute nothing is asked.
	@Test
	public void pollShowsNewPostsOnTheBadge() {
		start();
		int top = Integer.parseInt(item(0).getWid());
		TextView badge = (TextView) home.findViewById(R.id.notice);
		ReflectionHelpers.setField(feed, "notify_max_id", String.valueOf(top - 3));
		tick();
		assertTrue(waitFor(() -> badge.getVisibility() == View.VISIBLE && "3".equals(badge.getText().toString())));
		ReflectionHelpers.setField(feed, "notify_max_id", String.valueOf(top));
		tick();
		assertFalse(TestSupport.waitFor(() -> badge.getVisibility() == View.GONE, 1500));
		ReflectionHelpers.setField(feed, "notify_max_id", "0"); // every post is newer: 100 or more leave the badge
		ReflectionHelpers.setField(feed, "time", 0L);
		tick();
		assertTrue(waitFor(() -> (long) ReflectionHelpers.getField(feed, "time") > 0));
		TestSupport.waitFor(() -> false, 200);
		assertEquals("3", badge.getText().toString());
		assertEquals(View.VISIBLE, badge.getVisibility());
		ReflectionHelpers.setField(feed, "notify_max_id", String.valueOf(top));
		ReflectionHelpers.setField(feed, "time", 0L);
		tick();
		assertTrue(waitFor(() -> badge.getVisibility() == View.GONE));
	}

	// Job 5 and the ranking order: the menu slides the content right; each hot item loads that week's ranking by its count; a touch closes it.
	@Test
	public void menuLoadsWeeklyRankingsAndATouchClosesIt() throws Exception {
		start();
		View content = home.findViewById(R.id.content_layout);
		int[] items = {R.id.hot_share_layout, R.id.hot_comment_layout, R.id.hot_collect_layout};
		int[] titles = {R.drawable.title_hot_share, R.drawable.title_hot_commend, R.drawable.title_hot_collect};
		String[] orders = {"repost", "comment", "favourite"};
		for (int k = 0; k < 3; k++) {
			menu();
			home.findViewById(items[k]).performClick();
			JSONArray rank = api("c", "data", "a", "list", "type", "19", "per", "10", "page", "1", "time", "week", "order", orders[k])
					.getJSONArray("list");
			assertTrue(waitFor(() -> rows() == rank.length()));
			for (int i = 0; i < rank.length(); i++)
				assertEquals(rank.getJSONObject(i).getString("id"), item(i).getWid());
			assertEquals(0, ((AbsoluteLayout.LayoutParams) content.getLayoutParams()).x);
			assertEquals(titles[k], shadowOf(feed.findViewById(R.id.title_center_img).getBackground()).getCreatedFromResId());
		}
		menu();
		long t = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 200, 0));
		assertEquals(0, ((AbsoluteLayout.LayoutParams) content.getLayoutParams()).x);
	}

	// Job 6 and the grid's paging: authors three a row; at the last page the footer says so; an author's posts, and back to the grid.
	@Test
	public void authorGridOpensAnAuthorsPostsAndBack() throws Exception {
		JSONObject top = api("c", "top", "a", "author", "type", "19", "page", "1", "per", "15");
		JSONArray authors = top.getJSONArray("list");
		int gridRows = (top.getJSONObject("info").getInt("count") + 2) / 3;
		start();
		ListView grid = (ListView) feed.findViewById(R.id.authorListView);
		menu();
		home.findViewById(R.id.hot_author_layout).performClick();
		assertTrue(waitFor(() -> grid.getVisibility() == View.VISIBLE && grid.getAdapter() != null && grid.getAdapter().getCount() > 1));
		View first = grid.getAdapter().getView(0, null, grid);
		int[] names = {R.id.author_item_name1, R.id.author_item_name2, R.id.author_item_name3};
		for (int i = 0; i < 3; i++)
			assertEquals(authors.getJSONObject(i).getString("name"), text(first, names[i]));
		while (grid.getAdapter().getCount() - 1 < gridRows) {
			int n = grid.getAdapter().getCount();
			scrollToEnd(grid);
			assertTrue(waitFor(() -> grid.getAdapter().getCount() > n));
		}
		scrollToEnd(grid);
		View foot = ReflectionHelpers.getField(feed, "authorFootView");
		assertTrue(waitFor(() -> "暂无更多作者".equals(text(foot, R.id.message_list_more_tv))));

		String name = authors.getJSONObject(0).getString("name");
		first.findViewById(R.id.author_item_1).performClick();
		assertTrue(waitFor(() -> list.getVisibility() == View.VISIBLE && rows() > 0));
		assertEquals(name, text(feed.getWindow().getDecorView(), R.id.title_center_txt));
		assertEquals(Math.min(10, authors.getJSONObject(0).getInt("number")), rows());
		for (int i = 0; i < rows(); i++)
			assertEquals(name, item(i).getName());
		feed.findViewById(R.id.title_left_btn).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		assertEquals(View.GONE, list.getVisibility());
	}

	// Job 7, collect and like stored once: row actions against the server and the local tables; comment, picture, gif and ad rows.
	@Test
	public void rowActions() throws Exception {
		start();
		int r = 2; // not the newest post, which other areas' tests may like or collect on the shared server
		String id = item(r).getWid();
		JSONObject before = TestSupport.post(id);
		for (String tip : new String[] {feed.getString(R.string.collected), "已经收藏过了"}) {
			shown(r).findViewById(R.id.col_layout).performClick();
			assertTrue(waitFor(() -> tip.equals(TestSupport.toastText())));
		}
		for (String tip : new String[] {feed.getString(R.string.liked), "已经喜欢过了"}) {
			shown(r).findViewById(R.id.like_layout).performClick();
			assertTrue(waitFor(() -> tip.equals(TestSupport.toastText())));
		}
		assertTrue(new File(Environment.getExternalStorageDirectory(), "xiaohua/" + id + "_2.jpg").exists());
		int stored = 0;
		for (CollectObject c : new CollectDB(feed).query("collectTable", true, "id"))
			stored += id.equals(c.getWid()) ? 1 : 0;
		assertEquals(1, stored);
		JSONObject after = TestSupport.post(id);
		assertEquals(before.getInt("favourite") + 1, after.getInt("favourite"));
		assertEquals(before.getInt("love") + 1, after.getInt("love"));

		shown(r).findViewById(R.id.comment_layout).performClick();
		Intent comment = shadowOf(feed).getNextStartedActivity();
		assertEquals(CommendDetail.class.getName(), comment.getComponent().getClassName());
		assertEquals(id, comment.getStringExtra("dataid"));
		result(1111, 1111, new Intent().putExtra("size", "7").putExtra("dataid", id));
		assertEquals("7", text(shown(r), R.id.commentCount));

		String url = item(0).getImgUrl();
		assertTrue(waitFor(() -> Boolean.TRUE.equals(shown(0).findViewById(R.id.main_img).getTag(R.string.bigimg))));
		shown(0).findViewById(R.id.main_img).performClick();
		Intent big = shadowOf(feed).getNextStartedActivity();
		assertEquals(ShowBigPicture.class.getName(), big.getComponent().getClassName());
		assertEquals(url.replace("_6.jpg", "_2.jpg"), big.getStringExtra("imgPath"));
		int g = firstGif();
		String gifUrl = item(g).getImgUrl();
		assertTrue(waitFor(() -> Boolean.TRUE.equals(shown(g).findViewById(R.id.play).getTag(R.string.bigimg))));
		shown(g).findViewById(R.id.play).performClick();
		assertEquals(gifUrl.replace("_a_5.jpg", "_2.gif"), shadowOf(feed).getNextStartedActivity().getStringExtra("imgPath"));

		int ad = 0;
		while (!item(ad).isIs_ad())
			if (++ad == rows()) {
				int n = ad;
				scrollToEnd(list);
				assertTrue(waitFor(() -> rows() > n));
			}
		View adRow = shown(ad);
		assertEquals(View.GONE, adRow.findViewById(R.id.b_layout).getVisibility());
		assertEquals("去访问", text(adRow, R.id.adButton));
		adRow.findViewById(R.id.adButton).performClick();
		Intent visit = shadowOf(feed).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, visit.getAction());
		assertEquals(item(ad).getAd_url(), visit.getDataString());
	}

	// Job 8: no network and an empty cache: the dialog leads to the settings, back with Wi-Fi the feed loads; actions then say 网络不可用.
	@Test
	public void withoutNetworkTheDialogOffersSettings() {
		TestSupport.network(false);
		open();
		assertTrue(waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("网络不可用"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(feed).getNextStartedActivity().getAction());
		TestSupport.network(true);
		result(1111111, Activity.RESULT_CANCELED, null);
		assertTrue(waitFor(() -> rows() == 10));
		TestSupport.network(false);
		shown(0).findViewById(R.id.like_layout).performClick();
		assertEquals(feed.getString(R.string.nonet), TestSupport.toastText());
	}

	private void open() {
		controller = Robolectric.buildActivity(HomeGroup.class).setup();
		home = controller.get();
		feed = (NewSisterActivity) TestSupport.child(home, "new");
		list = (CustomListView) feed.findViewById(R.id.listview);
	}

	/** HomeGroup with the first page shown and its bubble gone. */
	private void start() {
		open();
		assertTrue(waitFor(() -> rows() > 0));
		assertTrue(waitFor(() -> feed.findViewById(R.id.f5_toast).getVisibility() == View.GONE));
	}

	private int rows() {
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - 2;
	}

	private CollectObject item(int i) {
		return (CollectObject) list.getAdapter().getItem(i + 1);
	}

	private List<String> wids() {
		List<String> w = new ArrayList<>();
		for (int i = 0; i < rows(); i++)
			w.add(item(i).getWid());
		return w;
	}

	/** The ids in the cache table, read as the list reads it: in batches of 10 below an id. */
	private List<String> cached() {
		List<String> w = new ArrayList<>();
		CollectDB db = new CollectDB(feed);
		for (List<CollectObject> b = db.queryMoreData(Integer.MAX_VALUE); !b.isEmpty(); b = db.queryMoreData(b.get(b.size() - 1).getId()))
			for (CollectObject c : b)
				w.add(c.getWid());
		return w;
	}

	/** Scrolls to the footer until all total posts show, each page the next ids under the last row, then the end text. */
	private void pageToTheEnd(int total) {
		int top = Integer.parseInt(item(0).getWid());
		while (rows() < total) {
			int before = rows();
			scrollToEnd(list);
			assertTrue(waitFor(() -> rows() == Math.min(before + 10, total)));
			assertEquals(String.valueOf(top - before), item(before).getWid());
		}
		scrollToEnd(list);
		assertTrue(waitFor(() -> "其他分类也很精彩的，看看去吧！".equals(text(list.getFootView(), R.id.message_list_more_tv))));
	}

	private int firstGif() {
		int i = 0;
		while (!"1".equals(item(i).getIs_gif()))
			i++;
		return i;
	}

	/** Scrolls post i into view and returns its row. */
	private View shown(int i) {
		list.setSelection(i + 1);
		assertTrue(waitFor(() -> !list.isLayoutRequested() && list.getFirstVisiblePosition() <= i + 1
				&& i + 1 <= list.getLastVisiblePosition()));
		return list.getChildAt(i + 1 - list.getFirstVisiblePosition());
	}

	/** Scrolls down to the footer and lets the list report that the scroll stopped. */
	private static void scrollToEnd(ListView lv) {
		lv.setSelection(lv.getAdapter().getCount() - 2);
		assertTrue(waitFor(() -> {
			lv.scrollListBy(200);
			return !lv.isLayoutRequested() && lv.getLastVisiblePosition() == lv.getAdapter().getCount() - 1;
		}));
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(lv, "mOnScrollListener");
		l.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** A finger pulls the list down well past its header and lets go. */
	private void pull() {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int y = 30; y <= 700; y += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
			idle();
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 720, MotionEvent.ACTION_UP, 100, 700, 0));
	}

	private void menu() {
		feed.findViewById(R.id.title_left_manager).performClick();
		assertEquals(View.VISIBLE, home.findViewById(R.id.left_layout).getVisibility());
		int x = ((AbsoluteLayout.LayoutParams) home.findViewById(R.id.content_layout).getLayoutParams()).x;
		assertEquals(feed.getWindowManager().getDefaultDisplay().getWidth() / 4 + 10, x);
	}

	/** The once-a-minute message of NewSisterActivity's poll thread. */
	private void tick() {
		((Handler) ReflectionHelpers.getField(feed, "handler")).sendEmptyMessage(18);
	}

	private void result(int request, int code, Intent data) {
		ReflectionHelpers.callInstanceMethod(feed, "onActivityResult", ClassParameter.from(int.class, request),
				ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data));
		idle();
	}

	private String bubble(int head, int n, int total) {
		return feed.getString(head) + n + feed.getString(R.string.f5_toast2) + total + feed.getString(R.string.f5_toast3);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static boolean waitFor(BooleanSupplier condition) {
		return TestSupport.waitFor(condition, 20000);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int total() throws Exception {
		return api("c", "data", "a", "list", "type", "19", "per", "1", "page", "1").getJSONObject("info").getInt("count");
	}

	private static JSONObject api(String... kv) throws Exception {
		return new JSONObject(TestSupport.server("api", kv));
	}
}
