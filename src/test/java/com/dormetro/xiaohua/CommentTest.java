/*
 * Drives CommendDetail under Robolectric against the stub server that TestSupport reaches,
 * checking its list, paging, sending, sharing and the result it hands back. Each test first sets
 * server state through the app's own server calls, then opens the screen with open() and acts on
 * its views. It checks outcomes in three places: toasts, the ListView adapter, and the post's
 * comment or repost count read back from the server. Login state lives only in the "weiboprefer"
 * preferences that prefs() returns, so a test that sends must store an id and locallogin there
 * first. Sends are synchronised by waiting for a new toast.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.AccountActivity;
import com.dormetro.xiaohua.activity.CommendDetail;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.LoginActivity;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** CommendDetail lists, pages, writes and shares comments, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	/**
	 * The footer text the screen shows once no older page is left; the paging loop stops on it.
	 */
	private static final String END = "没有更早的啦，你也点评一下吧";

	@Before
	public void setUp() {
		// Every test needs the network marked up and external storage mounted before any activity
		// is built, so both are set before each test.
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Job 1: newest first with avatar, name, text and time; scrolling to the end loads the next pages
	// until the footer says there are no more; a comment sent then shows page one again, with it on top.
	@Test
	public void listsNewestFirstPagesToTheEndAndSendingShowsPageOne() throws Exception {
		// A fresh user per run, so the name check below cannot match a row left by an earlier run.
		JSONObject user = user();
		String mark = "最新评论" + System.nanoTime();
		// Tops post 1002 up to at least eleven comments, so the footer loop below has further
		// pages to load; the unique marker is sent last so it must be the newest row.
		while (comments("1002") < 11) {
			comment(user.getString("id"), "凑够一页的评论");
		}
		comment(user.getString("id"), mark);
		int total = comments("1002");

		CommendDetail detail = open("1002");
		ListView list = (ListView) detail.findViewById(R.id.listview);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 10000));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(mark, text(row, R.id.content));
		assertEquals(user.getString("username"), text(row, R.id.user_name));
		// The marker was sent moments ago, so its time is expected to be the "today" string
		// followed by a space and the time.
		assertTrue(text(row, R.id.commendtime).startsWith(detail.getString(R.string.today) + " "));
		assertTrue(TestSupport.waitFor(() -> {
			// Reads the first laid-out child, whose avatar loads asynchronously; the wait passes
			// only once the drawable is a bitmap not created from default_icon.
			ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.thume_img);
			return icon.getDrawable() instanceof BitmapDrawable
					&& shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_icon;
		}, 10000));

		TextView foot = (TextView) detail.findViewById(R.id.message_list_more_tv);
		// At most ten scroll rounds. Each round waits until either the row count grows or the end
		// text appears, so a stalled page load cannot loop forever.
		for (int i = 0; i < 10 && !END.equals(foot.getText().toString()); i++) {
			int before = list.getCount();
			scrollToEnd(detail, list);
			TestSupport.waitFor(() -> list.getCount() > before || END.equals(foot.getText().toString()), 10000);
		}
		assertEquals(END, foot.getText().toString());
		// The ListView count includes the footer row, so total comments equals the count minus
		// one.
		assertEquals(total, list.getCount() - 1);

		// Stores the user as logged in before sending; without it, 发送 would open LoginActivity
		// instead, as the next test shows.
		prefs().edit().putString("id", user.getString("id")).putString("locallogin", "true").commit();
		detail.findViewById(R.id.showComment).performClick();
		((EditText) detail.findViewById(R.id.commend)).setText(mark + "之后");
		sendAndWait(detail);
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() > 1
				&& (mark + "之后").equals(text(list.getAdapter().getView(0, null, list), R.id.content)), 10000));
	}

	// Job 1: a post without comments shows emptyTips instead of the list.
	@Test
	public void postWithoutCommentsShowsEmptyTips() throws Exception {
		assertEquals(0, comments("1020"));
		CommendDetail detail = open("1020");
		View tips = detail.findViewById(R.id.emptyTips);
		assertTrue(TestSupport.waitFor(() -> tips.getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, detail.findViewById(R.id.listview).getVisibility());
	}

	// Job 2: logged out, 发送 opens LoginActivity; after the Sina login the comment is sent, the panel
	// closes and the reloaded list starts with it.
	@Test
	public void loggedOutSendLogsInThenSends() throws Exception {
		// The server count before sending; it must grow by exactly one once the login and send are
		// done.
		int before = comments("1005");
		CommendDetail detail = open("1005");
		ListView list = (ListView) detail.findViewById(R.id.listview);
		// Only waits for the first load; the result is not asserted, since this test is about
		// sending.
		TestSupport.waitFor(() -> list.getAdapter() != null, 10000);
		detail.findViewById(R.id.showComment).performClick();
		View panel = detail.findViewById(R.id.writecommendlayout);
		assertEquals(View.VISIBLE, panel.getVisibility());
		String words = "登录以后再来评论" + System.nanoTime();
		((EditText) detail.findViewById(R.id.commend)).setText(words);
		detail.findViewById(R.id.comment_send).performClick();

		// A logged-out send must start LoginActivity for a result, with type "comment".
		IntentForResult toLogin = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), toLogin.intent.getComponent().getClassName());
		assertEquals("comment", toLogin.intent.getStringExtra("type"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		login.findViewById(R.id.btn_sina).performClick();
		// Plays Sina's redirect to the callback with a token in the fragment; the nanoTime uid
		// gives each run a new account on the server.
		authorise(login, AccountActivity.CALLBACK + "#access_token=c1&expires_in=3600&uid=cacct" + System.nanoTime());
		assertTrue(login.isFinishing());
		// Hands the finished login's result back to CommendDetail, which then has to store
		// locallogin as "true" before the send below can go through.
		shadowOf(detail).receiveResult(toLogin.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertTrue(TestSupport.waitFor(() -> "true".equals(prefs().getString("locallogin", "")), 10000));

		sendAndWait(detail);
		assertEquals(detail.getString(R.string.sendsuccess), TestSupport.toastText());
		assertEquals(View.GONE, panel.getVisibility());
		assertTrue(TestSupport.waitFor(() -> list.getAdapter().getCount() > 1
				&& words.equals(text(list.getAdapter().getView(0, null, list), R.id.content)), 10000));
		assertEquals(before + 1, comments("1005"));
	}

	// Job 3: with a bound Sina account the panel selects it, and the comment is also shared there.
	@Test
	public void boundAccountSharesTheComment() throws Exception {
		JSONObject user = user();
		String id = user.getString("id");
		prefs().edit().putString("id", id).putString("locallogin", "true").commit();
		CollectDB db = new CollectDB(RuntimeEnvironment.getApplication());
		// Binds a Sina account in the local table with a token valid for one hour ahead. The open
		// panel is then expected to preselect sinaBtn and btn_tongshi.
		db.addWeibo(id, "weibo_uid=" + user.getString("weibo_uid") + ";weibo_token=tk##;", "sina");
		db.updateSinaTokenValidity(id, System.currentTimeMillis() + 3600000L);
		// The server's repost count is read first because the share to the bound account adds one
		// to it (checked at the end).
		int reposts = TestSupport.post("1006").getInt("repost"), before = comments("1006");

		CommendDetail detail = open("1006");
		detail.findViewById(R.id.showComment).performClick();
		assertTrue(detail.findViewById(R.id.sinaBtn).isSelected());
		assertTrue(detail.findViewById(R.id.btn_tongshi).isSelected());
		assertFalse(detail.findViewById(R.id.tenctBtn).isSelected());
		((EditText) detail.findViewById(R.id.commend)).setText("评论同时分享到微博");
		sendAndWait(detail);
		assertEquals(detail.getString(R.string.sendsuccess), TestSupport.toastText());
		assertEquals(before + 1, comments("1006"));
		assertTrue(TestSupport.waitFor(() -> TestSupport.post("1006").optInt("repost") == reposts + 1, 10000));
	}

	// Job 4: from a feed row, a sent comment and the back key (first closing the panel) return the new
	// count with 1111, and the row shows it.
	@Test
	public void backReturnsNewCountToTheFeedRow() throws Exception {
		// Logs in first, so the send from the feed row goes straight through instead of to
		// LoginActivity.
		loggedIn();
		HomeGroup home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		ListView feed = (ListView) TestSupport.child(home, "new").findViewById(R.id.listview);
		assertTrue(TestSupport.waitFor(() -> feed.getAdapter() != null && feed.getAdapter().getCount() > 3, 15000));
		CollectObject post = (CollectObject) feed.getAdapter().getItem(1);
		feed.getAdapter().getView(1, null, feed).findViewById(R.id.comment_layout).performClick();
		IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		assertEquals(CommendDetail.class.getName(), started.intent.getComponent().getClassName());

		CommendDetail detail = Robolectric.buildActivity(CommendDetail.class, started.intent).setup().get();
		detail.findViewById(R.id.showComment).performClick();
		((EditText) detail.findViewById(R.id.commend)).setText("从列表进来的评论");
		sendAndWait(detail);
		// Reopens the panel, so the first back key only closes it and leaves the activity running;
		// the second back finishes it.
		detail.findViewById(R.id.showComment).performClick();
		back(detail);
		assertEquals(View.GONE, detail.findViewById(R.id.writecommendlayout).getVisibility());
		assertFalse(detail.isFinishing());
		back(detail);
		assertTrue(detail.isFinishing());
		assertEquals(1111, shadowOf(detail).getResultCode());
		Intent result = shadowOf(detail).getResultIntent();
		// The expected size is the server's count after the send, which CommendDetail must return
		// as a string extra.
		String size = String.valueOf(comments(post.getWid()));
		assertEquals(post.getWid(), result.getStringExtra("dataid"));
		assertEquals(size, result.getStringExtra("size"));

		// The group hands a child's result to that child (Robolectric records no child id, so give it there).
		shadowOf(TestSupport.child(home, "new")).receiveResult(started.intent, 1111, result);
		// The child's result handler writes the count into the row's CollectObject. The row shows
		// it, capped as "99+" above 99, e.g. 120 shows "99+" and 57 shows "57".
		assertEquals(size, post.getComment());
		assertEquals(Integer.parseInt(size) > 99 ? "99+" : size,
				text(feed.getAdapter().getView(1, null, feed), R.id.commentCount));
	}

	// Rule: at least 5 and at most 140 characters; 4 and 141 are refused with their toasts, 5 and 140 are sent.
	@Test
	public void lengthLimitsAtTheirEdges() throws Exception {
		// Logged in, so only the length rule can refuse a send here.
		loggedIn();
		int before = comments("1007");
		CommendDetail detail = open("1007");
		detail.findViewById(R.id.showComment).performClick();
		EditText edit = (EditText) detail.findViewById(R.id.commend);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 141; i++) {
			// 141 distinct characters counting up from U+4E00, one past the 140 limit; its first
			// 140 are sent later as the upper edge.
			sb.append((char) ('一' + i));
		}
		// Four characters, one short of the minimum. The refusal is a toast only, so the server
		// count must not move.
		edit.setText("四个字啊");
		detail.findViewById(R.id.comment_send).performClick();
		assertEquals("发表时，至少需要5个字", TestSupport.toastText());
		edit.setText(sb.toString());
		detail.findViewById(R.id.comment_send).performClick();
		// The over-limit toast names the excess: 141 − 140 = 1.
		assertEquals("您输入的文字超出限制1个字，请重新输入", TestSupport.toastText());
		assertEquals(before, comments("1007"));

		// Five characters, the lowest length that is sent; with the 140 below, the server count
		// must rise by two.
		edit.setText("刚好五个字");
		sendAndWait(detail);
		assertEquals(detail.getString(R.string.sendsuccess), TestSupport.toastText());
		detail.findViewById(R.id.showComment).performClick();
		edit.setText(sb.substring(0, 140));
		sendAndWait(detail);
		assertEquals(detail.getString(R.string.sendsuccess), TestSupport.toastText());
		assertEquals(before + 2, comments("1007"));
	}

	// Rule: the reply to a sent comment: result 0 keeps its count for the way back (title button);
	// another result (here the server refusing an unknown user) and a reply without result toast sendfail.
	@Test
	public void sendReplyHandling() throws Exception {
		// An id the server does not know, so the real send gets a refusing reply, toasts sendfail
		// and leaves the panel open.
		prefs().edit().putString("id", "987654").putString("locallogin", "true").commit();
		CommendDetail detail = open("1008");
		detail.findViewById(R.id.showComment).performClick();
		((EditText) detail.findViewById(R.id.commend)).setText("没有这个用户的评论");
		sendAndWait(detail);
		assertEquals(detail.getString(R.string.sendfail), TestSupport.toastText());
		assertEquals(View.VISIBLE, detail.findViewById(R.id.writecommendlayout).getVisibility());

		// The screen's private handler, used to post send replies directly with what value 3.
		Handler handler = handler(detail);
		int shown = ShadowToast.shownToastCount();
		// An empty reply body carries no result and must still produce exactly one sendfail toast.
		handler.obtainMessage(3, "").sendToTarget();
		// A zero-length wait, which gives the handler its turn to process the posted message
		// before the toast count is read.
		TestSupport.waitFor(() -> false, 0);
		assertEquals(shown + 1, ShadowToast.shownToastCount());
		assertEquals(detail.getString(R.string.sendfail), TestSupport.toastText());

		// Result "0" counts as success: the panel closes and the reply's count, 42, is what the
		// title button later returns in "size".
		handler.obtainMessage(3, "{\"result\":\"0\",\"count\":\"42\"}").sendToTarget();
		TestSupport.waitFor(() -> false, 0);
		assertEquals(detail.getString(R.string.sendsuccess), TestSupport.toastText());
		assertEquals(View.GONE, detail.findViewById(R.id.writecommendlayout).getVisibility());
		detail.findViewById(R.id.title_left_btn).performClick();
		assertTrue(detail.isFinishing());
		assertEquals(1111, shadowOf(detail).getResultCode());
		assertEquals("42", shadowOf(detail).getResultIntent().getStringExtra("size"));
		assertEquals("1008", shadowOf(detail).getResultIntent().getStringExtra("dataid"));
	}

	// --- plumbing ---

	/** CommendDetail with the extras a feed row gives it. */
	private static CommendDetail open(String dataid) {
		// The same extras a feed row gives, so the screen takes the same path as when opened from
		// the list; dataid and mid are both the post id.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CommendDetail.class)
				.putExtra("type", "19").putExtra("imgUrl", "http://img.jokeapp.example/" + dataid + "_2.jpg")
				.putExtra("mid", dataid).putExtra("dataid", dataid).putExtra("content", "帖子的内容");
		return Robolectric.buildActivity(CommendDetail.class, in).setup().get();
	}

	/** A new user on the server, made by the app's own binding call as 更多 makes it. */
	private static JSONObject user() throws Exception {
		// Calls the server's binding action with a unique account, which creates a user and
		// returns its JSON, including id, username and weibo_uid.
		return new JSONObject(TestSupport.server("user", "c", "user", "a", "binding",
				"account", "cacct" + System.nanoTime(), "type", "sina", "token", "tk##"));
	}

	/** A new user stored as logged in, as MoreActivity stores one. */
	private static String loggedIn() throws Exception {
		String id = user().getString("id");
		// Only the preferences are written; no account row is added, so no share target is
		// preselected.
		prefs().edit().putString("id", id).putString("locallogin", "true").commit();
		return id;
	}

	private static void sendAndWait(CommendDetail detail) {
		int shown = ShadowToast.shownToastCount();
		detail.findViewById(R.id.comment_send).performClick();
		// Returns on any new toast, success or failure, so callers assert which one it was.
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown, 10000));
	}

	/** Brings the footer into view and reports the scroll's end, as the list does when a fling stops there. */
	private static void scrollToEnd(CommendDetail detail, ListView list) {
		// Selecting the last row and laying the list out at 480x800 makes the footer one of the
		// children. The idle scroll state is then passed straight to the screen's scroll listener.
		list.setSelection(list.getCount() - 1);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		detail.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	private static void back(Activity a) {
		// Only the key-down event is dispatched; the back checks above rely on that reaching the
		// screen's back handling.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** Plays the Sina authorise page for the AccountActivity the starter opened, and hands its result back. */
	private static void authorise(Activity starter, String url) {
		IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
		assertNotNull(next);
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, next.intent).setup().get();
		WebView web = (WebView) account.findViewById(R.id.accountWeb);
		// The redirect must be taken by the WebView client (true) for AccountActivity to set its
		// result.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		shadowOf(starter).receiveResult(next.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
	}

	private static Handler handler(CommendDetail detail) throws Exception {
		// Reads the private field by name, so renaming it in CommendDetail breaks this test.
		java.lang.reflect.Field f = CommendDetail.class.getDeclaredField("handler");
		f.setAccessible(true);
		return (Handler) f.get(detail);
	}

	/** A comment on post 1002, sent with the server's own call. */
	private static void comment(String uid, String content) {
		// Writes the comment straight to the server as user uid, without going through the screen.
		TestSupport.server("user", "c", "comment", "a", "dataCreate", "data_id", "1002", "data_type", "19",
				"from", "android", "initiator_id", uid, "content", content, "mid", "1002", "return_type", "1");
	}

	private static int comments(String id) throws Exception {
		// The post's comment count as the server holds it, read fresh on every call.
		return TestSupport.post(id).getInt("comment");
	}

	private static SharedPreferences prefs() {
		// Mode 0 is private mode; this is the file the screen reads id and locallogin from.
		return RuntimeEnvironment.getApplication().getSharedPreferences("weiboprefer", 0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
