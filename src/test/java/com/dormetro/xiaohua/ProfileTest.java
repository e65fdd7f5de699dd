/*
 * Tests the profile screen and its edit form against the stub server. setUp binds a new account
 * through TestSupport.server and stores the returned id, with locallogin set to "true", in the
 * "weiboprefer" preferences, and PersonActivity loads that user. open() goes from HomeGroup
 * through the 更多 tab to the started PersonActivity and waits for the load. manage() clicks 管理 and
 * builds the ModifyPerson that PersonActivity asked to start. An edit's outcome comes back only
 * when a test hands the result intent to PersonActivity through receiveResult with code 123456.
 * Several tests later overwrite the stored id with one the server does not know, or turn the
 * network off, to get refusals.
 */
package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dormetro.xiaohua.activity.HomeGroup;
import com.dormetro.xiaohua.activity.ModifyPerson;
import com.dormetro.xiaohua.activity.PersonActivity;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile (更多 → 个人资料) and its editing, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	/**
	 * Server id of the user bound in setUp; tests pass it to later server calls that update or
	 * show that user.
	 */
	private String id;

	@Before
	public void setUp() throws Exception {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The account name includes System.nanoTime(), so each test binds its own account. The
		// reply is JSON whose "id" field becomes this test's user.
		JSONObject user = new JSONObject(TestSupport.server("user", "c", "user", "a", "binding",
				"account", "pacct" + System.nanoTime(), "type", "sina", "token", "tk##"));
		id = user.getString("id");
		// The tests count these two entries as the logged-in state: PersonActivity loads the user
		// under "id", and tests later put an unknown id here to make loads and saves fail.
		RuntimeEnvironment.getApplication().getSharedPreferences("weiboprefer", 0).edit()
				.putString("id", id).putString("locallogin", "true").commit();
	}

	// Job 1: 更多 → the profile row shows the server's user, with the avatar; an empty description
	// shows the hint and a user without a picture the default icon.
	@Test
	public void profileShowsTheUser() throws Exception {
		// Writes the user on the server before the screen opens, so the first load shows these
		// values; sex "f" must be shown as 女.
		TestSupport.server("user", "c", "user", "a", "update", "id", id, "from", "android", "username", "小资料",
				"sex", "f", "birthday", "1990-3-21", "star_sign", "白羊座", "email", "ab@mail.example.com", "phone", "13800000000");
		PersonActivity person = open();
		assertEquals("小资料", text(person, R.id.username));
		assertEquals("女", text(person, R.id.sex));
		assertEquals("1990-3-21", text(person, R.id.birthday));
		assertEquals("白羊座", text(person, R.id.astro));
		assertEquals("ab@mail.example.com", text(person, R.id.email));
		assertEquals("13800000000", text(person, R.id.phone));
		assertEquals("您还没有简介呢哦！", text(person, R.id.tips));
		ImageView icon = (ImageView) person.findViewById(R.id.person_icon);
		// Waits up to 10 seconds for a bitmap not made from default_icon, so the avatar was
		// downloaded and did not just stay on the default.
		assertTrue(TestSupport.waitFor(() -> icon.getDrawable() instanceof BitmapDrawable
				&& shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.default_icon, 10000));

		// Fetches the stored user and changes only the local JSON copy, with no image, a
		// description and sex "m". The server keeps the old values, so what the screen shows next
		// can only come from the result below.
		JSONObject user = new JSONObject(TestSupport.server("user", "c", "user", "a", "show", "id", id));
		user.put("profile_image", "").put("description", "有简介").put("sex", "m");
		IntentForResult[] started = new IntentForResult[1];
		manage(person, started);
		// Feeds the JSON back as if ModifyPerson had returned it; 123456 is the result code a
		// successful save sets (asserted in the save test), and the user travels in the "result"
		// extra.
		shadowOf(person).receiveResult(started[0].intent, 123456, new Intent().putExtra("result", user.toString()));
		TestSupport.waitFor(() -> false, 0);
		assertEquals("有简介", text(person, R.id.tips));
		assertEquals("男", text(person, R.id.sex));
		// An empty profile_image makes the avatar fall back to the default_icon resource.
		assertEquals(R.drawable.default_icon, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	// Job 2: 管理 opens ModifyPerson with the same values; the birthday's date picker fills the
	// birthday as y-m-d and the star sign.
	@Test
	public void manageOpensFormAndDatePickerFillsBirthday() throws Exception {
		// No birthday is set here, which is why the form's birthday field is expected to start
		// empty.
		TestSupport.server("user", "c", "user", "a", "update", "id", id, "from", "android", "sex", "f",
				"email", "cd@mail.example.com", "description", "我的简介");
		PersonActivity person = open();
		ModifyPerson modify = manage(person);
		assertEquals(text(person, R.id.username), text(modify, R.id.ed_username));
		assertTrue(((RadioButton) modify.findViewById(R.id.women)).isChecked());
		assertFalse(((RadioButton) modify.findViewById(R.id.man)).isChecked());
		assertEquals("cd@mail.example.com", text(modify, R.id.ed_email));
		assertEquals("我的简介", text(modify, R.id.ed_tips));
		assertEquals("", text(modify, R.id.ed_birthday));

		View birthday = modify.findViewById(R.id.ed_birthday);
		long now = SystemClock.uptimeMillis();
		// The birthday field is driven by raw down and up touch events, not a click; the pair is
		// what opens the date picker.
		birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		birthday.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, 5, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		// DatePicker months count from 0, so month 2 is March and the field must read 1992-3-21;
		// 3-21 is also 白羊座's first day.
		picker.updateDate(1992, 2, 21);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> false, 0);
		assertEquals("1992-3-21", text(modify, R.id.ed_birthday));
		assertEquals("白羊座", text(modify, R.id.ed_astro));
	}

	// Job 3: a bad email toasts when the field loses focus; an empty name is not saved.
	@Test
	public void badEmailAndEmptyNameAreRefused() throws Exception {
		ModifyPerson modify = manage(open());
		EditText email = (EditText) modify.findViewById(R.id.ed_email);
		EditText name = (EditText) modify.findViewById(R.id.ed_username);
		// Focus moves from the email field to the name field, and losing focus is what runs the
		// email check: the toast appears and focus goes back to email.
		assertTrue(email.requestFocus());
		email.setText("not-an-address");
		assertTrue(name.requestFocus());
		TestSupport.waitFor(() -> false, 0);
		assertEquals("邮箱格式错误，请输入正确格式", TestSupport.toastText());
		assertTrue(email.isFocused());

		// With an empty name, 保存 toasts and the form stays open. The invalid email is still in its
		// field, but the server's email is still empty, so nothing was sent.
		name.setText("");
		modify.findViewById(R.id.title_right_btn).performClick();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> false, 300);
		assertFalse(modify.isFinishing());
		assertEquals("", new JSONObject(TestSupport.server("user", "c", "user", "a", "show", "id", id)).getString("email"));
	}

	// Job 4: 保存 sends the changes and PersonActivity shows the server's updated user; saving again
	// unchanged gets -4, and an unknown user (-1) 保存失败！.
	@Test
	public void saveUpdatesProfileAndHandlesRefusals() throws Exception {
		PersonActivity person = open();
		IntentForResult[] started = new IntentForResult[1];
		ModifyPerson modify = manage(person, started);
		((EditText) modify.findViewById(R.id.ed_username)).setText("改过的名字");
		((EditText) modify.findViewById(R.id.ed_tips)).setText("新的简介");
		((EditText) modify.findViewById(R.id.ed_phone)).setText("13900000000");
		((RadioButton) modify.findViewById(R.id.women)).setChecked(true);
		// A save the server accepts closes the form within 10 seconds and sets result code 123456.
		modify.findViewById(R.id.title_right_btn).performClick();
		assertTrue(TestSupport.waitFor(modify::isFinishing, 10000));
		assertEquals(123456, shadowOf(modify).getResultCode());
		// The form's own result intent is handed to PersonActivity by the test, so the screen can
		// only show what the save returned.
		shadowOf(person).receiveResult(started[0].intent, 123456, shadowOf(modify).getResultIntent());
		TestSupport.waitFor(() -> false, 0);
		assertEquals("改过的名字", text(person, R.id.username));
		assertEquals("新的简介", text(person, R.id.tips));
		assertEquals("13900000000", text(person, R.id.phone));
		assertEquals("女", text(person, R.id.sex));
		JSONObject user = new JSONObject(TestSupport.server("user", "c", "user", "a", "show", "id", id));
		assertEquals("改过的名字", user.getString("username"));
		assertEquals("f", user.getString("sex"));

		// A new form opened on the updated profile, saved as is; the toast asks for a change and
		// the form stays open.
		ModifyPerson again = manage(person);
		saveAndWait(again);
		assertEquals("未做任何修改，请重试！", TestSupport.toastText());
		assertFalse(again.isFinishing());

		// The same form instance is saved again after the stored id becomes unknown; the test
		// expects the save to fail, so the id must be read when saving.
		RuntimeEnvironment.getApplication().getSharedPreferences("weiboprefer", 0).edit()
				.putString("id", "987654").commit();
		saveAndWait(again);
		assertEquals("保存失败！", TestSupport.toastText());
		assertFalse(again.isFinishing());

		// With no reply at all the toast is the same 保存失败！ and the form still stays open.
		TestSupport.network(false); // no reply at all is no success either
		saveAndWait(again);
		assertEquals("保存失败！", TestSupport.toastText());
		assertFalse(again.isFinishing());
	}

	// Rule: a profile that can't load (offline, or a user the server doesn't know) says so, closes its
	// loading dialog and leaves 管理 off, as there is no user to edit.
	@Test
	public void unloadedProfileClosesItsDialogAndLeavesManageOff() {
		// Offline before the activity is built: the nonet toast is checked at once, without
		// waiting, so the failure is reported during setup.
		TestSupport.network(false);
		PersonActivity person = Robolectric.buildActivity(PersonActivity.class).setup().get();
		assertEquals(person.getString(R.string.nonet), TestSupport.toastText());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(person.findViewById(R.id.title_right_manage).isEnabled());

		TestSupport.network(true);
		RuntimeEnvironment.getApplication().getSharedPreferences("weiboprefer", 0).edit()
				.putString("id", "987654").commit();
		// This time the request reaches the server and the server refuses the id, so the test
		// waits up to 10 seconds for the toast.
		PersonActivity unknown = Robolectric.buildActivity(PersonActivity.class).setup().get();
		assertTrue(TestSupport.waitFor(() -> "加载失败，请稍候重试...".equals(TestSupport.toastText()), 10000));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(unknown.findViewById(R.id.title_right_manage).isEnabled());
	}

	// Rule: constellation() on both sides of 白羊座's first day (3-21) and across the year's turn
	// (魔蝎座 from 12-22 to 1-19, 水瓶座 from 1-20).
	@Test
	public void constellationBoundaries() throws Exception {
		ModifyPerson modify = manage(open());
		// constellation is private; it takes month and day and returns an index into the private
		// cons array, so both are read by reflection.
		Method m = ModifyPerson.class.getDeclaredMethod("constellation", int.class, int.class);
		m.setAccessible(true);
		// Each pair is {month, day} and matches the sign at the same position in signs, so 1-1 and
		// 1-19 check the sign that spans the turn of the year.
		int[][] days = {{3, 20}, {3, 21}, {12, 21}, {12, 22}, {1, 1}, {1, 19}, {1, 20}};
		String[] signs = {"双鱼座", "白羊座", "射手座", "魔蝎座", "魔蝎座", "魔蝎座", "水瓶座"};
		java.lang.reflect.Field f = ModifyPerson.class.getDeclaredField("cons");
		f.setAccessible(true);
		String[] cons = (String[]) f.get(modify);
		for (int i = 0; i < days.length; i++) {
			// The assertion message "month-day" names the pair that failed.
			assertEquals(days[i][0] + "-" + days[i][1], signs[i], cons[(Integer) m.invoke(modify, days[i][0], days[i][1])]);
		}
	}

	// Rule: isEmail takes name@domain.tld and refuses what is not one.
	@Test
	public void isEmailOnGoodAndBadAddresses() throws Exception {
		ModifyPerson modify = manage(open());
		// Accepted forms include dots, hyphens and underscores in the name part, a subdomain, and
		// a two-letter ending.
		for (String good : new String[] {"ab@mail.example.com", "first.last-x@sub.domain.cn", "user_1@qq.com"}) {
			assertTrue(good, modify.isEmail(good));
		}
		// Refused in order: no @, nothing after @, no dot in the domain, empty name, a name
		// starting with a digit, a trailing dot, and a space.
		for (String bad : new String[] {"abc", "ab@", "ab@mail", "@mail.com", "1ab@mail.com", "ab@mail.com.", "a b@mail.com"}) {
			assertFalse(bad, modify.isEmail(bad));
		}
	}

	// --- plumbing ---

	/** 更多 → the profile row, as a logged-in user opens it; waits for the user to load. */
	private PersonActivity open() {
		// A new HomeGroup for each call; set_layout switches it to the 更多 tab, and personlayout in
		// that tab's child asks for PersonActivity.
		HomeGroup home = Robolectric.buildActivity(HomeGroup.class).setup().get();
		home.findViewById(R.id.set_layout).performClick();
		TestSupport.child(home, "more").findViewById(R.id.personlayout).performClick();
		// Robolectric only records the start, so the test builds PersonActivity from the recorded
		// intent.
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(PersonActivity.class.getName(), intent.getComponent().getClassName());
		PersonActivity person = Robolectric.buildActivity(PersonActivity.class, intent).setup().get();
		View manage = person.findViewById(R.id.title_right_manage);
		// The button waited on here stays disabled when the load fails (see the unloaded-profile
		// rule), so its becoming enabled shows that the user has loaded.
		assertTrue(TestSupport.waitFor(manage::isEnabled, 10000));
		return person;
	}

	private ModifyPerson manage(PersonActivity person) {
		// For callers that never send a result back, the start request goes into an array that is
		// then dropped.
		return manage(person, new IntentForResult[1]);
	}

	/** 管理: the ModifyPerson that PersonActivity starts. */
	private ModifyPerson manage(PersonActivity person, IntentForResult[] started) {
		person.findViewById(R.id.title_right_manage).performClick();
		// The one-element array returns the start request to the caller, which needs its intent to
		// deliver the result with receiveResult.
		started[0] = shadowOf(person).getNextStartedActivityForResult();
		assertEquals(ModifyPerson.class.getName(), started[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(ModifyPerson.class, started[0].intent).setup().get();
	}

	private static void saveAndWait(ModifyPerson modify) {
		// The toast count is taken before the click, so the wait ends on a new toast even when its
		// text repeats the previous one, as the two 保存失败！ saves in a row do.
		int shown = ShadowToast.shownToastCount();
		modify.findViewById(R.id.title_right_btn).performClick();
		assertTrue(TestSupport.waitFor(() -> ShadowToast.shownToastCount() > shown, 10000));
	}

	private static String text(Activity a, int id) {
		// EditText extends TextView, so this reads form fields and display fields the same way.
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
