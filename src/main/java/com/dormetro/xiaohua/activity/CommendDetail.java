/*
 * Shows the paged comment list for one item, whose id arrives as the "dataid" extra, and lets a
 * logged-in user post a comment and optionally share it to linked "sina" or "tenct" accounts. Each
 * network call runs on a plain background thread and posts its raw result to the single Handler,
 * whose message codes drive the UI: 1 first page, 2 list refresh, 3 post result, 4 and 5 account
 * binding, 7 next page. The adapter reads the shared commendList field directly, so replacing or
 * appending to that list and then sending message 2 is enough to redraw. The compose panel's views
 * and database must be set up by initWriteCommentViews before any compose-panel click or
 * account-status call uses them.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;
import com.dormetro.xiaohua.util.WeiboTools;
import com.weibo.net.Token;
import com.weibo.net.Weibo;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CommendDetail extends Activity implements View.OnClickListener,
		Constants, AbsListView.OnScrollListener {
	String TAG = "CommendDetail";
	TextView emptyTips;
	Dialog loadDialog, loadWriteDialog;
	Button left_btn;
	ImageView center_img;
	ListView listview;
	NetWorkUtil netWorkUtil;
	String uid, content, imgUrl,type,mid;
	/**
	 * Comment count returned by the server after a successful post; stays null until then and is
	 * handed back to the caller on exit.
	 */
	String data_size;
	SharedPreferences preference;
	/**
	 * Account info parsed by initWeiboInfo from "key=value;..." text, e.g. "weibo_uid", "qq_uid",
	 * "weibo_token", "qq_token"; rebuilt each time the compose panel opens.
	 */
	HashMap<String, String> weibomap;

	/**
	 * Page size sent as "per"; page is the last page successfully loaded, starting at 1.
	 */
	int per = 10;
	int page = 1;
	ArrayList<HashMap<String, String>> commendList;
	CommendDetail instance;
	CommentAdapter adapter;
	Button show_btn;
	RelativeLayout write_layout;
	int height;
	Button wleft_btn, wsend_btn, wshare_btn, wsina_btn, wtenct_btn;
	WeiboTools weiboTools;
	EditText commendEdit;
	CollectDB database;
	TextView countTips;
	Toast toast;
	String dataid = "";
	/**
	 * Set while a load-more request is in flight so repeated scroll events start only one request;
	 * cleared on the worker thread before its result is posted.
	 */
	boolean requestMore = false;
	LinearLayout mFootView,share_layout;
	String weiboInfo;
	/**
	 * Runs on the main thread; every message is posted by a worker thread or by WeiboTools with
	 * the codes listed below, and codes without a case, such as the 8 and 9 passed for shares,
	 * fall through to default.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				String json = (String) msg.obj;
				loadDialog.dismiss();
				// An empty response hides the empty-state text too, so the screen shows neither
				// list nor tip, only the toast.
				if (TextUtils.isEmpty(json)) {
					emptyTips.setVisibility(View.GONE);
					toast = SisterUtil.getToastInstance(instance, "获取数据失败");
					toast.show();
				} else {
					// Replaces the list object; the adapter still sees it because getCount and
					// getView read the field each time.
					commendList = JsonUtils.parseCommends(json);
					handler.sendEmptyMessage(2);
				}
				break;
			case 2:
				if (commendList != null && !commendList.isEmpty()) {
					emptyTips.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					// The adapter is created on the first non-empty load; later loads only notify
					// it.
					if (adapter == null) {
						adapter = new CommentAdapter();
						listview.setAdapter(adapter);
					} else {
						adapter.notifyDataSetChanged();
					}
				} else {
					listview.setVisibility(View.GONE);
					emptyTips.setVisibility(View.VISIBLE);
				}

				break;
			case 3:
				String str = (String) msg.obj;
				HashMap<String, String> map = JsonUtils.parseCommendResult(str);
				// A missing "result" key and a non-zero "result" both end as a send-failure toast.
				if (map.containsKey("result")) {
					int result = Integer.parseInt(map.get("result"));
					if (result == 0) {
						data_size = map.get("count");
						loadDialog.dismiss();
						commendEdit.setText("");
						hideInputMethod();
						// Slides the compose panel down by the full screen height over 600 ms
						// before hiding it.
						TranslateAnimation exitAnim = new TranslateAnimation(0,
								0, 0, height);
						exitAnim.setDuration(600);
						write_layout.setAnimation(exitAnim);
						write_layout.setVisibility(View.GONE);
						exitAnim.start();
						// Resets paging and reloads from page 1 so the new comment shows at the
						// top; message 1 then replaces the list.
						page = 1;
						initData();
						listview.setSelection(0);
						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.sendsuccess));
						toast.show();
					} else {
						loadDialog.dismiss();
						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.sendfail));
						toast.show();
					}
				} else {
					loadDialog.dismiss();
					toast = SisterUtil.getToastInstance(instance,
							instance.getString(R.string.sendfail));
					toast.show();
				}
				break;
			case 4:
				loadDialog.dismiss();
				String result = (String) msg.obj;
				if (TextUtils.isEmpty(result)) {
					toast = SisterUtil.getToastInstance(instance, "绑定超时，请稍后绑定");
					toast.show();
				} else {
					// A result that is not a number keeps rs at 0 and is treated as user JSON;
					// only a numeric value below 0 means the bind failed.
					int rs = 0;
					try {
						rs = Integer.parseInt(result);
					} catch (NumberFormatException e) {
					}
					if (rs < 0) {
						toast = SisterUtil
								.getToastInstance(instance, "绑定失败，请重新绑定");
						toast.show();
						return;
					} else {
						HashMap<String, String> userMap = JsonUtils
								.parseUser(result);
						if (userMap == null || userMap.isEmpty()) {
							return;
						} else {
							// Marks the user as locally logged in with the server id, which
							// onClick later checks before sending.
							preference.edit().putString("id", userMap.get("id"))
									.putString("locallogin", "true").commit();
							uid = preference.getString("id", "");
							HashMap<String, String> wmap = JsonUtils
									.parseWeibo(result);
							weiboTools.updateWeibo(wmap, uid, "sina");

							// The token expiry is saved so isSessionValid can later decide whether
							// the "sina" link is still usable.
							if (Weibo.getInstance().getAccessToken() != null) {
								long expiresIn = Weibo.getInstance()
										.getAccessToken().getExpiresIn();
								database.updateSinaTokenValidity(uid,
										expiresIn);
							}
							wsina_btn.setSelected(true);
							wshare_btn.setSelected(true);
							// Reloads weibomap so its tokens are available to the share calls in
							// onClick.
							initWeiboInfo(uid);
						}
					}
				}
				break;
			case 5:
				loadDialog.dismiss();
				String tenctResult = (String) msg.obj;
				if (TextUtils.isEmpty(tenctResult)) {
					toast = SisterUtil.getToastInstance(instance, "绑定超时，请稍后绑定");
					toast.show();
				} else {
					int rs = 0;
					try {
						rs = Integer.parseInt(tenctResult);
					} catch (NumberFormatException e) {
					}
					if (rs < 0) {
						toast = SisterUtil
								.getToastInstance(instance, "绑定失败，请重新绑定");
						toast.show();
						return;
					} else {
						HashMap<String, String> userMap = JsonUtils.parseUser(tenctResult);
						if (userMap == null || userMap.isEmpty()) {
							return;
						} else {
							// Same flow as case 4 but for "tenct", with no token expiry stored.
							preference.edit().putString("id", userMap.get("id"))
									.putString("locallogin", "true").commit();
							uid = preference.getString("id", "");
							HashMap<String, String> wmap = JsonUtils
									.parseWeibo(tenctResult);
							weiboTools.updateWeibo(wmap, uid, "tenct");
							wtenct_btn.setSelected(true);
							wshare_btn.setSelected(true);
							initWeiboInfo(uid);
						}
					}
				}
				break;
			case 7:
				String moreJson = (String) msg.obj;
				loadDialog.dismiss();
				ArrayList<HashMap<String, String>> temp = JsonUtils
						.parseCommends(moreJson);
				// An empty page means no older comments: the footer spinner is hidden and its text
				// replaced, and page was not advanced only if the response itself was empty.
				if (temp.isEmpty()) {
					if (mFootView != null) {
						TextView tv = (TextView) mFootView
								.findViewById(R.id.message_list_more_tv);
						ProgressBar bar = (ProgressBar) mFootView
								.findViewById(R.id.message_list_more_progressbar);
						bar.setVisibility(View.GONE);
						tv.setText("没有更早的啦，你也点评一下吧");
					}
				} else {
					// Appends rather than replaces, so earlier pages stay on screen.
					commendList.addAll(temp);
					handler.sendEmptyMessage(2);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screen height is the slide distance for the compose panel's enter and exit animations.
		height = this.getWindowManager().getDefaultDisplay().getHeight();
		setContentView(R.layout.commentdetail);
		instance = this;
		// Views and intent extras must be ready before initData, whose thread reads dataid, per
		// and page.
		initMainViews();
		initData();
	}

	private void initMainViews() {
		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_img = (ImageView) findViewById(R.id.title_center_img);
		show_btn = (Button) findViewById(R.id.showComment);
		commendEdit = (EditText) findViewById(R.id.commend);

		left_btn.setText(R.string.back);
		center_img.setBackgroundResource(R.drawable.title_lookcmt);

		left_btn.setVisibility(View.VISIBLE);
		left_btn.setOnClickListener(this);
		show_btn.setOnClickListener(this);

		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);
		// Shown until message 1 arrives; later reused as the busy indicator for posting and
		// binding.
		loadDialog.show();

		emptyTips = (TextView) findViewById(R.id.emptyTips);
		listview = (ListView) findViewById(R.id.listview);
		commendList = new ArrayList<HashMap<String, String>>();
		preference = this.getSharedPreferences("weiboprefer", MODE_PRIVATE);
		// Extras describing the item being commented on; type, imgUrl and content are reused for
		// sharing and mid for posting.
		dataid = getIntent().getStringExtra("dataid");
		imgUrl=getIntent().getStringExtra("imgUrl");
		content=getIntent().getStringExtra("content");
		type=getIntent().getStringExtra("type");
		mid=getIntent().getStringExtra("mid");
		listview.setOnScrollListener(this);
		netWorkUtil = new NetWorkUtil();
		weiboTools = new WeiboTools(this);

		// The footer is added once and stays hidden until the user scrolls to the end of the list.
		if (listview.getFooterViewsCount() == 0) {
			mFootView = (LinearLayout) this.getLayoutInflater().inflate(
					R.layout.message_foot_more, null);
			listview.addFooterView(mFootView);
			mFootView.setVisibility(View.GONE);
			mFootView.setPadding(0, 10, 0, 10);
		}
	}

	/**
	 * Fetches page number page of comments for dataid on a background thread and posts the raw
	 * text as message 1.
	 */
	private void initData() {
		new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "comment"));
				list.add(new BasicNameValuePair("a", "dataList"));
				list.add(new BasicNameValuePair("data_id", dataid));
				list.add(new BasicNameValuePair("per", "" + per));
				list.add(new BasicNameValuePair("page", "" + page));
				String result = netWorkUtil.requestData(instance,
						"http://api.example/user/api_open.php", list);
				Message msg = handler.obtainMessage(1, result);
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Back first closes an open compose panel; only when it is closed does Back leave the screen.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_DOWN)
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (write_layout != null && write_layout.getVisibility() == View.VISIBLE) {
				hideInputMethod();
				TranslateAnimation exitAnim = new TranslateAnimation(0, 0, 0,
						height);
				exitAnim.setDuration(600);
				write_layout.setAnimation(exitAnim);
				write_layout.setVisibility(View.GONE);
				exitAnim.start();
			} else {
				Intent data = new Intent();
				data.putExtra("dataid", dataid);
				data.putExtra("size", data_size);
				// Result code 1111 returns dataid and data_size so the caller can update its
				// comment count.
				setResult(1111, data);
				finish();
			}
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}

	}

	@Override
	public void onClick(View v) {
		if (v == left_btn) {
			Intent data = new Intent();
			data.putExtra("dataid", dataid);
			data.putExtra("size", data_size);
			setResult(1111, data);
			finish();
		} else if (v == wsend_btn) {
			// Posting needs both the "locallogin" flag set to "true" and a non-empty stored id;
			// otherwise the login screen is opened with request code 6666.
			String login = preference.getString("locallogin", "false");
			uid = preference.getString("id", "");
			if (("true".equals(login)) && !TextUtils.isEmpty(uid)) {
				if (SisterUtil.isNetworkAvailable(this)) {
					int commend_num = commendEdit.getText().length();
					// Length must be 5 to 140 characters; e.g. 150 characters gives an overshoot
					// of 150 - 140 = 10 in the toast.
					if (commend_num < 5) {
						toast = SisterUtil.getToastInstance(this,
								"发表时，至少需要5个字");
						toast.show();
					} else if (commend_num > 140) {
						int num = commend_num - 140;
						toast = SisterUtil.getToastInstance(this, "您输入的文字超出限制"
								+ num + "个字，请重新输入");
						toast.show();
					} else {
						loadDialog.show();
						// The post and any shares start together; shares use the tokens held in
						// weibomap and report to the handler with codes 8 and 9.
						sendCommend();
						if (wshare_btn.isSelected()) {
							if (wsina_btn.isSelected()) {
								weiboTools.shareSinaWeibo(type,imgUrl,dataid,content,uid,
										weibomap.get("weibo_token"), handler, 8);
							}
							if (wtenct_btn.isSelected()) {
								weiboTools.shareTenctWeibo(type,imgUrl,dataid,content.toString(),uid,
										weibomap.get("qq_token"), handler, 9);
							}
						}
					}
				} else {
					toast = SisterUtil.getToastInstance(this,
							getString(R.string.nonet));
					toast.show();
				}
			} else {
				Intent intent = new Intent(this, LoginActivity.class);
				intent.putExtra("type", "comment");
				startActivityForResult(intent, 6666);
			}
		} else if (v == show_btn) {
			// Views are looked up before the status sync, which needs the buttons and database to
			// exist.
			initWriteCommentViews();
			initWriteCommentWeiboStatus();
			TranslateAnimation enterAnim = new TranslateAnimation(0, 0, height,
					0);
			enterAnim.setDuration(600);
			write_layout.setAnimation(enterAnim);
			write_layout.setVisibility(View.VISIBLE);
			enterAnim.start();
		} else if (v == wleft_btn) {
			hideInputMethod();
			TranslateAnimation exitAnim = new TranslateAnimation(0, 0, 0,
					height);
			exitAnim.setDuration(600);
			write_layout.setAnimation(exitAnim);
			write_layout.setVisibility(View.GONE);
			exitAnim.start();
		} else if (v == wsina_btn) {
			// Turning one account off clears the share toggle only when the other account is also
			// off.
			if (wsina_btn.isSelected()) {
				wsina_btn.setSelected(false);
				if (!wtenct_btn.isSelected()) {
					wshare_btn.setSelected(false);
				}
			} else {
				// A stored uid that is missing, empty or the text "null" means the account is not
				// linked, so authorization starts.
				if ("null".equals(weibomap.get("weibo_uid"))
						|| TextUtils.isEmpty(weibomap.get("weibo_uid"))) {
					startWeibo("sina");
				} else {
					// For a linked "sina" account the stored expiry decides between selecting it
					// and re-authorizing.
					String winfo = database.queryWeiboExep(uid);
					long exep = Long.parseLong(winfo);
					if (SisterUtil.isSessionValid(exep)) {
						wsina_btn.setSelected(true);
						wshare_btn.setSelected(true);
					} else {
						startWeibo("sina");
					}
				}
			}
		} else if (v == wtenct_btn) {
			if (wtenct_btn.isSelected()) {
				wtenct_btn.setSelected(false);
				if (!wsina_btn.isSelected()) {
					wshare_btn.setSelected(false);
				}
			} else {
				if ("null".equals(weibomap.get("qq_uid"))
						|| TextUtils.isEmpty(weibomap.get("qq_uid"))) {
					startWeibo("tenct");
				} else {
					// A linked "tenct" account is selected with no expiry check.
					wtenct_btn.setSelected(true);
					wshare_btn.setSelected(true);
				}
			}
		} else if (v == wshare_btn||v==share_layout) {
			if (wshare_btn.isSelected()) {
				wshare_btn.setSelected(false);
			} else {
				if (wtenct_btn.isSelected() || wsina_btn.isSelected()) {
					wshare_btn.setSelected(true);
				} else {
					Intent intent = new Intent(instance, LoginActivity.class);
					intent.putExtra("type", "comment");
					startActivityForResult(intent, 3333);
				}
			}
		}
	}

	/**
	 * Posts the comment text for dataid on a background thread; the response comes back as message
	 * 3.
	 */
	private void sendCommend() {
		new Thread() {
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "comment"));
				list.add(new BasicNameValuePair("a", "dataCreate"));
				list.add(new BasicNameValuePair("data_id", dataid));
				list.add(new BasicNameValuePair("data_type", type));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("initiator_id", uid));
				list.add(new BasicNameValuePair("content", commendEdit
						.getText().toString()));
				list.add(new BasicNameValuePair("mid", mid));
				list.add(new BasicNameValuePair("return_type", "1"));
				String result = netWorkUtil.requestData(instance,
						"http://api.example/user/api_open.php", list);
				Message msg = handler.obtainMessage(3, result);
				handler.sendMessage(msg);

			}
		}.start();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 3333 means the user may now have accounts linked, so the compose toggles are resynced.
		if (resultCode == 3333) {
			initWriteCommentWeiboStatus();
		} else if (resultCode == 5555) {
			// 5555 carries an OAuth callback Uri whose verifier and token are exchanged and bound
			// to the current user; the outcome arrives as message 5.
			if (data != null) {
				Uri uri = data.getData();
				if (null != uri) {
					String oauth_verifier = uri
							.getQueryParameter("oauth_verifier");
					String oauth_token = uri.getQueryParameter("oauth_token");
					uid = preference.getString("id", "");
					String name = weiboTools.getToken(oauth_verifier,
							oauth_token);
					weiboTools.bindTenctWeibo(name, uid, 5, handler);
				}
			} else {
				// No data means authorization was abandoned, so the dialog shown by startWeibo is
				// closed here.
				loadDialog.dismiss();
			}
		} else if (resultCode == 6666) {
			if (data != null) {
				Uri uri = data.getData();
				// 6666 binds the access token currently held by Weibo; the outcome arrives as
				// message 4, and any exception here becomes a failure toast.
				if (null != uri && !TextUtils.isEmpty(uri.toString())) {
					try {
						uid = preference.getString("id", "");
						Token token = Weibo.getInstance().getAccessToken();
						weiboTools.bindWeibo(token, uid, 4, handler);
					} catch (Exception e) {
						toast = SisterUtil
								.getToastInstance(instance, "新浪微博授权失败");
						toast.show();
					}
				}
			} else {
				loadDialog.dismiss();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Paging is attempted only with a network and an existing adapter; if either check fails
		// the no-network toast is shown, including while no comments have loaded yet.
		if (SisterUtil.isNetworkAvailable(this) && adapter != null) {
			// The footer sits at position getCount(), so this is true when the footer row is
			// visible; e.g. with 10 comments at positions 0 to 9 the footer is position 10.
			if (view.getLastVisiblePosition() == adapter.getCount()) {

				if (mFootView != null) {
					mFootView.setVisibility(View.VISIBLE);
				}
				if (!requestMore) {
					requestMore = true;
					requestMoreApp();
				}
			}
		} else {
			toast = SisterUtil.getToastInstance(instance,
					instance.getString(R.string.nonet));
			toast.show();
		}

	}

	/**
	 * Requests page + 1 on a background thread; page is advanced only when a non-empty response
	 * arrives, and the result is posted as message 7.
	 */
	private void requestMoreApp() {
		new Thread() {
			public void run() {

				int temp_page = page + 1;
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "comment"));
				list.add(new BasicNameValuePair("a", "dataList"));
				list.add(new BasicNameValuePair("data_id", dataid));

				list.add(new BasicNameValuePair("per", "" + per));
				list.add(new BasicNameValuePair("page", "" + temp_page));
				String result = netWorkUtil.requestData(instance,
						"http://api.example/user/api_open.php", list);
				requestMore = false;
				if (!TextUtils.isEmpty(result)) {
					page++;
				}
				Message msg = handler.obtainMessage(7, result);
				handler.sendMessage(msg);

			}
		}.start();
	}

	/**
	 * Binds each comment map's "username", "content", "ctime" and "profile_image" to a row,
	 * reusing recycled rows.
	 */
	class CommentAdapter extends BaseAdapter {
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public CommentAdapter() {
		}

		@Override
		public int getCount() {
			return commendList.size();
		}

		@Override
		public Object getItem(int position) {
			return commendList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			if (v == null) {
				v = instance.getLayoutInflater().inflate(R.layout.comment_item,
						null);
			}
			ImageView icon = (ImageView) v.findViewById(R.id.thume_img);
			TextView name = (TextView) v.findViewById(R.id.user_name);
			TextView content = (TextView) v.findViewById(R.id.content);
			TextView time = (TextView) v.findViewById(R.id.commendtime);
			HashMap<String, String> map = commendList.get(position);
			name.setText(map.get("username"));
			content.setText(map.get("content"));
			time.setText(SisterUtil.formateDate(instance, map.get("ctime")));
			String imgUrl = map.get("profile_image");
			// Tagging the icon with its URL lets the async callback find the row still showing
			// that URL; a row recycled to another URL no longer matches, so the late image is
			// dropped.
			icon.setTag(imgUrl);
			Drawable drawable;
			// URLs containing "default" skip loading and show the bundled icon.
			if (!imgUrl.contains("default")) {
				drawable = imgLoader.loadDrawable(instance, imgUrl,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								ImageView iv = (ImageView) listview.findViewWithTag(imageUrl);
								if (iv != null && imageDrawable != null) {
									iv.setImageDrawable(imageDrawable);
								}
							}
						});
				// A non-null return is applied at once; otherwise the placeholder shows until
				// imageLoaded replaces it.
				if (drawable != null) {
					icon.setImageDrawable(drawable);
				} else {
					icon.setImageResource(R.drawable.default_icon);
				}
			} else {
				icon.setImageResource(R.drawable.default_icon);
			}
			return v;
		}
	}

	// 注册MobClick统计页面
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Cancels any pending toast so it does not stay on screen after leaving the activity.
		if (toast!=null) {
			toast.cancel();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the MobclickAgent.onPause call above.
		MobclickAgent.onResume(this);
	}
	// 初始化评论对话框
	private void initWriteCommentViews() {
		write_layout = (RelativeLayout) findViewById(R.id.writecommendlayout);
		share_layout=(LinearLayout) findViewById(R.id.layout_share);
		wleft_btn = (Button) findViewById(R.id.write_left_btn);
		wshare_btn = (Button) findViewById(R.id.btn_tongshi);
		wsend_btn = (Button) findViewById(R.id.comment_send);
		wsina_btn = (Button) findViewById(R.id.sinaBtn);
		wtenct_btn = (Button) findViewById(R.id.tenctBtn);
		commendEdit = (EditText) findViewById(R.id.commend);

		wleft_btn.setOnClickListener(this);
		wsend_btn.setOnClickListener(this);
		wsina_btn.setOnClickListener(this);
		wtenct_btn.setOnClickListener(this);
		wshare_btn.setOnClickListener(this);
		share_layout.setOnClickListener(this);

		// The database opened here is used by the status sync, the "sina" toggle and the binding
		// handlers, so those need this method to have run first.
		loadWriteDialog = new Dialog(this, R.style.dialogTheme);
		loadWriteDialog.setContentView(R.layout.loaddialog_wc);
		database = new CollectDB(this);
	}
	//同步微博按钮状态
	private void initWriteCommentWeiboStatus() {
		// weibomap is rebuilt empty each time; without a "true" login flag it stays empty and both
		// account toggles are deselected.
		String login = preference.getString("locallogin", "");
		weibomap = new HashMap<String, String>();
		if ("true".equals(login)) {
			uid = preference.getString("id", "");
			initWeiboInfo(uid);
		}

		if ("null".equals(weibomap.get("weibo_uid"))
				|| TextUtils.isEmpty(weibomap.get("weibo_uid"))) {
			wsina_btn.setSelected(false);
		} else {
			String winfo = database.queryWeiboExep(uid);
			long exep = Long.parseLong(winfo);
			// The "sina" toggle is selected only while the stored expiry is still valid; otherwise
			// its earlier state is left as is.
			if (SisterUtil.isSessionValid(exep)) {
				wsina_btn.setSelected(true);
				wshare_btn.setSelected(true);
			}
		}

		if ("null".equals(weibomap.get("qq_uid"))
				|| TextUtils.isEmpty(weibomap.get("qq_uid"))) {
			wtenct_btn.setSelected(false);
		} else {
			wtenct_btn.setSelected(true);
			wshare_btn.setSelected(true);
		}
	}

	/**
	 * Parses text such as "weibo_uid=123;qq_uid=" into weibomap; split with limit -1 keeps the
	 * empty value, giving "weibo_uid"→"123" and "qq_uid"→"".
	 */
	private void initWeiboInfo(String uid) {
		weiboInfo = database.queryWeibo(uid);
		String[] weibo = weiboInfo.split(";");
		if (!TextUtils.isEmpty(weiboInfo) && weibo.length != 0
				&& !"null".equals(weiboInfo)) {
			for (int i = 0; i < weibo.length; i++) {
				String winfo = weibo[i];
				// Empty segments and the text "null" are skipped.
				if (!TextUtils.isEmpty(winfo) && !"null".equals(winfo)) {
					String[] arr = weibo[i].split("=", -1);
					weibomap.put(arr[0], arr[1]);
				}
			}
		}
	}
	
	/**
	 * Shows the busy dialog and opens AccountActivity, using request code 6666 for "sina" and 5555
	 * for "tenct"; the dialog is closed by the binding handlers or by onActivityResult when no
	 * data returns.
	 */
	private void startWeibo(String type) {
		loadDialog.show();
		Intent intent;
		if ("sina".equals(type)) {
			intent = new Intent(instance, AccountActivity.class);
			intent.putExtra("weibo", "sina");
			startActivityForResult(intent, 6666);
		} else if ("tenct".equals(type)) {
			intent = new Intent(this, AccountActivity.class);
			intent.putExtra("weibo", "tenct");
			startActivityForResult(intent, 5555);
		}
	}
	
	private void hideInputMethod() {
		// Any exception, such as when no view has focus and getCurrentFocus returns null, is
		// caught and printed so closing the panel still proceeds.
		try {
			InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus()
					.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
