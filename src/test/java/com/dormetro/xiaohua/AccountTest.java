/*
 * Robolectric tests for binding Sina and Tencent weibo accounts and sharing posts, run against the
 * stub server through TestSupport. Tests click views and then play the provider's authorise step
 * with authorise(). That method builds the AccountActivity the starter launched, feeds its WebView
 * client a callback URL, and routes the result back to the starter, or to the named child when the
 * starter is HomeGroup. loggedIn() seeds a bound user on the server, in CollectDB and in the
 * "weiboprefer" preferences. Because the app works on its own threads, assertions poll with
 * TestSupport.waitFor.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.AccountActivity;
import com.dormetro.xiaohua.activity.CommendDetail;
import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.LoginActivity;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.WeiboTools;
import com.weibo.net.Weibo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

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
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Binding weibo accounts (更多, LoginActivity, AccountActivity) and sharing, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * Callback URLs are built on this prefix: Sina's token, expiry and uid go after "#", while
	 * Tencent's oauth_token and oauth_verifier form a query.
	 */
	private static final String CB = AccountActivity.CALLBACK;
	/**
	 * One hour in milliseconds, added to now to give a session that is still valid.
	 */
	private static final long HOUR = 3600000L;
	/**
	 * Set by more() and feed(), then used as the starter whose recorded starts and results the
	 * child screens go through.
	 */
	private HomeGroup home;

	@Before
	public void setUp() {
		// Every test starts with the stub network switched on and external storage reported as
		// mounted.
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// Job 1: 更多 logged out shows the login rows; a binding the server refuses (-1: no account) toasts
	// 绑定失败; Sina then Tencent bind one user and show 已绑定.
	@Test
	public void moreBindsSinaThenTencent() throws Exception {
		Activity more = more();
		more.findViewById(R.id.loginlayout1).performClick();
		// The toast count is taken before the action, so the wait detects a new toast and not an
		// earlier one with the same text.
		int shown = ShadowToast.shownToastCount();
		// The uid after "uid=" is empty here, which is the binding the server refuses.
		authorise(home, "more", "sina", CB + "#access_token=t1&expires_in=3600&uid=");
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown, 10000));
		assertEquals("绑定失败，请重新绑定", TestSupport.toastText());
		assertEquals(View.VISIBLE, more.findViewById(R.id.loginlayout).getVisibility());

		more.findViewById(R.id.loginlayout1).performClick();
		// unique() gives a fresh account, so the server binds a new user and not one left by
		// another test.
		authorise(home, "more", "sina", CB + "#access_token=t1&expires_in=3600&uid=" + unique());
		assertTrue(TestSupport.waitFor(() -> more.findViewById(R.id.morelayout).getVisibility() == View.VISIBLE, 10000));
		assertEquals(View.GONE, more.findViewById(R.id.loginlayout).getVisibility());
		assertEquals("新浪微博   已绑定", text(more, R.id.txtview1));
		assertEquals("腾讯微博   未绑定", text(more, R.id.txtview2));

		more.findViewById(R.id.layout2).performClick();
		// Tencent's authorise result comes as a query with token and verifier, not as a fragment.
		authorise(home, "more", "tenct", CB + "?oauth_token=" + unique() + "&oauth_verifier=v1");
		assertTrue(TestSupport.waitFor(() -> "腾讯微博   已绑定".equals(text(more, R.id.txtview2)), 10000));
		// The user is read back by the id now stored in preferences. Both uids on one record show
		// that both binds landed on the same user: weibo_uid carries unique()'s "acct" prefix and
		// qq_uid carries "qq_".
		JSONObject user = new JSONObject(TestSupport.server("user", "c", "user", "a", "show", "id", prefs().getString("id", "")));
		assertTrue(user.getString("weibo_uid").startsWith("acct") && user.getString("qq_uid").startsWith("qq_"));
	}

	// Job 2: logout returns to the login rows and clears the stored bindings.
	@Test
	public void logoutClearsBindings() throws Exception {
		// The expiry is an hour ahead, so the screen treats the Sina session as valid and shows
		// the logged-in rows.
		String id = loggedIn(System.currentTimeMillis() + HOUR, null);
		Activity more = more();
		assertEquals(View.VISIBLE, more.findViewById(R.id.morelayout).getVisibility());
		more.findViewById(R.id.logoutlayout).performClick();
		assertEquals(View.VISIBLE, more.findViewById(R.id.loginlayout).getVisibility());
		assertEquals(View.GONE, more.findViewById(R.id.morelayout).getVisibility());
		assertEquals("false", prefs().getString("locallogin", ""));
		// After logout, CollectDB must hold no binding string for this id.
		assertEquals("", new CollectDB(more).queryWeibo(id));
	}

	// Job 3: 转发 logged out opens LoginActivity, which binds, shares the post and ends with 2222; the
	// feed then reloads its bindings, and the next 转发 shares at once (the row's count goes up).
	@Test
	public void forwardLoggedOutLogsInSharesAndReloads() throws Exception {
		ListView list = feed();
		// Row 1 is used throughout, so the view clicked below must come from the same position.
		CollectObject row = (CollectObject) list.getAdapter().getItem(1);
		// before is the server's count and local is the row object's own count. The two are
		// checked separately after two shares.
		int before = TestSupport.post(row.getWid()).getInt("repost"), local = Integer.parseInt(row.getRepost());

		list.getAdapter().getView(1, null, list).findViewById(R.id.forward_layout).performClick();
		// The feed is a child of home, so its start for result is recorded on home's shadow.
		IntentForResult toLogin = shadowOf(home).getNextStartedActivityForResult();
		assertEquals("forward", toLogin.intent.getStringExtra("type"));
		assertEquals(row.getWid(), toLogin.intent.getStringExtra("dataid"));
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin.intent).setup().get();
		login.findViewById(R.id.btn_sina).performClick();
		// LoginActivity is not a group, so no child is named and the result goes straight to it.
		authorise(login, null, "sina", CB + "#access_token=t2&expires_in=3600&uid=" + unique());
		assertTrue(TestSupport.waitFor(login::isFinishing, 10000));
		assertEquals(2222, shadowOf(login).getResultCode());
		assertEquals(login.getString(R.string.forwardsuccess), TestSupport.toastText());
		// The share made inside LoginActivity raised the server's count by exactly one.
		assertEquals(before + 1, TestSupport.post(row.getWid()).getInt("repost"));

		// Handing 2222 to the "new" child makes the feed reload its bindings, so the next forward
		// shares without opening LoginActivity.
		result(home, "new", toLogin, 2222, null);
		forward(list);
		assertEquals(login.getString(R.string.forwardsuccess), TestSupport.toastText());
		assertEquals(before + 2, TestSupport.post(row.getWid()).getInt("repost"));
		// The first share ran inside LoginActivity, so only the second one changed this row
		// object: local + 1.
		assertEquals(String.valueOf(local + 1), row.getRepost());
	}

	// Job 3: with an expired Sina session 转发 opens AccountActivity; its result binds again (new expiry).
	@Test
	public void forwardWithExpiredSessionBindsAgain() throws Exception {
		// An expiry one second in the past makes the stored Sina session expired, so forwarding
		// asks for authorisation again.
		String id = loggedIn(System.currentTimeMillis() - 1000, null);
		ListView list = feed();
		list.getAdapter().getView(1, null, list).findViewById(R.id.forward_layout).performClick();
		authorise(home, "new", "sina", CB + "#access_token=t3&expires_in=3600&uid=" + unique());
		CollectDB db = new CollectDB(home);
		// The stored expiry moves into the future only once the new callback, with
		// expires_in=3600, has been saved.
		assertTrue(TestSupport.waitFor(() -> Long.parseLong(db.queryWeiboExep(id)) > System.currentTimeMillis(), 10000));
		// The stored binding now carries the new token t3.
		assertTrue(db.queryWeibo(id).contains("weibo_token=t3##"));
	}

	// Job 3 / rule: a share the server refuses (not the bound token) toasts forwarfail and counts nothing.
	@Test
	public void refusedShareToastsForwardFail() throws Exception {
		// The local token "wrong##" differs from the "tk##" the server bound, so the server
		// refuses the share.
		loggedIn(System.currentTimeMillis() + HOUR, "wrong##");
		ListView list = feed();
		String wid = ((CollectObject) list.getAdapter().getItem(1)).getWid();
		int before = TestSupport.post(wid).getInt("repost");
		forward(list);
		assertEquals(home.getString(R.string.forwarfail), TestSupport.toastText());
		assertEquals(before, TestSupport.post(wid).getInt("repost"));
	}

	// Rule: a post whose repost count came as "null" counts from 0 when shared.
	@Test
	public void sharingAPostWithNullRepostsCountsOne() throws Exception {
		loggedIn(System.currentTimeMillis() + HOUR, null);
		ListView list = feed();
		CollectObject row = (CollectObject) list.getAdapter().getItem(1);
		// This stands in for a server reply whose repost field was the text "null".
		row.setRepost("null");
		forward(list);
		assertEquals(home.getString(R.string.forwardsuccess), TestSupport.toastText());
		// Counting from 0, one share leaves "1".
		assertEquals("1", row.getRepost());
	}

	// Job 4: in CommendDetail's write panel the Sina and Tencent buttons authorise when unbound and
	// come back bound and selected.
	@Test
	public void commentPanelBindsAndSelectsWeibo() {
		// These are the extras the detail screen reads. dataid and mid name the post being
		// commented on.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), CommendDetail.class).putExtra("dataid", "1003")
				.putExtra("type", "19").putExtra("content", "内容").putExtra("imgUrl", "").putExtra("mid", "1003");
		CommendDetail detail = Robolectric.buildActivity(CommendDetail.class, in).setup().get();
		// The write panel must be open before the weibo buttons can be clicked.
		detail.findViewById(R.id.showComment).performClick();
		View sina = detail.findViewById(R.id.sinaBtn), tenct = detail.findViewById(R.id.tenctBtn);
		assertFalse(sina.isSelected());
		sina.performClick();
		authorise(detail, null, "sina", CB + "#access_token=t4&expires_in=3600&uid=" + unique());
		assertTrue(TestSupport.waitFor(sina::isSelected, 10000));
		// Binding Sina from the panel also selects btn_tongshi.
		assertTrue(detail.findViewById(R.id.btn_tongshi).isSelected());
		tenct.performClick();
		authorise(detail, null, "tenct", CB + "?oauth_token=" + unique() + "&oauth_verifier=v4");
		assertTrue(TestSupport.waitFor(tenct::isSelected, 10000));
	}

	// Rule: AccountActivity's result follows its extras (type more: 9999 / 8888, else 6666 / 5555) with the
	// callback as data, the Sina expiry absolute; LoginActivity of type comment hands it back unchanged.
	@Test
	public void resultCodesFollowExtras() {
		// Each case gives weibo, type extra and expected result code. A null type takes the branch
		// for any type other than "more".
		String[][] cases = {{"sina", "more", "9999"}, {"tenct", "more", "8888"}, {"sina", null, "6666"}, {"tenct", null, "5555"}};
		for (String[] c : cases) {
			Intent in = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
					.putExtra("weibo", c[0]).putExtra("type", c[1]);
			// Sina gets expires_in=60, so the stored expiry must be an absolute time about 60 s
			// ahead, not the raw 60.
			String url = CB + ("sina".equals(c[0]) ? "#access_token=t5&expires_in=60&uid=u5" : "?oauth_token=k5&oauth_verifier=v5");
			long now = System.currentTimeMillis();
			AccountActivity account = callback(in, url);
			assertEquals(Integer.parseInt(c[2]), shadowOf(account).getResultCode());
			assertEquals(url, shadowOf(account).getResultIntent().getData().toString());
			long exp = Weibo.getInstance().getAccessToken().getExpiresIn();
			// && binds tighter than ||, so Tencent cases skip the expiry check. For Sina, exp must
			// fall between now+60000 and the current time+60000.
			assertTrue("tenct".equals(c[0]) || exp >= now + 60000 && exp <= System.currentTimeMillis() + 60000);
		}

		// A LoginActivity of type comment passes AccountActivity's 5555 result and data back
		// unchanged and finishes.
		Intent in = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("type", "comment");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, in).setup().get();
		login.findViewById(R.id.btn_tenct).performClick();
		IntentForResult next = shadowOf(login).getNextStartedActivityForResult();
		Intent data = new Intent().setData(android.net.Uri.parse(CB + "?oauth_token=k6&oauth_verifier=v6"));
		shadowOf(login).receiveResult(next.intent, 5555, data);
		assertTrue(login.isFinishing());
		assertEquals(5555, shadowOf(login).getResultCode());
		assertEquals(data.getData(), shadowOf(login).getResultIntent().getData());
	}

	// Rule: 更多 reads "null" and missing bindings as unbound, and a Sina expiry in the past as 已过期.
	@Test
	public void moreShowsNullAsUnboundAndPastExpiryAsExpired() {
		// The id is a fresh numeric string: "9" followed by up to five digits of nanoTime.
		String id = "9" + System.nanoTime() % 100000;
		prefs().edit().putString("id", id).putString("locallogin", "true").commit();
		CollectDB db = new CollectDB(RuntimeEnvironment.getApplication());
		// The literal "null" uid and token must read as unbound. Tencent has no stored row at all.
		db.addWeibo(id, "weibo_uid=null;weibo_token=null;", "sina");
		Activity more = more();
		assertEquals("新浪微博   未绑定", text(more, R.id.txtview1));
		assertEquals("腾讯微博   未绑定", text(more, R.id.txtview2));

		db.addWeibo(id, "weibo_uid=u7;weibo_token=t7;", "sina");
		db.updateSinaTokenValidity(id, System.currentTimeMillis() - 1000);
		// Leaving for the new tab and coming back makes the same 更多 child read the bindings again.
		home.findViewById(R.id.new_layout).performClick();
		home.findViewById(R.id.set_layout).performClick();
		assertEquals("新浪微博   已过期", text(more, R.id.txtview1));
		// An expired binding row stays enabled, so it can be clicked to bind again.
		assertTrue(more.findViewById(R.id.layout1).isEnabled());
	}

	// Rule: shareContent posts only to the accounts bound in the map (neither empty nor "null").
	@Test
	public void shareGoesOnlyToBoundAccounts() throws Exception {
		String acct = unique();
		// A user is bound on the server to a qq account with token "q8##s8", and that user's id is
		// kept.
		String id = new JSONObject(TestSupport.server("user", "c", "user", "a", "binding", "account", acct, "type", "qq",
				"token", "q8##s8")).getString("id");
		List<Object> replies = new ArrayList<>();
		// Each reply is recorded as "what:obj" on the main looper, so the list shows every message
		// shareContent sent.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				replies.add(msg.what + ":" + msg.obj);
			}
		};
		HashMap<String, String> map = new HashMap<>();
		// A weibo_uid of "null" marks Sina as unbound, so only the qq binding may be used.
		map.put("weibo_uid", "null");
		map.put("weibo_token", "t8##");
		map.put("qq_uid", acct);
		map.put("qq_token", "q8##s8");
		int before = TestSupport.post("1005").getInt("repost");
		WeiboTools tools = new WeiboTools(Robolectric.buildActivity(Activity.class).setup().get());
		tools.shareContent("19", "", "1005", "文字", id, map, h, 2);
		// The first call, with qq bound, must produce exactly one reply.
		assertTrue(TestSupport.waitFor(() -> replies.size() == 1, 10000));
		map.put("qq_uid", "");
		tools.shareContent("19", "", "1005", "文字", id, map, h, 2);
		// With qq_uid empty no account is bound. The one-second wait only leaves room for a stray
		// reply and its result is ignored.
		TestSupport.waitFor(() -> replies.size() > 1, 1000);
		// Exactly one reply in all, "2:0", proves the second call sent nothing.
		assertEquals(List.of("2:0"), replies);
		// Only the first call reached the server, raising the post's count by one.
		assertEquals(before + 1, TestSupport.post("1005").getInt("repost"));
	}

	// --- plumbing ---

	private Activity more() {
		// Each call builds a fresh HomeGroup. Clicking set_layout shows the child registered as
		// "more".
		home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		home.findViewById(R.id.set_layout).performClick();
		return TestSupport.child(home, "more");
	}

	private ListView feed() {
		home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		ListView list = (ListView) TestSupport.child(home, "new").findViewById(R.id.listview);
		// More than three rows must be loaded so that row 1 and its view exist, with up to 15 s
		// for the first load.
		assertTrue(TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3, 15000));
		return list;
	}

	private void forward(ListView list) {
		// Taken before the click, so the wait ends on the toast this forward causes.
		int shown = ShadowToast.shownToastCount();
		list.getAdapter().getView(1, null, list).findViewById(R.id.forward_layout).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown, 10000));
	}

	/** Plays the service's authorise page: the started AccountActivity gets the callback, its result goes
	 *  back to the starter (to its child by id when the starter is an ActivityGroup). */
	private void authorise(Activity starter, String child, String weibo, String url) {
		// The starter's most recent start for result must be AccountActivity asked for the
		// expected weibo.
		IntentForResult next = shadowOf(starter).getNextStartedActivityForResult();
		assertEquals(weibo, next.intent.getStringExtra("weibo"));
		AccountActivity account = callback(next.intent, url);
		// AccountActivity's own result code and intent go back to the starter, as a device would
		// deliver them.
		result(starter, child, next, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
	}

	/** Robolectric records no target for a child's startActivityForResult and calls an older dispatch than
	 *  ActivityGroup overrides, so the group's own dispatch is called with the child's id, as on a device. */
	private static void result(Activity starter, String child, IntentForResult started, int code, Intent data) {
		if (child == null) {
			shadowOf(starter).receiveResult(started.intent, code, data);
		} else {
			// The overload named by these six parameter types (child id, request code, result
			// code, data, caller, reason) must exist on the SDK the tests run on.
			ReflectionHelpers.callInstanceMethod(starter, "dispatchActivityResult",
					ClassParameter.from(String.class, child), ClassParameter.from(int.class, started.requestCode),
					ClassParameter.from(int.class, code), ClassParameter.from(Intent.class, data),
					ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, "result"));
		}
	}

	private static AccountActivity callback(Intent intent, String url) {
		AccountActivity account = Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
		WebView web = (WebView) account.findViewById(R.id.accountWeb);
		// true means the client took the callback URL itself. The activity must then be finishing
		// with its result set.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
		assertTrue(account.isFinishing());
		return account;
	}

	/** A user bound to a new Sina account on the server, stored as logged in (with the bound token unless given). */
	private static String loggedIn(long expiry, String token) throws Exception {
		String account = unique();
		// The server binds a fresh Sina account with token "tk##", and the returned user id
		// becomes the logged-in id.
		String id = new JSONObject(TestSupport.server("user", "c", "user", "a", "binding", "account", account, "type", "sina",
				"token", "tk##")).getString("id");
		prefs().edit().putString("id", id).putString("locallogin", "true").commit();
		CollectDB db = new CollectDB(RuntimeEnvironment.getApplication());
		// The binding is stored as "weibo_uid=...;weibo_token=...;". A given token replaces "tk##"
		// so the server will refuse shares.
		db.addWeibo(id, "weibo_uid=" + account + ";weibo_token=" + (token == null ? "tk##" : token) + ";", "sina");
		// The expiry is stored apart from the binding. A past value makes the session expired and
		// a future value keeps it valid.
		db.updateSinaTokenValidity(id, expiry);
		return id;
	}

	private static SharedPreferences prefs() {
		// Mode 0 is MODE_PRIVATE. This is the same "weiboprefer" file the app reads for "id" and
		// "locallogin".
		return RuntimeEnvironment.getApplication().getSharedPreferences("weiboprefer", 0);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String unique() {
		// nanoTime differs from call to call in a run, so each bind uses an account the server has
		// not seen.
		return "acct" + System.nanoTime();
	}
}
