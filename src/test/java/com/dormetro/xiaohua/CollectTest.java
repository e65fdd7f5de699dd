package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.CollectActivity;
import com.dormetro.xiaohua.activity.CommendDetail;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.ShowBigPicture;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The 收藏 tab (CollectActivity) inside HomeGroup, filled through the feed's collect action. */
@RunWith(RobolectricTestRunner.class)
public class CollectTest {
	HomeGroup home;
	CollectDB db;

	@Before
	public void setUp() {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		db = new CollectDB(home);
		assertTrue(TestSupport.waitFor(() -> feed().getCount() > 3, 10000));
	}

	// Job 1: the tab lists the collected posts newest collected first, bound like feed rows, and reads them again on return.
	@Test
	public void listsCollectedPostsNewestFirstAndReadsThemAgain() {
		String a = collect(0), b = collect(1);
		CollectActivity c = tab();
		assertEquals(2, list(c).getCount());
		CollectObject post = (CollectObject) list(c).getItem(0);
		assertEquals(b, post.getWid());
		assertEquals(a, ((CollectObject) list(c).getItem(1)).getWid());
		assertTrue(post.getImgUrl().startsWith("http"));
		View row = row(c, 0);
		assertEquals(post.getName(), text(row, R.id.writerName));
		assertEquals(post.getContent(), text(row, R.id.content));
		assertEquals(SisterUtil.formateDate(c, post.getAddtime()), text(row, R.id.addtime));
		assertEquals(post.getComment(), text(row, R.id.commentCount));
		assertEquals(post.getLove() + "", text(row, R.id.likeCount));

		home.findViewById(R.id.new_layout).performClick();
		String d = collect(2);
		home.findViewById(R.id.collect_layout).performClick();
		assertEquals(3, list(c).getCount());
		assertEquals(d, ((CollectObject) list(c).getItem(0)).getWid());
	}

	// Job 2: with nothing collected the screen says so, and a tap there brings HomeGroup back to 最新.
	@Test
	public void emptyTipsLeadBackToNewest() {
		CollectActivity c = tab();
		View tips = c.findViewById(R.id.empty_tips);
		assertEquals(View.VISIBLE, tips.getVisibility());
		assertEquals(View.GONE, c.findViewById(R.id.listview_collect).getVisibility());
		tips.performClick();
		assertTrue(TestSupport.waitFor(() -> home.findViewById(R.id.new_layout).isSelected(), 5000));
		assertFalse(home.findViewById(R.id.collect_layout).isSelected());
	}

