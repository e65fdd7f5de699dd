/*
 * Shows a scrolling, pull-to-refresh list of posts for the tag passed in the launching intent,
 * loaded page by page from a JSON API. GetData loads the first page, refreshApp reloads page 1,
 * and requestMoreApp appends the next page. All three post their raw replies to the shared
 * handler, which parses them into newList, page, maxid, foreCounts and servicePage, then shows the
 * list and a banner. MyAdapter draws each row and loads its image asynchronously. Rows offer
 * forwarding, commenting, collecting and liking, and per-row handlers update the counts those
 * actions change.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.activity.AsyncImageLoader.ImageCallback;
import com.dormetro.xiaohua.activity.view.CustomListView;
import com.dormetro.xiaohua.activity.view.CustomListView.OnRefreshListener;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;
import com.dormetro.xiaohua.util.GetNetData;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;
import com.dormetro.xiaohua.util.WeiboTools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowTagsDetailsActivity extends Activity implements OnClickListener,
		OnRefreshListener, OnScrollListener, Constants {

	String TAG = "ShowTagsDetails";

	/**
	 * Set in onCreate before any request starts. Anonymous classes and worker threads use it as
	 * their Context.
	 */
	ShowTagsDetailsActivity instance;

	/**
	 * Read from the "tag" intent extra. It is sent as the tag parameter of every list request and
	 * is the key into map for the title image.
	 */
	private String tags;
	private Button refresh_btn;
	private Button left_btn;
	private TextView f5_toast;// 刷新数据后提示条
	/**
	 * Stays -1 until a refresh stores a count of new items. Message 10 uses the new-count wording
	 * only when this is zero or more, then resets it to 0. As a result, only the first list shown
	 * after creation uses the size-based wording.
	 */
	private int newinfocounts = -1;
	private CustomListView listview;
	private LayoutInflater inflater;
	private ImageView title_img;

	private int screenWidth;

	private Toast toast;
	private Toast img_toast;

	private CollectDB database;

	/**
	 * The rows the adapter reads directly. A first-page or refresh reply replaces it, and a
	 * load-more reply appends to it.
	 */
	private ArrayList<CollectObject> newList;
	private Dialog loadDialog;
	/**
	 * Taken from the reply's info.maxid and sent with list and amount requests. The refresh list
	 * request sends an empty maxid instead.
	 */
	private String maxid;
	private int WIFI_SET_REQUEST_CODE = 1111111;
	/**
	 * Page size sent as the per parameter. It also caps the count shown in the first-load banner.
	 */
	private int per = 10;
	/**
	 * Index of the last page loaded, starting at 1. A refresh resets it to 1, and it advances only
	 * when a load-more reply is non-empty.
	 */
	private int page = 1;
	/**
	 * Total pages reported by the server in info.page. Loading more stops once page reaches it.
	 */
	private int servicePage;
	/**
	 * Total item count reported by the server in info.count. It is compared with newList's size to
	 * tell whether more rows remain.
	 */
	private int foreCounts;
	/**
	 * Stays 1 if the package lookup in initMainViews fails. It is sent as the version parameter of
	 * each request.
	 */
	int versionCode = 1;
	/**
	 * Sent as the type parameter, passed to the comment screen and stored with each collected row.
	 */
	private String type = "19";

	/**
	 * When true, GetData adds nocache=1 to its request. Message 10 clears it.
	 */
	boolean isClickRefresh = false;
	/**
	 * Keeps at most one load-more chain running. A scroll to the bottom sets it. The
	 * requestMoreApp thread clears it after its reply, or message 5 clears it when no pages
	 * remain.
	 */
	boolean requestMore = false;
	NetWorkUtil netWorkUtil;

	private MyAdapter myAdapter;

	private String updataString;

	HashMap<String, Integer> map;

	SharedPreferences preference;

	String uid;

	/**
	 * Raw binding string from the database, made of ';'-separated key=value pairs that are parsed
	 * into wmap.
	 */
	String weiboInfo;

	/**
	 * Holds keys such as weibo_uid and qq_uid. They decide which share events are logged and are
	 * handed to shareContent.
	 */
	HashMap<String, String> wmap;

	WeiboTools weiboTools;

	RefreshReceiver refreshReceiver;
	/**
	 * Reused on every resume. Adding the same action again leaves matching unchanged.
	 */
	IntentFilter filter = new IntentFilter();

	/**
	 * Created on the main thread, so worker threads and AsyncTasks post numbered messages here
	 * instead of touching views. 1 and 7 start GetData, 2 and 4 handle share and bind replies, 5
	 * decides on load-more, and 9 and 10 switch between the loading dialog and the list. 11
	 * reports failure, 12 and 13 retract the banner, 14 to 16 parse list replies, 17 shows the end
	 * footer, 18 scrolls to the top, and 23, 24 and 27 show image toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				new GetData().execute();

			} else if (what == 2) {
				String str = (String) msg.obj;
				if (TextUtils.isEmpty(str)) {
					toast = SisterUtil.getToastInstance(instance,
							instance.getString(R.string.forwarfail));
					toast.show();
				} else {
					// Defaults to -1 so that a non-numeric reply counts as a failed share. Only
					// the value 0 counts as success.
					int result = -1;
					try {
						result = Integer.parseInt(str);
					} catch (NumberFormatException e) {
					}
					if (result == 0) {
						// The "sina" event is logged only when weibo_uid is set, is not the text
						// "null", and the Weibo singleton's session is not valid. The QQ event
						// needs only a usable qq_uid.
						if (!TextUtils.isEmpty(wmap.get("weibo_uid"))) {
							if (!"null".equals(wmap.get("weibo_uid"))) {
								Weibo weibo = Weibo.getInstance();
								if (!weibo.isSessionValid()) {
									MobclickAgent.onEvent(instance,
											"sina_share", "分享成功");
								}
							}

						}

						if (!TextUtils.isEmpty(wmap.get("qq_uid"))) {
							if (!"null".equals(wmap.get("qq_uid"))) {

								MobclickAgent.onEvent(instance, "tenct_share",
										"分享成功");
							}
						}

						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.forwardsuccess));
						toast.show();
					} else {
						if (!TextUtils.isEmpty(wmap.get("weibo_uid"))) {
							if (!"null".equals(wmap.get("weibo_uid"))) {
								Weibo weibo = Weibo.getInstance();
								if (!weibo.isSessionValid()) {
									MobclickAgent.onEvent(instance,
											"sina_share", "分享失败");
								}
							}

						}

						if (!TextUtils.isEmpty(wmap.get("qq_uid"))) {
							if (!"null".equals(wmap.get("qq_uid"))) {

								MobclickAgent.onEvent(instance, "tenct_share",
										"分享失败");
							}
						}

						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.forwarfail));
						toast.show();
					}
				}
			} else if (what == 3) {
				myAdapter.notifyDataSetChanged();
			} else if (what == 4) {
				String result = (String) msg.obj;
				// Defaults to 0, so a non-numeric reply such as a JSON body goes on to parseWeibo.
				// Only a negative number, for example "-1", shows the bind-failure toast.
				int rs = 0;
				try {
					rs = Integer.parseInt(result);
				} catch (NumberFormatException e) {

				}

				if (rs < 0) {
					toast = SisterUtil.getToastInstance(instance, "绑定失败，请重新绑定");
					toast.show();
				} else {
					wmap = JsonUtils.parseWeibo(result);
					uid = preference.getString("id", "");
					weiboTools.updateWeibo(wmap, uid, "sina");

					// Stores the token's expiry for this user. Forward clicks later read it with
					// queryWeiboExep to decide whether to ask for authorization again.
					if (Weibo.getInstance().getAccessToken() != null) {
						long exep = Weibo.getInstance().getAccessToken()
								.getExpiresIn();
						database.updateSinaTokenValidity(uid, exep);
					}

				}
			} else if (what == 5) {
				// Requests another page only while rows remain and pages remain. For example, with
				// foreCounts 35, 20 rows loaded, page 2 and servicePage 4, it fetches page 3.
				// Otherwise it clears requestMore and shows the end-of-list footer.
				if (newList.size() != foreCounts && page < servicePage) {
					requestMoreApp();
				} else {
					requestMore = false;
					handler.sendEmptyMessage(17);
				}
			} else if (what == 7) {
				new GetData().execute();
			} else if (what == 8) {
				showSdDialogs();
			} else if (what == 9) {
				// Sent from GetData's background thread, so the views are changed here on the main
				// thread.
				listview.setVisibility(View.GONE);
				loadDialog.show();
			} else if (what == 10) {
				// The SET_TOP broadcast reaches RefreshReceiver while it is registered, which
				// selects position 1 of the list.
				isClickRefresh = false;
				Intent topintent = new Intent(
						"android.xiaohua.tagsdetail.listview.SET_TOP");
				instance.sendBroadcast(topintent);
				listview.onRefreshComplete();
				listview.setVisibility(View.VISIBLE);
				loadDialog.dismiss();

				// After a refresh, newinfocounts is the server's new count minus foreCounts; a
				// count of 42 against 40 gives 2. Otherwise the banner shows the loaded size
				// capped at per: 7 rows give 7, and 25 rows give 10.
				if (newinfocounts >= 0) {

					updataString = instance.getString(R.string.f5_toast4)
							+ newinfocounts
							+ instance.getString(R.string.f5_toast2)
							+ foreCounts + instance.getString(R.string.f5_toast3);

				} else {
					if (newList != null && !newList.isEmpty()) {
						int size = newList.size();
						if (newList.size() < per) {
							updataString = instance
									.getString(R.string.f5_toast1)
									+ size
									+ instance.getString(R.string.f5_toast2)
									+ foreCounts
									+ instance.getString(R.string.f5_toast3);
						} else {
							updataString = instance
									.getString(R.string.f5_toast1)
									+ per
									+ instance.getString(R.string.f5_toast2)
									+ foreCounts
									+ instance.getString(R.string.f5_toast3);

						}
					}
				}
				downAnimation();
				newinfocounts = 0;
				// The adapter is created on the first successful load. onRefresh relies on it
				// still being null to tell that nothing has loaded yet.
				if (myAdapter == null) {
					myAdapter = new MyAdapter();
					listview.setAdapter(myAdapter);
				} else {
					myAdapter.notifyDataSetChanged();
				}
			} else if (what == 11) {
				listview.onRefreshComplete();
				loadDialog.cancel();
				toast = SisterUtil.getToastInstance(instance, "获取数据失败！");
				toast.show();
			} else if (what == 12) {
				// Second step of the banner sequence. After the up animation starts, a worker
				// waits 1000 ms and then posts 13 to hide the banner, so the main thread never
				// sleeps.
				upAnimation();
				new Thread() {

					@Override
					public void run() {
						try {
							sleep(1000);
						} catch (InterruptedException e) {
						}
						handler.sendEmptyMessage(13);
					}

				}.start();
			} else if (what == 13) {
				f5_toast.setVisibility(View.GONE);

			}

			else if (what == 14) {
				// First-page reply. The info block sets foreCounts, maxid and servicePage. If
				// parsing throws, newList keeps its previous value and the emptiness check below
				// judges that value.
				String result = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("info")) {
						foreCounts = json.getJSONObject("info").getInt("count");
						maxid = json.getJSONObject("info").getString("maxid");
						servicePage = json.getJSONObject("info").getInt("page");
					}
					newList = JsonUtils.parseTagsDetail(result);
				} catch (JSONException e) {

				}
				if (newList == null || newList.isEmpty()) {
					toast = SisterUtil.getToastInstance(instance, "获取数据失败！");
					toast.show();
				} else {
					handler.sendEmptyMessage(10);
				}
			} else if (what == 15) {
				// Refresh reply. The count difference replaces the amount value that refreshApp
				// stored, and foreCounts itself is left unchanged. A JSON error ends in message
				// 11.
				String result = (String) msg.obj;
				try {
					JSONObject json = new JSONObject(result);
					if (json.has("info")) {
						int currentcount = json.getJSONObject("info").getInt(
								"count");
						maxid = json.getJSONObject("info").getString("maxid");
						newinfocounts = currentcount - foreCounts;
					}
					newList = JsonUtils.parseTagsDetail(result);
					handler.sendEmptyMessage(10);
				} catch (JSONException e) {
					e.printStackTrace();
					handler.sendEmptyMessage(11);
				}

			} else if (what == 16) {
				// Load-more reply. An empty reply hides the footer so that the next scroll to the
				// bottom shows it again. Parsed rows are appended and redrawn through message 3.
				// No rows ends the list only when every item or every page has been loaded.
				String result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					toast = SisterUtil.getToastInstance(instance, "获取数据失败！");
					toast.show();
					View v = listview.getFootView();
					v.setVisibility(View.GONE);
				} else {
					ArrayList<CollectObject> tempList = JsonUtils
							.parseTagsDetail(result);
					if (tempList == null || tempList.isEmpty()) {
						if (newList.size() == foreCounts
								|| page >= servicePage) {
							handler.sendEmptyMessage(17);
						}
					} else {
						newList.addAll(tempList);
						handler.sendEmptyMessage(3);
					}
				}
			} else if (what == 17) {
				// The footer comes from CustomListView and is checked for null before its spinner
				// is hidden and its text replaced.
				View v = listview.getFootView();
				if (v != null) {
					TextView tv = (TextView) v
							.findViewById(R.id.message_list_more_tv);
					ProgressBar bar = (ProgressBar) v
							.findViewById(R.id.message_list_more_progressbar);
					bar.setVisibility(View.INVISIBLE);
					tv.setText("其他分类也很精彩的，看看去吧！");
				}
			} else if (what == 18) {
				// Posted just before 11 when a refresh reply is empty, so the list returns to the
				// top before the failure toast appears.
				Intent topintent = new Intent(
						"android.xiaohua.tagsdetail.listview.SET_TOP");
				instance.sendBroadcast(topintent);
			} else if (what == 23) {
				// The image toasts 23, 24 and 27 are posted from the adapter's background tasks
				// after a collect or like finishes.
				img_toast = SisterUtil.getNewToastInstance(instance,
						R.string.collected, R.drawable.collect_tip);
				img_toast.show();
			} else if (what == 24) {
				img_toast = SisterUtil.getNewToastInstance(instance,
						R.string.collect_fail, R.drawable.collect_tip);
				img_toast.show();
			} else if (what == 27) {
				img_toast = SisterUtil.getNewToastInstance(instance,
						R.string.liked, R.drawable.love_tip);
				img_toast.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen width is read once here. setParams sizes every row's image from it.
		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		setContentView(R.layout.newsister);
		Intent intent = getIntent();
		tags = intent.getStringExtra("tag");
		instance = this;
		// Must run before GetData, because the request uses netWorkUtil and its messages use
		// loadDialog and listview, all created there. instance has to be set first, since the
		// handler and inner classes use it.
		initMainViews();
		if (SisterUtil.isNetworkAvailable(this)) {
			new GetData().execute();
		} else {
			toast = SisterUtil.getToastInstance(instance,
					getString(R.string.nonet));
			toast.show();
		}
		MobclickAgent.onError(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// so the failure is ignored here.
		try {
			unregisterReceiver(refreshReceiver);
		} catch (Exception e) {

		}

		// Cancels any visible toast so it does not stay on screen over the next activity.
		if (toast != null) {
			toast.cancel();
		}

		if (img_toast != null) {
			img_toast.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		try {
			filter.addAction("android.xiaohua.tagsdetail.listview.SET_TOP");
			registerReceiver(refreshReceiver, filter);
		} catch (Exception e) {

		}

	}

	private void initMainViews() {
		// initTitles has to come first because it creates map, which containsKey reads below.
		initTitles();
		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);

		title_img = (ImageView) findViewById(R.id.title_center_img);
		refresh_btn = (Button) findViewById(R.id.refresh_btn);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		f5_toast = (TextView) findViewById(R.id.f5_toast);
		listview = (CustomListView) findViewById(R.id.listview);
		listview.setOnRefreshListener(this);
		listview.setOnScrollListener(this);

		inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A tag that has no entry falls back to the generic title image.
		if (map.containsKey(tags)) {
			title_img.setBackgroundResource(map.get(tags));
		} else {
			title_img.setBackgroundResource(R.drawable.title_main);
		}
		refresh_btn.setOnClickListener(this);
		left_btn.setOnClickListener(this);
		left_btn.setVisibility(View.VISIBLE);
		refresh_btn.setVisibility(View.VISIBLE);
		database = new CollectDB(this);
		refreshReceiver = new RefreshReceiver();
		try {
			String packageName = getPackageName();
			PackageManager pkManager = getPackageManager();
			PackageInfo pinfo = pkManager.getPackageInfo(packageName,
					PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		} catch (NameNotFoundException e) {
		}

		preference = this.getSharedPreferences("weiboprefer",
				Context.MODE_PRIVATE);
		uid = preference.getString("id", "");
		wmap = new HashMap<String, String>();

		// Parses strings such as "weibo_uid=123;qq_uid=null" into {weibo_uid=123, qq_uid=null}.
		// Empty pieces and pieces that are exactly "null" are skipped. split with limit -1 keeps
		// an empty value, so "qq_uid=" stores "".
		weiboInfo = database.queryWeibo(uid);
		String weibo[] = weiboInfo.split(";");
		if (!TextUtils.isEmpty(weiboInfo)) {
			if (weibo.length != 0) {
				if (!"null".equals(weiboInfo)) {
					for (int i = 0; i < weibo.length; i++) {
						String winfo = weibo[i];
						if (!TextUtils.isEmpty(winfo)) {
							if (!"null".equals(winfo)) {
								String[] arr = weibo[i].split("=", -1);
								wmap.put(arr[0], arr[1]);
							}
						}
					}

				}

			}
		}

		netWorkUtil = new NetWorkUtil();
		weiboTools = new WeiboTools(this);

	}

	private void initTitles() {
		if (map == null) {
			map = new HashMap<String, Integer>();
		}
		map.put("搞笑", R.drawable.title_gaoxiao);
		map.put("冷笑话", R.drawable.title_leng);
		map.put("糗事", R.drawable.title_qiushi);
		map.put("女性笑话", R.drawable.title_nvxing);
		map.put("小B推荐", R.drawable.title_xiaob);
	}

	/**
	 * Fills and drops in the banner, then after 1300 ms posts 12 to start retracting it.
	 */
	public void downAnimation() {
		Animation downAnimation = AnimationUtils.loadAnimation(instance,
				R.anim.hide_down);
		f5_toast.setAnimation(downAnimation);
		f5_toast.setVisibility(View.VISIBLE);
		f5_toast.setText(updataString);
		downAnimation.start();
		new Thread() {

			public void run() {
				try {
					sleep(1300);
				} catch (InterruptedException e) {
				}
				handler.sendEmptyMessage(12);
			}

		}.start();
	}

	public void upAnimation() {
		Animation upAnimation = AnimationUtils.loadAnimation(instance,
				R.anim.hide_up);
		f5_toast.setAnimation(upAnimation);
		upAnimation.start();
	}

	/**
	 * sd卡没有挂载的显示框
	 */
	private void showSdDialogs() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.sd_title);

		alert.setMessage(R.string.sd_message);
		alert.setNegativeButton(R.string.update_btn_cancel, null);
		alert.setPositiveButton(R.string.update_btn_sure, null);
		// A dialog shown on a finishing activity fails to attach to the window, so it is skipped
		// then. Both buttons only dismiss the dialog.
		if (!isFinishing()) {
			alert.show();
		}
	}

	/**
	 * flag is true for GIFs, which get a fixed box 60% of the screen plus 10 px wide and 220 tall;
	 * on a 480 px screen that is 298 by 220. Still images take the screen width minus 20 and keep
	 * their aspect ratio. On a 480 px screen a 400 by 1600 image gives 460 by 1840, and its source
	 * height above 1200 then takes off 150, giving 1690; above 3000 it takes off 150/2000 instead.
	 */
	private void setParams(CollectObject info, ImageView imageView, boolean flag) {

		int width = 0;
		float height = 0;
		if (flag) {
			width = (int) (0.6 * screenWidth) + 10;
			height = 220;
		} else {
			width = screenWidth - 20;
			height = (float) info.getHeight() / (float) info.getWidth() * width;

			if (info.getHeight() > 3000) {
				height = height - (150 * height / 2000);
			} else if (info.getHeight() > 1200) {
				height = height - 150;
			}
		}

		// The 5 px margins on each side, 10 px in all horizontally, fit inside the 20 px taken off
		// the screen width for still images.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width,
				(int) height);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = 5;
		lp.topMargin = 5;
		lp.rightMargin = 5;
		lp.bottomMargin = 5;
		imageView.setLayoutParams(lp);
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.title_left_btn:
			finish();
			break;
		// When rows are already shown, it resets page and hands off to the list's own refresh.
		// When nothing has loaded yet, it starts a fresh GetData instead.
		case R.id.refresh_btn:
			if (SisterUtil.isNetworkAvailable(this)) {
				if (newList != null && !newList.isEmpty()) {
					page = 1;
					listview.onRefreshByClick();
				} else {
					new GetData().execute();
				}
			} else {
				toast = SisterUtil.getToastInstance(instance,
						instance.getString(R.string.nonet));
				toast.show();
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The comment screen returns the new count in "size" and the row id in "dataid". Only the
		// first row with a matching wid is updated.
		if (resultCode == 1111) {// 从评论返回过来,刷新评论的数量
			String size = data.getStringExtra("size");
			String dataid = data.getStringExtra("dataid");
			if (!TextUtils.isEmpty(size) && !TextUtils.isEmpty(dataid)) {
				for (int i = 0; i < newList.size(); i++) {
					CollectObject object = newList.get(i);
					if (dataid.equals(object.getWid())) {
						object.setComment(size);
						break;
					}
				}
				myAdapter.notifyDataSetChanged();
				return;
			}

		} else if (resultCode == 2222) { // 从登陆返回来，重新拿
			// Re-reads the binding after login. put overwrites keys that are present again, and
			// keys missing from the new string keep their old values in wmap.
			uid = preference.getString("id", "");
			weiboInfo = database.queryWeibo(uid);
			String weibo[] = weiboInfo.split(";");
			if (!TextUtils.isEmpty(weiboInfo)) {
				if (weibo.length != 0) {
					if (!"null".equals(weiboInfo)) {
						for (int i = 0; i < weibo.length; i++) {
							String winfo = weibo[i];
							if (!TextUtils.isEmpty(winfo)) {
								if (!"null".equals(winfo)) {
									String[] arr = weibo[i].split("=", -1);
									wmap.put(arr[0], arr[1]);
								}
							}
						}

					}

				}
			}
			return;
		} else if (resultCode == 6666) {
			if (data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					if (!TextUtils.isEmpty(uri.toString())) {
						try {
							Token accessToken = Weibo.getInstance()
									.getAccessToken();
							uid = preference.getString("id", "");
							weiboTools.bindWeibo(accessToken, uid,
									4, handler);
						} catch (Exception e) {
							toast = SisterUtil.getToastInstance(this,
									"授权失败，请重新授权！");
							toast.show();
						}

					}

				}

			}

		}
	}

	@Override
	public void onRefresh() {
		// Before the first load there is nothing to refresh, so only the pull header is closed.
		if (myAdapter != null) {
			page = 1;
			refreshApp();
		} else {
			listview.onRefreshComplete();
		}

	}

	private void requestMoreApp() {

		new Thread() {
			@Override
			public void run() {
				// Asks for page+1 with the current maxid. page advances only on a non-empty reply,
				// so a failed request retries the same page on the next scroll.
				int temp_page = page + 1;
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "data"));
				list.add(new BasicNameValuePair("a", "list"));
				list.add(new BasicNameValuePair("tag", tags));
				list.add(new BasicNameValuePair("maxid", maxid));
				list.add(new BasicNameValuePair("type", type));
				list.add(new BasicNameValuePair("per", per + ""));
				list.add(new BasicNameValuePair("page", temp_page + ""));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode + ""));
				String result = netWorkUtil.requestData(instance,
						"http://api.content-host.example/api/api_open.php", list);
				if (!TextUtils.isEmpty(result)) {
					page = page + 1;
				}
				// Cleared on this thread before the reply is posted, so the next scroll to the
				// bottom may start another request.
				requestMore = false;
				Message msg = handler.obtainMessage(16, result);
				handler.sendMessage(msg);
			}

		}.start();
	}

	private void refreshApp() {
		new Thread() {
			@Override
			public void run() {
				// Makes two requests in order. First, "amount" with maxid returns the number of
				// newer items; a non-numeric reply leaves newinfocounts unchanged. Second, a
				// page-1 "list" request with an empty maxid and nocache=1 returns the rows.
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list1 = new ArrayList<NameValuePair>();
				list1.add(new BasicNameValuePair("c", "data"));
				list1.add(new BasicNameValuePair("a", "amount"));
				list1.add(new BasicNameValuePair("maxid", maxid));
				list1.add(new BasicNameValuePair("type", type));
				list1.add(new BasicNameValuePair("tag", tags));
				list1.add(new BasicNameValuePair("from", "android"));
				list1.add(new BasicNameValuePair("version", versionCode + ""));
				String size = netWorkUtil.requestData(instance,
						"http://api.content-host.example/api/api_open.php", list1);
				try {
					newinfocounts = Integer.parseInt(size);
				} catch (NumberFormatException e) {

				}

				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "data"));
				list.add(new BasicNameValuePair("a", "list"));
				list.add(new BasicNameValuePair("tag", tags));
				list.add(new BasicNameValuePair("maxid", ""));
				list.add(new BasicNameValuePair("type", type));
				list.add(new BasicNameValuePair("per", per + ""));
				list.add(new BasicNameValuePair("page", page + ""));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("nocache", "1"));
				list.add(new BasicNameValuePair("version", versionCode + ""));
				String result = netWorkUtil.requestData(instance,
						"http://api.content-host.example/api/api_open.php", list);
				if (TextUtils.isEmpty(result)) {
					handler.sendEmptyMessage(18);
					handler.sendEmptyMessage(11);
				} else {
					Message msg = handler.obtainMessage(15, result);
					handler.sendMessage(msg);
				}
			}

		}.start();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * doInBackground posts 9 because it cannot touch views. onPostExecute forwards the reply as
	 * 14, so first-page parsing lives only in the handler.
	 */
	public class GetData extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			handler.sendEmptyMessage(9);
			String result;
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("c", "data"));
			list.add(new BasicNameValuePair("a", "list"));
			list.add(new BasicNameValuePair("tag", tags));
			list.add(new BasicNameValuePair("maxid", maxid));
			list.add(new BasicNameValuePair("type", type));
			list.add(new BasicNameValuePair("per", per + ""));
			list.add(new BasicNameValuePair("page", page + ""));

			if (isClickRefresh) {
				list.add(new BasicNameValuePair("nocache", "1"));
			}

			list.add(new BasicNameValuePair("from", "android"));
			list.add(new BasicNameValuePair("version", versionCode + ""));
			result = netWorkUtil.requestData(instance,
					"http://api.content-host.example/api/api_open.php", list);

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (!TextUtils.isEmpty(result)) {
				Message msg = handler.obtainMessage(14, result);
				handler.sendMessage(msg);
			} else {
				handler.sendEmptyMessage(11);
			}

		}

	}

	/**
	 * Reads newList directly, so any change to that list must be followed by notifyDataSetChanged.
	 */
	class MyAdapter extends BaseAdapter {

		ProgressDialog progressDialog;
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public MyAdapter() {

		}

		@Override
		public int getCount() {
			return newList.size();
		}

		@Override
		public Object getItem(int position) {
			return newList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			final Holder myHolder;
			// A recycled row reuses the holder kept in its tag, so findViewById runs only when a
			// row is first inflated.
			if (view == null) {
				view = inflater.inflate(R.layout.new_list_item, null);
				myHolder = new Holder();
				myHolder.writerName = (TextView) view
						.findViewById(R.id.writerName);
				myHolder.content = (TextView) view.findViewById(R.id.content);
				myHolder.main_img = (ImageView) view.findViewById(R.id.main_img);
				myHolder.main_gif = (ImageView) view.findViewById(R.id.main_gif);
				myHolder.play = (Button) view.findViewById(R.id.play);
				myHolder.forwardLayout = (LinearLayout) view
						.findViewById(R.id.forward_layout);
				myHolder.forwardCount = (TextView) view
						.findViewById(R.id.forwardCount);

				myHolder.collectLayout = (LinearLayout) view
						.findViewById(R.id.col_layout);
				myHolder.collect = (TextView) view.findViewById(R.id.collect);
				myHolder.collectCount = (TextView) view
						.findViewById(R.id.collectCount);
				myHolder.commentLayout = (LinearLayout) view
						.findViewById(R.id.comment_layout);
				myHolder.commentCount = (TextView) view
						.findViewById(R.id.commentCount);
				myHolder.loveLayout = (LinearLayout) view
						.findViewById(R.id.like_layout);
				myHolder.love = (TextView) view.findViewById(R.id.like);
				myHolder.loveCount = (TextView) view.findViewById(R.id.likeCount);
				myHolder.addtime = (TextView) view.findViewById(R.id.addtime);
				myHolder.bar = (ProgressBar) view.findViewById(R.id.empty_loading);
				view.setTag(myHolder);

			} else {
				myHolder = (Holder) view.getTag();
			}

			final CollectObject data = newList.get(position);
			try {
				myHolder.addtime.setText(SisterUtil.formateDate(instance,
						data.getAddtime()));
				myHolder.writerName.setText(data.getName());
				myHolder.content.setText(data.getContent());

				final String imageUrl = data.getImgUrl();
				final boolean gif;
				// GIF rows open the large viewer from the play button, and the image itself stops
				// responding to clicks. Still rows open it from the image, reading the URL from
				// the view's tag. Either way, the click works only after the bigimg tag is set
				// true.
				if ("1".equals(data.getIs_gif())) {// 动态图
					gif = true;
					myHolder.main_gif.setVisibility(View.VISIBLE);
					myHolder.main_img.setBackgroundResource(R.drawable.gif_bg);
					myHolder.play.setTag(data);
					myHolder.main_img.setOnClickListener(null);
					myHolder.play.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							boolean flag = (Boolean) v
									.getTag(R.string.bigimg);
							if (flag) {
								CollectObject co = (CollectObject) v.getTag();

								String imgUrl = SisterUtil.formatStr(co
										.getImgUrl());
								Intent intent = new Intent(instance,
										ShowBigPicture.class);
								intent.putExtra("imgPath", imgUrl);
								intent.putExtra("isgif", data.getIs_gif());
								intent.putExtra("width", data.getWidth());
								intent.putExtra("height", data.getHeight());
								startActivity(intent);
							}

						}

					});
				} else {
					gif = false;
					myHolder.main_gif.setVisibility(View.GONE);
					myHolder.main_img.setBackgroundResource(R.drawable.img_bg);
					myHolder.main_img.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {

							boolean flag = (Boolean) v
									.getTag(R.string.bigimg);
							if (flag) {
								Intent intent = new Intent(instance,
										ShowBigPicture.class);
								String imgtag = (String) v.getTag();
								imgtag = SisterUtil.formatStr(imgtag);
								intent.putExtra("imgPath", imgtag);
								intent.putExtra("isgif", data.getIs_gif());
								intent.putExtra("width", data.getWidth());
								intent.putExtra("height", data.getHeight());
								startActivity(intent);
							}

						}
					});
				}

				// The URL tag lets the image callback find the view with findViewWithTag. If the
				// row has since been reused for another URL, the lookup finds no view for the old
				// URL and the late drawable is not applied.
				myHolder.main_img.setTag(imageUrl);
				setParams(data, myHolder.main_img, gif);
				// 如果Drawable为空，则异步下载图片。
				final Holder holder = myHolder;
				// A non-null return is used at once. Otherwise the callback fills in the image
				// later.
				Drawable drawable = imgLoader.loadDrawable(
						getApplicationContext(), imageUrl,
						new ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {

								ImageView iv = (ImageView) listview
										.findViewWithTag(imageUrl);

								if (iv != null && imageDrawable != null) {
									iv.setImageDrawable(imageDrawable);
									holder.bar.setVisibility(View.GONE);
									if (holder.main_gif.getVisibility() == View.VISIBLE) {
										holder.play.setVisibility(View.VISIBLE);
										holder.play.setTag(R.string.bigimg, true);
									} else {
										holder.main_img.setTag(R.string.bigimg, true);
										holder.play.setVisibility(View.GONE);
									}
								} else if (imageDrawable == null) {

									// When the download yields nothing, the image is still marked
									// clickable and the spinner is replaced by the play button.
									holder.main_img.setTag(R.string.bigimg, true);
									if (iv != null) {
										iv.setImageResource(android.R.color.transparent);
									}
									holder.bar.setVisibility(View.GONE);
									holder.play.setVisibility(View.VISIBLE);

								}

							}
						});
				if (drawable != null) {

					myHolder.main_img.setImageDrawable(drawable);
					myHolder.bar.setVisibility(View.GONE);
					if (myHolder.main_gif.getVisibility() == View.VISIBLE) {
						myHolder.play.setTag(R.string.bigimg, true);
						myHolder.play.setVisibility(View.VISIBLE);
					} else {
						myHolder.main_img.setTag(R.string.bigimg, true);
						myHolder.play.setVisibility(View.GONE);
					}
				} else {
					// Placeholder state while loading: the spinner shows and the play button
					// hides. A still image stays unclickable until it loads, while a GIF's play
					// tag is already true.
					myHolder.play.setVisibility(View.GONE);
					myHolder.bar.setVisibility(View.VISIBLE);
					myHolder.main_img
							.setImageResource(android.R.color.transparent);
					if (myHolder.main_gif.getVisibility() == View.VISIBLE) {
						myHolder.play.setTag(R.string.bigimg, true);
					} else {
						myHolder.main_img.setTag(R.string.bigimg, false);
					}
				}
			} catch (Exception e) {

			}
			final Holder holder = myHolder;
			// A new handler is made on every bind and is tied to this row's data. Codes 1 to 4
			// change the collect and like counts, and decrements stop at 0. Codes 5 and 6 show and
			// cancel the progress dialog, 7 and 8 report duplicates, and 9 adds one to the repost
			// count. Every code ends by redrawing the list.
			final Handler rowHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					int what = message.what;
					if (what == 1) {
						int favorite = data.getFavorite();
						if (favorite > 0) {
							data.setFavorite(favorite - 1);
						}
						holder.collect.setText(R.string.collect);
					} else if (what == 2) {
						data.setFavorite(data.getFavorite() + 1);
						holder.collect.setText(R.string.collected);
					} else if (what == 3) {
						int love = data.getLove();
						if (love > 0) {
							data.setLove(love - 1);
						}
						holder.love.setText(R.string.like);
					} else if (what == 4) {
						data.setLove(data.getLove() + 1);
					} else if (what == 5) {
						String message1 = (String) message.obj;
						progressDialog = ProgressDialog.show(instance, "",
								message1, true, true);
					} else if (what == 6) {
						progressDialog.cancel();
					} else if (what == 7) {
						toast = SisterUtil.getToastInstance(instance,
								"已经收藏过了");
						toast.show();
					} else if (what == 8) {
						toast = SisterUtil.getToastInstance(instance,
								"已经喜欢过了");
						toast.show();
					} else if (what == 9) {

						// A non-numeric repost value counts as 0, so it becomes "1".
						int repost = 0;
						try {
							repost = Integer.parseInt(data.getRepost());
						} catch (NumberFormatException e) {
						}
						repost = repost + 1;
						data.setRepost(repost + "");

					}
					myAdapter.notifyDataSetChanged();
				}
			};

			// The text "null" shows 0. Unparsable values also show 0, and anything above 99 shows
			// "99+"; for example, 150 displays as 99+.
			int repost = 0;
			if ("null".equals(data.getRepost())) {
				myHolder.forwardCount.setText("0");
			} else {
				try {
					repost = Integer.parseInt(data.getRepost());
				} catch (NumberFormatException e) {
				}
				if (repost > 99) {
					myHolder.forwardCount.setText("99+");
				} else {
					myHolder.forwardCount.setText(repost + "");
				}
			}

			// 转发
			myHolder.forwardLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Users who are not logged in go to LoginActivity with request code 2222. A
					// user with a Weibo binding and an expired token goes to authorization with
					// code 6666. Every other case shares right away. The repost count goes up
					// before the share reply arrives, and that reply comes back as message 2.
					if (SisterUtil.isNetworkAvailable(instance)) {
						MobclickAgent.onEvent(instance, "forward");
						if (checkLogin()) {
							if (!TextUtils.isEmpty(wmap.get("weibo_uid"))) {
								if (!"null".equals(wmap.get("weibo_uid"))) {
									String winfo = new CollectDB(instance)
											.queryWeiboExep(uid);
									long exep = Long.parseLong(winfo);
									if (!SisterUtil.isSessionValid(exep)) {
										Intent forwardIntent = new Intent(
												instance, AccountActivity.class);
										forwardIntent
												.putExtra("title",
														instance.getString(R.string.sinaweibo));
										forwardIntent.putExtra("weibo", "sina");
										startActivityForResult(forwardIntent,
												6666);

									} else {
										rowHandler.sendEmptyMessage(9);
										String content = "";
										// The text is cut to its first 140 characters, so 200
										// characters of content send characters 0 to 139.
										if (data.getContent().length() > 140) {
											content = data.getContent()
													.substring(0, 140);
										} else {
											content = data.getContent();
										}

										String imgUrl = SisterUtil
												.formatStr(data.getImgUrl());

										uid = preference
												.getString("id", "");
										weiboTools
												.shareContent(data.getType(),
														imgUrl, data.getWid(),
														content, uid, wmap,
														handler,
														2);

									}

								} else {
									rowHandler.sendEmptyMessage(9);
									String content = "";
									if (data.getContent().length() > 140) {
										content = data.getContent().substring(
												0, 140);
									} else {
										content = data.getContent();
									}

									String imgUrl = SisterUtil.formatStr(data
											.getImgUrl());

									uid = preference.getString("id", "");
									weiboTools.shareContent(data.getType(),
											imgUrl, data.getWid(), content,
											uid, wmap, handler,
											2);

								}
							} else {
								rowHandler.sendEmptyMessage(9);
								String content = "";
								if (data.getContent().length() > 140) {
									content = data.getContent().substring(0,
											140);
								} else {
									content = data.getContent();
								}

								String imgUrl = SisterUtil.formatStr(data
										.getImgUrl());

								uid = preference.getString("id", "");
								weiboTools.shareContent(data.getType(), imgUrl,
										data.getWid(), content, uid, wmap,
										handler, 2);

							}
						} else {
							Intent forwardIntent = new Intent(instance,
									LoginActivity.class);
							forwardIntent.putExtra("dataid", data.getWid());
							forwardIntent.putExtra("url", data.getImgUrl());
							forwardIntent.putExtra("txt", data.getContent());
							forwardIntent.putExtra("data_type", data.getType());
							forwardIntent.putExtra("type", "forward");
							startActivityForResult(forwardIntent,
									2222);
						}
					} else {
						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.nonet));
						toast.show();
					}

				}
			});

			int comment = 0;
			if ("null".equals(data.getComment())) {
				myHolder.commentCount.setText("0");
			} else {
				try {
					comment = Integer.parseInt(data.getComment());
				} catch (NumberFormatException e) {
				}
				if (comment > 99) {
					myHolder.commentCount.setText("99+");
				} else {
					myHolder.commentCount.setText(comment + "");
				}
			}
			// 评论
			myHolder.commentLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(instance, "comment_label");
					if (SisterUtil.isNetworkAvailable(instance)) {
						String imgUrl = SisterUtil.formatStr(data
								.getImgUrl());
						Intent intent = new Intent(instance,
								CommendDetail.class);
						intent.putExtra("type", type);
						intent.putExtra("imgUrl", imgUrl);
						intent.putExtra("mid", data.getMid());
						intent.putExtra("dataid", data.getWid());
						intent.putExtra("content", data.getContent());
						startActivityForResult(intent, 1111);
					} else {
						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.nonet));
						toast.show();
					}

				}

			});

			// 判断收藏过没有
			boolean collected = database.contentIsExist("collectTable",
					data.getWid());
			if (collected) {
				myHolder.collect.setText(R.string.collected);
			} else {
				myHolder.collect.setText(R.string.collect);
			}

			// 添加收藏
			myHolder.collectLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					MobclickAgent.onEvent(instance, "collect_label");
					// Checked again at click time, because the row may have been collected since
					// it was drawn.
					boolean collected = database.contentIsExist(
							"collectTable", data.getWid());
					if (collected) {
						rowHandler.sendEmptyMessage(7);
					} else {
						Message msg = rowHandler.obtainMessage(5, "添加收藏...");
						rowHandler.sendMessage(msg);
						addCollect(data, rowHandler);
					}

				}
			});

			int love = data.getLove();
			if (love > 99) {
				myHolder.loveCount.setText("99+");
			} else {
				myHolder.loveCount.setText(love + "");
			}
			// The label is always reset to the default. Only the count reflects earlier likes.
			myHolder.love.setText(R.string.like);

			// 添加喜欢
			myHolder.loveLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean love_flag = database.loveIsExist(data
							.getWid());
					if (love_flag) {
						rowHandler.sendEmptyMessage(8);
					} else {
						Message msg = rowHandler.obtainMessage(5, "添加喜欢...");
						rowHandler.sendMessage(msg);
						addLove(data, rowHandler);
					}

				}
			});

			return view;
		}

		/**
		 * The server's reply is not read. The like is then recorded locally, and 4 raises the
		 * count, 6 closes the dialog and 27 shows the toast.
		 */
		private void addLove(final CollectObject data, final Handler rowHandler) {

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {

					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("c", "data"));
					list.add(new BasicNameValuePair("a", "love"));
					list.add(new BasicNameValuePair("id", data.getWid()));
					list.add(new BasicNameValuePair("from", "android"));
					list.add(new BasicNameValuePair("version", versionCode + ""));
					netWorkUtil.requestData(instance,
							"http://api.content-host.example/api/api_open.php", list);

					database.addLove(data.getWid());

					rowHandler.sendEmptyMessage(4);
					rowHandler.sendEmptyMessage(6);
					handler.sendEmptyMessage(27);
					return null;
				}

			}.execute();
		}

		/**
		 * The image has to be saved first. Only on success is the server told and the row stored
		 * locally, before the dialog closes, the label changes and toast 23 appears. A failed save
		 * closes the dialog and shows toast 24.
		 */
		private void addCollect(final CollectObject data, final Handler rowHandler) {

			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					try {
						String imgUrl = SisterUtil.formatStr(data.getImgUrl());
						boolean save_flag = saveImageToSDcard(imgUrl);
						if (save_flag) {

							ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
							list.add(new BasicNameValuePair("c", "data"));
							list.add(new BasicNameValuePair("a", "favourite"));
							list.add(new BasicNameValuePair("id", data.getWid()));
							list.add(new BasicNameValuePair("from", "android"));
							list.add(new BasicNameValuePair("version", versionCode
									+ ""));
							netWorkUtil.requestData(instance,
									"http://api.content-host.example/api/api_open.php", list);

							database.addCollect(data, type);

							rowHandler.sendEmptyMessage(6);
							rowHandler.sendEmptyMessage(2);
							handler.sendEmptyMessage(23);
						} else {
							rowHandler.sendEmptyMessage(6);
							handler.sendEmptyMessage(24);
						}
					} catch (IOException e) {
					}
					return null;
				}

			}.execute();
		}

		/**
		 * Returns GetNetData.requestImg's result for the given URL.
		 */
		public boolean saveImageToSDcard(String imageUrl) throws IOException {

			return GetNetData.requestImg(imageUrl);
		}

		class Holder {
			ImageView main_img, main_gif;
			Button play;
			TextView writerName, content, forwardCount, love, loveCount,
					collect, collectCount;
			TextView addtime, commentCount;
			ProgressBar bar;
			LinearLayout forwardLayout, collectLayout, commentLayout,
					loveLayout;
		}
	}

	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	// 列表滑动到底部时加载更多数据
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Fires on every scroll-state change while the last item is visible. The footer is shown
		// again if a failed load hid it. requestMore lets only one load-more chain start, and
		// message 5 decides whether any page remains.
		if (view.getLastVisiblePosition() == view.getCount() - 1) {// listview滑动到底部
			// 首先判断当前的网络状态
			if (SisterUtil.isNetworkAvailable(this)) {
				View v = listview.getFootView();
				if (v != null) {
					if (v.getVisibility() == View.GONE) {
						v.setVisibility(View.VISIBLE);
					}
				}
				if (!requestMore) {
					requestMore = true;
					handler.sendEmptyMessage(5);
				}
			} else {
				toast = SisterUtil.getToastInstance(instance,
						instance.getString(R.string.nonet));
				toast.show();
			}
		}
	}

	/**
	 * Logged in only when "locallogin" holds the exact text "true". A missing key gives "".
	 */
	private boolean checkLogin() {
		String login = preference.getString("locallogin", "");
		return "true".equals(login);
	}

	/**
	 * Registered only between onResume and onPause. It answers the SET_TOP broadcast that messages
	 * 10 and 18 send.
	 */
	class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("android.xiaohua.tagsdetail.listview.SET_TOP")) {
				listview.setSelection(1);
			}
		}

	}

}
