/*
 * Robolectric tests for the category grid and one category's paged list, run against the stub
 * server through TestSupport. Helpers reach into ShowTagsDetailsActivity: adapter() unwraps the
 * HeaderViewListAdapter to count and read CollectObject rows. scrollToEnd() lays the list out tall
 * enough to show its footer and fires the idle scroll callback that asks for the next page. send()
 * posts a message straight to the activity's private "handler" field, so reply handling can be
 * tested with made-up data. page() fetches the server's first page for a tag and is the expected
 * data.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.CategoryActivity;
import com.dormetro.xiaohua.activity.CommendDetail;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.LoginActivity;
import com.dormetro.xiaohua.activity.ShowBigPicture;
import com.dormetro.xiaohua.activity.ShowTagsDetailsActivity;
import com.dormetro.xiaohua.activity.view.CustomListView;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The 分类 tab (CategoryActivity) and one category's list (ShowTagsDetailsActivity), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CategoryTest {
	/**
	 * The footer text shown once no further page will be loaded.
	 */
	private static final String END = "其他分类也很精彩的，看看去吧！";

	@Before
	public void setUp() {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Job 1: the grid shows the server's categories and counts; 冷笑话 opens its own first page under its title.
	@Test
	public void gridShowsCategoriesAndOpensOne() throws Exception {
		HomeGroup home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		home.findViewById(R.id.category_layout).performClick();
		// The category tab runs as HomeGroup's child registered as "category".
		CategoryActivity cat = (CategoryActivity) TestSupport.child(home, "category");
		GridView grid = (GridView) cat.findViewById(R.id.category_grid);
		assertTrue(TestSupport.waitFor(() -> grid.getAdapter() != null, 10000));
		// The server's tag list in grid order. The stub returns five tags.
		JSONArray tags = new JSONArray(TestSupport.server("api", "c", "tag", "a", "list", "type", "19"));
		assertEquals(5, grid.getAdapter().getCount());
		int leng = -1;
		for (int i = 0; i < 5; i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			String name = text(item, R.id.category_item_name_img);
			assertEquals(tags.getJSONObject(i).getString("content"), name);
			assertEquals(tags.getJSONObject(i).getString("count"), text(item, R.id.category_item_count));
			if ("冷笑话".equals(name)) {
				leng = i;
				// 冷笑话 must get its own drawable, checked by the resource it was created from.
				assertEquals(R.drawable.category_leng, shadowOf(((android.widget.ImageView) item
						.findViewById(R.id.category_item_img)).getDrawable()).getCreatedFromResId());
			}
		}
		// Earlier recorded starts are cleared, so the next one read is from this click.
		shadowOf(cat).clearNextStartedActivities();
		// Position and id are both leng, the grid index found above.
		grid.performItemClick(grid, leng, leng);
		Intent next = shadowOf(cat).getNextStartedActivity();
		assertEquals(ShowTagsDetailsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("冷笑话", next.getStringExtra("tag"));

		ShowTagsDetailsActivity list = Robolectric.buildActivity(ShowTagsDetailsActivity.class, next).setup().get();
		assertTrue(TestSupport.waitFor(() -> rows(list) > 0, 10000));
		assertEquals(R.drawable.title_leng, titleRes(list));
		JSONObject page1 = page("冷笑话");
		// A first page holds at most 10 rows, fewer when the category's total is smaller: a count
		// of 7 gives 7 rows.
		int n = Math.min(10, page1.getJSONObject("info").getInt("count"));
		assertEquals(n, rows(list));
		for (int i = 0; i < n; i++) {
			assertEquals(page1.getJSONArray("list").getJSONObject(i).getString("id"), row(list, i).getWid());
		}
	}

	// Job 2: the refresh button reloads page one from the server; the banner counts new posts against the last full load.
	@Test
	public void refreshReloadsPageOne() throws Exception {
		ShowTagsDetailsActivity list = load("搞笑");
		int total = page("搞笑").getJSONObject("info").getInt("count");
		scrollToEnd(list);
		// Page two is given up to 3 s to load and the result is ignored, so the refresh has more
		// than one page to cut back.
		TestSupport.waitFor(() -> rows(list) > 10, 3000);
		int love = row(list, 0).getLove();
		// Liking the first post on the server lets a higher love count in row 0 prove that the
		// refresh refetched.
		TestSupport.server("api", "c", "data", "a", "love", "id", row(list, 0).getWid());
		list.findViewById(R.id.refresh_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> row(list, 0).getLove() > love, 10000));
		// A refresh goes back to page one only: min(10, total) rows.
		assertEquals(Math.min(10, total), rows(list));
		// Nothing was added on the server, so the banner reports 0 new posts against the total.
		assertEquals(banner(list, 0, total), text(list.getWindow().getDecorView(), R.id.f5_toast));
	}

	// Job 3: scrolling to the end loads page after page up to info.page, then the footer says so; after a refresh, again.
	@Test
	public void scrollingLoadsPagesUntilThePageTotalAndAgainAfterARefresh() throws Exception {
		ShowTagsDetailsActivity list = load("搞笑");
		JSONObject info = page("搞笑").getJSONObject("info");
		int pages = info.getInt("page");
		int count = info.getInt("count");
		assertTrue("搞笑 needs more than one page of posts", pages > 1);
		for (int p = 2; p <= pages; p++) {
			// After page p the list holds min(count, 10p). With count 23 and 3 pages: 20 after
			// page 2, 23 after page 3.
			int want = Math.min(count, p * 10);
			scrollToEnd(list);
			assertTrue(TestSupport.waitFor(() -> rows(list) == want, 10000));
		}
		scrollToEnd(list);
		// A scroll past info.page loads nothing and shows END in the footer.
		assertTrue(TestSupport.waitFor(() -> END.equals(footer(list)), 5000));
		assertEquals(count, rows(list));
		list.findViewById(R.id.refresh_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> rows(list) == 10, 10000));
		scrollToEnd(list);
		// The refresh resets paging, so one scroll loads page two again: min(count, 20).
		assertTrue(TestSupport.waitFor(() -> rows(list) == Math.min(count, 20), 10000));
	}

	// Job 4: collect, like, comment, big picture and forward on a row, as in the newest feed.
	@Test
	public void rowActionsWork() throws Exception {
		ShowTagsDetailsActivity list = load("搞笑");
		int pos = 0;
		// Picture rows with is_gif not "0" are skipped. The loop relies on the page containing
		// such a row.
		while (!"0".equals(row(list, pos).getIs_gif())) {
			pos++;
		}
		final int p = pos;
		String wid = row(list, p).getWid();
		JSONObject before = TestSupport.post(wid);
		int love = row(list, p).getLove();
		CollectDB db = new CollectDB(list);
		// The post must not be collected yet, or the +1 checks on favourite below would not hold.
		assertFalse(db.contentIsExist("collectTable", wid));

		rowView(list, p).findViewById(R.id.col_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> db.contentIsExist("collectTable", wid), 10000));
		assertEquals(before.getInt("favourite") + 1, TestSupport.post(wid).getInt("favourite"));
		assertEquals(list.getString(R.string.collected), text(rowView(list, p), R.id.collect));

		rowView(list, p).findViewById(R.id.like_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> db.loveIsExist(wid), 10000));
		assertEquals(before.getInt("love") + 1, TestSupport.post(wid).getInt("love"));
		assertEquals((love + 1) + "", text(rowView(list, p), R.id.likeCount));

		Intent comment = clicked(list, p, R.id.comment_layout);
		assertEquals(CommendDetail.class.getName(), comment.getComponent().getClassName());
		assertEquals(wid, comment.getStringExtra("dataid"));
		// This plays CommendDetail returning 1111 with size "7". The row's comment count must show
		// it.
		shadowOf(list).receiveResult(comment, 1111, new Intent().putExtra("size", "7").putExtra("dataid", wid));
		assertEquals("7", text(rowView(list, p), R.id.commentCount));

		// main_img is tagged TRUE under R.string.bigimg once its picture is ready. Only then does
		// a click open ShowBigPicture.
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(
				rowView(list, p).findViewById(R.id.main_img).getTag(R.string.bigimg)), 10000));
		Intent big = clicked(list, p, R.id.main_img);
		assertEquals(ShowBigPicture.class.getName(), big.getComponent().getClassName());
		assertNotNull(big.getStringExtra("imgPath"));

		Intent forward = clicked(list, p, R.id.forward_layout);
		// A forward with no one logged in opens LoginActivity, which carries the post id for the
		// share.
		assertEquals(LoginActivity.class.getName(), forward.getComponent().getClassName());
		assertEquals("forward", forward.getStringExtra("type"));
		assertEquals(wid, forward.getStringExtra("dataid"));
	}

	// Job 5: the back key and the title's back button close the list.
	@Test
	public void backClosesTheList() {
		// These checks need no data, so the network is off and no load can finish.
		TestSupport.network(false);
		ShowTagsDetailsActivity list = open("搞笑");
		// Both key down and key up are sent, so the activity sees a complete back press.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());
		ShowTagsDetailsActivity other = open("搞笑");
		other.findViewById(R.id.title_left_btn).performClick();
		assertTrue(other.isFinishing());
	}

	// Rule: a known tag gets its own title image, any other tag the main title.
	@Test
	public void titleImageForKnownAndUnknownTag() {
		TestSupport.network(false);
		assertEquals(R.drawable.title_nvxing, titleRes(open("女性笑话")));
		assertEquals(R.drawable.title_main, titleRes(open("无此分类")));
	}

	// Rule (code 5): another page is asked for only below the page total and below the full count.
	@Test
	public void pagingStopsAtThePageTotal() throws Exception {
		ShowTagsDetailsActivity list = load("搞笑");
		int n = rows(list);
		JSONObject reply = page("搞笑");
		// The altered reply claims one page but n + 10 posts, so the page total alone must stop
		// paging and the rows stay at n.
		reply.getJSONObject("info").put("page", 1).put("count", n + 10);
		send(list, 14, reply.toString());
		scrollToEnd(list);
		assertEquals(END, footer(list));
		assertEquals(n, rows(list));

		ShowTagsDetailsActivity full = load("搞笑");
		// Now five pages are claimed but the count equals the rows already shown, so the full
		// count alone must stop paging.
		reply.getJSONObject("info").put("page", 5).put("count", n);
		send(full, 14, reply.toString());
		scrollToEnd(full);
		assertEquals(END, footer(full));
	}

	// Rule (code 15): new posts = current total less the total of the last full load, which a refresh keeps.
	@Test
	public void newPostsAreCountedAgainstTheLastFullLoad() throws Exception {
		ShowTagsDetailsActivity list = load("搞笑");
		JSONObject reply = page("搞笑");
		int total = reply.getJSONObject("info").getInt("count");
		// With a total of 50, a count of 58 shows 8 new against 50. The next reply, 53, shows 3
		// against the same 50, because code 15 leaves the base unchanged.
		reply.getJSONObject("info").put("count", total + 8);
		send(list, 15, reply.toString());
		assertEquals(banner(list, 8, total), text(list.getWindow().getDecorView(), R.id.f5_toast));
		reply.getJSONObject("info").put("count", total + 3);
		send(list, 15, reply.toString());
		assertEquals(banner(list, 3, total), text(list.getWindow().getDecorView(), R.id.f5_toast));
	}

	// Rule: a first load or a pull refresh that gets no reply toasts, and closes the dialog or the header.
	@Test
	public void failedLoadOrRefreshClosesDialogAndHeader() throws Exception {
		List<Runnable> held = new ArrayList<>();
		// AsyncTasks are held instead of run, so the first load starts only after the network is
		// switched off.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		ShowTagsDetailsActivity list = open("搞笑");
		TestSupport.network(false);
		// The held first load runs now with no network, and must toast and dismiss its dialog.
		held.forEach(Runnable::run);
		assertTrue(TestSupport.waitFor(() -> "获取数据失败！".equals(TestSupport.toastText()), 5000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// null restores normal AsyncTask execution for the refresh below.
		ShadowPausedAsyncTask.overrideExecutor(null);
		TestSupport.network(true);
		list.findViewById(R.id.refresh_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> rows(list) > 0, 10000));
		TestSupport.network(false);
		// Toasts are reset so the earlier failure toast, with the same text, cannot satisfy the
		// wait.
		ShadowToast.reset();
		CustomListView lv = (CustomListView) list.findViewById(R.id.listview);
		lv.onRefreshByClick();
		assertTrue(TestSupport.waitFor(() -> "获取数据失败！".equals(TestSupport.toastText()), 5000));
		// After the failed pull refresh the header must fall back to its pull label.
		assertEquals(list.getString(R.string.pull_to_refresh_pull_label), text(lv, R.id.head_tipsTextView));
	}

	// Rule: without network the grid toasts 网络不可用; an empty reply toasts that loading failed.
	@Test
	public void categoryToastsWithoutNetworkOrData() throws Exception {
		TestSupport.network(false);
		CategoryActivity cat = Robolectric.buildActivity(CategoryActivity.class).setup().get();
		assertEquals(cat.getString(R.string.nonet), TestSupport.toastText());
		// An empty array handed in as message 1 must toast and leave the grid without an adapter.
		send(cat, 1, "[]");
		assertEquals("加载数据失败，稍后重试", TestSupport.toastText());
		assertNull(((GridView) cat.findViewById(R.id.category_grid)).getAdapter());
	}

	private static ShowTagsDetailsActivity open(String tag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowTagsDetailsActivity.class);
		return Robolectric.buildActivity(ShowTagsDetailsActivity.class, intent.putExtra("tag", tag)).setup().get();
	}

	private static ShowTagsDetailsActivity load(String tag) {
		ShowTagsDetailsActivity list = open(tag);
		assertTrue(TestSupport.waitFor(() -> rows(list) > 0, 10000));
		return list;
	}

	private static BaseAdapter adapter(Activity list) {
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// The list has a footer view, so its adapter is a HeaderViewListAdapter wrapping the row
		// adapter. It is null before the first load.
		return lv.getAdapter() == null ? null
				: (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	private static int rows(Activity list) {
		// Returns 0 until an adapter is set, so waits can poll before the first load lands.
		return adapter(list) == null ? 0 : adapter(list).getCount();
	}

	private static CollectObject row(Activity list, int i) {
		return (CollectObject) adapter(list).getItem(i);
	}

	private static View rowView(Activity list, int i) {
		// A new row view is built on each call, so it reflects the row's current state and not a
		// recycled view.
		return adapter(list).getView(i, null, (ListView) list.findViewById(R.id.listview));
	}

	private static Intent clicked(Activity list, int i, int id) {
		shadowOf(list).clearNextStartedActivities();
		rowView(list, i).findViewById(id).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	/** Lays the list out tall enough to show its last row (the footer) and reports the scroll as the list would. */
	private static void scrollToEnd(ShowTagsDetailsActivity list) {
		ListView lv = (ListView) list.findViewById(R.id.listview);
		// An exact 480 by 100000 px layout fits every row and the footer, so the last visible
		// position is the end of the list.
		lv.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(100000, MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 100000);
		// The activity's scroll listener is called directly with the idle state, the same call a
		// finished scroll would make.
		list.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		TestSupport.waitFor(() -> true, 0);
	}

	private static String footer(ShowTagsDetailsActivity list) {
		return text(((CustomListView) list.findViewById(R.id.listview)).getFootView(), R.id.message_list_more_tv);
	}

	private static int titleRes(Activity list) {
		// The title image is the background of title_center_img, identified by the resource it was
		// created from.
		return shadowOf(list.findViewById(R.id.title_center_img).getBackground()).getCreatedFromResId();
	}

	private static String banner(Activity a, int news, int total) {
		// The banner joins three string resources around the new-post count and the base total.
		return a.getString(R.string.f5_toast4) + news + a.getString(R.string.f5_toast2) + total
				+ a.getString(R.string.f5_toast3);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** Hands a reply to the activity's handler, as its own threads do. */
	private static void send(Activity a, int what, String obj) throws Exception {
		// The field is looked up on the concrete class by the name "handler". The call throws if
		// the activity has no such field.
		Field f = a.getClass().getDeclaredField("handler");
		f.setAccessible(true);
		Handler h = (Handler) f.get(a);
		// The reply string travels as msg.obj, the way a loaded reply reaches the activity.
		h.sendMessage(h.obtainMessage(what, obj));
		TestSupport.waitFor(() -> true, 0);
	}

	private static JSONObject page(String tag) throws Exception {
		// The query for a tag's first page, ten posts per page, with maxid empty.
		return new JSONObject(TestSupport.server("api", "c", "data", "a", "list", "tag", tag, "type", "19", "maxid", "",
				"per", "10", "page", "1"));
	}
}