	// Job 3 and rule: 已收藏 on the row; a tap cancels the collection, its row and its saved picture.
	@Test
	public void cancelRemovesRowAndFile() {
		String a = collect(0), b = collect(1);
		CollectActivity c = tab();
		File fileA = file((CollectObject) list(c).getItem(1));
		assertTrue(fileA.exists());
		View row = row(c, 1);
		assertEquals(c.getString(R.string.collected), text(row, R.id.collect));
		row.findViewById(R.id.col_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> list(c).getCount() == 1, 5000));
		assertEquals(b, ((CollectObject) list(c).getItem(0)).getWid());
		assertEquals(c.getString(R.string.collect_cancel), TestSupport.toastText());
		assertFalse(db.contentIsExist("collectTable", a));
		assertFalse(fileA.exists());
	}

	// Job 4 and rule: 评论's returned count, 喜欢 and 转发 update the row and are written back to the table.
	@Test
	public void commentLoveAndRepostUpdateRowAndTable() throws Exception {
		JSONObject user = new JSONObject(TestSupport.server("user", "c", "user", "a", "binding", "account", "qqcol",
				"type", "qq", "token", "tok1"));
		home.getSharedPreferences("weiboprefer", 0).edit().putString("id", user.getString("id"))
				.putString("locallogin", "true").commit();
		db.addWeibo(user.getString("id"), "qq_uid=qqcol;qq_token=tok1", "tenct");
		String wid = collect(0);
		CollectActivity c = tab();
		CollectObject before = stored(wid);
		int serverRepost = TestSupport.post(wid).getInt("repost");

		shadowOf(c).clearNextStartedActivities();
		row(c, 0).findViewById(R.id.comment_layout).performClick();
		Intent comment = shadowOf(c).getNextStartedActivity();
		assertEquals(CommendDetail.class.getName(), comment.getComponent().getClassName());
		assertEquals(wid, comment.getStringExtra("dataid"));
		shadowOf(c).receiveResult(comment, 1111, new Intent().putExtra("size", "57").putExtra("dataid", wid));
		assertEquals("57", text(row(c, 0), R.id.commentCount));
		assertEquals("57", stored(wid).getComment());

		row(c, 0).findViewById(R.id.like_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> text(row(c, 0), R.id.likeCount).equals((before.getLove() + 1) + ""), 10000));
		assertEquals(before.getLove() + 1, stored(wid).getLove());

		row(c, 0).findViewById(R.id.forward_layout).performClick();
		String forwarded = (Integer.parseInt(before.getRepost()) + 1) + "";
		assertTrue(TestSupport.waitFor(() -> c.getString(R.string.forwardsuccess).equals(TestSupport.toastText()), 10000));
		assertEquals(forwarded, text(row(c, 0), R.id.forwardCount));
		assertEquals(forwarded, stored(wid).getRepost());
		assertEquals(serverRepost + 1, TestSupport.post(wid).getInt("repost"));
	}

	// Job 5: a tap on a picture opens ShowBigPicture with its url, and offline with the saved file.
	@Test
	public void pictureOpensBigPictureOnlineAndOffline() {
		collect(0);
		CollectActivity c = tab();
		CollectObject post = (CollectObject) list(c).getItem(0);
		assertEquals(post.getImgUrl(), bigPicture(c));

		TestSupport.network(false);
		home.findViewById(R.id.new_layout).performClick();
		home.findViewById(R.id.collect_layout).performClick();
		assertEquals(file(post).getPath(), bigPicture(c));
	}

	// Job 6 and rule: manage marks and unmarks pictures, 全选 and 取消 mark all or none, delete removes the marked only.
	@Test
	public void manageDeletesTheMarkedPostsOnly() {
		String a = collect(0), b = collect(1), d = collect(2);
		CollectActivity c = tab();
		File fileB = file((CollectObject) list(c).getItem(1));
		c.findViewById(R.id.title_right_manage).performClick();
		GridView grid = (GridView) c.findViewById(R.id.gv_collect);
		tap(grid, 0);
		tap(grid, 1);
		tap(grid, 0);
		assertEquals("GVG", marks(grid));
		c.findViewById(R.id.select_all).performClick();
		assertEquals("VVV", marks(grid));
		c.findViewById(R.id.cancel_all).performClick();
		assertEquals("GGG", marks(grid));
		tap(grid, 0);
		tap(grid, 1);
		c.findViewById(R.id.title_right_del_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> c.findViewById(R.id.listview_collect) != null, 5000));
		assertEquals(c.getString(R.string.delete_success), TestSupport.toastText());
		assertEquals(1, list(c).getCount());
		assertEquals(a, ((CollectObject) list(c).getItem(0)).getWid());
		assertFalse(db.contentIsExist("collectTable", b));
		assertFalse(db.contentIsExist("collectTable", d));
		assertFalse(fileB.exists());
		assertTrue(file((CollectObject) list(c).getItem(0)).exists());
	}

	// Rule: offline the saved files are shown, and a post whose file is gone is dropped from the collection.
	@Test
	public void offlineDropsPostWhoseFileIsGone() {
		String a = collect(0), b = collect(1);
		CollectActivity c = tab();
		File fileB = file((CollectObject) list(c).getItem(0));
		File fileA = file((CollectObject) list(c).getItem(1));
		assertTrue(fileB.delete());
		TestSupport.network(false);
		home.findViewById(R.id.new_layout).performClick();
		home.findViewById(R.id.collect_layout).performClick();
		assertEquals(1, list(c).getCount());
		assertEquals(a, ((CollectObject) list(c).getItem(0)).getWid());
		assertEquals(fileA.getPath(), ((CollectObject) list(c).getItem(0)).getImgUrl());
		assertFalse(db.contentIsExist("collectTable", b));
	}

	// Rule: a post's text keeps its % and + in the collection and the cache; collecting it twice stores it once.
	@Test
	public void textKeepsPercentAndPlusAndCollectingTwiceStoresOnce() {
		CollectObject post = (CollectObject) feed().getItem(0);
		post.setContent("电量1%，充电+重启");
		db.addCollect(post, "19");
		db.addCollect(post, "19");
		List<CollectObject> rows = db.query("collectTable", true, "id desc");
		assertEquals(1, rows.size());
		assertEquals("电量1%，充电+重启", rows.get(0).getContent());
		db.deleteCache();
		db.insert(new ArrayList<>(List.of(post)), "cacheTable");
		assertEquals("电量1%，充电+重启", db.queryMoreData(Integer.MAX_VALUE).get(0).getContent());
	}

	private BaseAdapter feed() {
		ListView lv = (ListView) TestSupport.child(home, "new").findViewById(R.id.listview);
		return lv.getAdapter() == null ? new android.widget.ArrayAdapter<String>(home, 0)
				: (BaseAdapter) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/** Collects the i-th still (not gif) post of the feed through its row's collect action. */
	private String collect(int i) {
		ListView lv = (ListView) TestSupport.child(home, "new").findViewById(R.id.listview);
		int pos = -1;
		for (int n = 0; n <= i; n++) {
			do {
				pos++;
			} while (!"0".equals(((CollectObject) feed().getItem(pos)).getIs_gif()));
		}
		String wid = ((CollectObject) feed().getItem(pos)).getWid();
		feed().getView(pos, null, lv).findViewById(R.id.col_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> db.contentIsExist("collectTable", wid), 10000));
		return wid;
	}

	private CollectActivity tab() {
		home.findViewById(R.id.collect_layout).performClick();
		return (CollectActivity) TestSupport.child(home, "collect");
	}

	private static BaseAdapter list(Activity c) {
		return (BaseAdapter) ((ListView) c.findViewById(R.id.listview_collect)).getAdapter();
	}

	private static View row(Activity c, int i) {
		return list(c).getView(i, null, (ListView) c.findViewById(R.id.listview_collect));
	}

	/** The saved picture of a collected post: its url's last segment under the SD card's xiaohua folder. */
	private static File file(CollectObject post) {
		String url = post.getImgUrl();
		return new File(Environment.getExternalStorageDirectory(), "xiaohua/" + url.substring(url.lastIndexOf("/") + 1));
	}

	private CollectObject stored(String wid) {
		for (CollectObject o : db.query("collectTable", true, "id desc")) {
			if (wid.equals(o.getWid())) {
				return o;
			}
		}
		return null;
	}

	/** Waits for the first row's picture and taps it; returns the picture ShowBigPicture is asked to show. */
	private static String bigPicture(Activity c) {
		assertTrue(TestSupport.waitFor(() -> Boolean.TRUE.equals(
				row(c, 0).findViewById(R.id.main_img).getTag(R.string.bigimg)), 10000));
		shadowOf(c).clearNextStartedActivities();
		row(c, 0).findViewById(R.id.main_img).performClick();
		Intent big = shadowOf(c).getNextStartedActivity();
		assertEquals(ShowBigPicture.class.getName(), big.getComponent().getClassName());
		return big.getStringExtra("imgPath");
	}

	private static void tap(GridView grid, int i) {
		grid.performItemClick(null, i, i);
	}

	/** V for a marked picture, G for an unmarked one. */
	private static String marks(GridView grid) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View item = grid.getAdapter().getView(i, null, grid);
			s.append(item.findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE ? "V" : "G");
		}
		return s.toString();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
