/*
 * Shows the user's collected posts, with a manage grid the user can switch to. Both adapters read
 * the shared collectList and selectList fields on every call. onCreate inflates both layouts once,
 * and mode switches only call setContentView with the other layout. onResume reloads the weibo
 * bindings (readWeibo) and the collection (initData). Row actions do their network or database
 * work off the UI thread and report back through handler or a per-row rowHandler, which update the
 * list and the collect table. Results from LoginActivity, CommendDetail and AccountActivity arrive
 * in onActivityResult, keyed by result code.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.db.CollectDB;
import com.dormetro.xiaohua.util.CollectObject;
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

/**
 * The 收藏 tab, run as a child of HomeGroup. The collected posts are read again from the collect
 * table on every resume, newest collected first; with no network the saved pictures are shown and a
 * post whose file is gone is dropped (CollectDB.query). Rows are bound like the feed's rows. The
 * title's manage button swaps in a grid of the pictures where marked posts can be deleted.
 */
public class CollectActivity extends Activity implements View.OnClickListener,Constants {

	/**
	 * This is the same object as this. Anonymous listeners and threads use it as their Context.
	 */
	CollectActivity instance;
	LayoutInflater inflater;
	/**
	 * Both layouts are built once in initMainViews. Switching mode only swaps the content view, so
	 * views, adapters and scroll state are kept.
	 */
	View listLayout,manageLayout;
	ListView listview;
	TextView empty_tips;
	GridView gridView;
	Button manage_btn,back_btn,del_btn,select_all,cancel_all;
	ImageView title_img,manage_title_img;
	CollectDB database;
	SharedPreferences preference;
	WeiboTools weiboTools;
	NetWorkUtil netWorkUtil;
	Toast toast,img_toast;

	ArrayList<CollectObject> collectList;
	// wids of the posts marked in the manage grid
	ArrayList<String> selectList;
	MyAdapter myAdapter;
	ManageAdapter manageAdapter;

	/**
	 * uid is the local account id under "id" in the "weiboprefer" preferences. readWeibo refreshes
	 * it, and so does the share path.
	 */
	String uid,weiboInfo;
	HashMap<String, String> map;
	int versionCode=1;
	/**
	 * setParams uses this to size post images.
	 */
	int screenWidth;

	/**
	 * 2 share result, 4 Sina bind result (as in the feed), 5 and 6 a collection cancelled or not,
	 * 7 the love tip, 8 the manage delete done.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if(what==2){
				String str=(String) msg.obj;
				int result=-1;
				try{
					// A result that is not a number stays at -1 and shows the failure toast. Only
					// "0" counts as success.
					result=Integer.parseInt(str);
				}catch(NumberFormatException e){

				}
				if(result==0){
					toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.forwardsuccess));
				}else{
					toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.forwarfail));
				}
				toast.show();
			}else if(what==4){
				String result=(String) msg.obj;
				int rs=0;
				try{
					// A bind result that is not a number (the JSON of a successful bind) leaves rs
					// at 0 and goes to the success branch. Only a negative number means failure.
					rs=Integer.parseInt(result);
				}catch(NumberFormatException e){

				}
				if(rs<0){
					toast=SisterUtil.getToastInstance(instance,"绑定失败，请重新绑定");
					toast.show();
				}else{
					map=JsonUtils.parseWeibo(result);
					uid=preference.getString("id", "");
					weiboTools.updateWeibo(map, uid,"sina");
					if(Weibo.getInstance().getAccessToken()!=null){
						long expiresIn = Weibo.getInstance().getAccessToken().getExpiresIn();
						// The token's expiry is stored so the repost click can check
						// isSessionValid before sharing.
						database.updateSinaTokenValidity(uid, expiresIn);
					}
				}
			}else if(what==5){
				// msg.obj is the very CollectObject the row thread took from collectList, so
				// remove(Object) finds it.
				collectList.remove(msg.obj);
				showList();
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.collect_cancel, R.drawable.collect_tip);
				img_toast.show();
			}else if(what==6){
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.collect_cancel_fail, R.drawable.collect_tip);
				img_toast.show();
			}else if(what==7){
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.liked, R.drawable.love_tip);
				img_toast.show();
			}else if(what==8){
				toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.delete_success));
				toast.show();
				// After a manage delete, the list view returns and initData re-reads the table,
				// which also clears selectList.
				setContentView(listLayout);
				initData();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Display display = getWindowManager().getDefaultDisplay();
		screenWidth = display.getWidth();
		instance=this;
		// This must run before setContentView, because it inflates listLayout.
		initMainViews();
		setContentView(listLayout);
	}

	private void initMainViews() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		listLayout = inflater.inflate(R.layout.collectsister, null);
		manageLayout = inflater.inflate(R.layout.collectmanage, null);

		listview = (ListView) listLayout.findViewById(R.id.listview_collect);
		empty_tips = (TextView) listLayout.findViewById(R.id.empty_tips);
		title_img = (ImageView) listLayout.findViewById(R.id.title_center_img);
		manage_btn = (Button) listLayout.findViewById(R.id.title_right_manage);

		gridView = (GridView) manageLayout.findViewById(R.id.gv_collect);
		manage_title_img = (ImageView) manageLayout.findViewById(R.id.title_center_img);
		back_btn = (Button) manageLayout.findViewById(R.id.title_left_btn);
		del_btn = (Button) manageLayout.findViewById(R.id.title_right_del_btn);
		select_all = (Button) manageLayout.findViewById(R.id.select_all);
		cancel_all = (Button) manageLayout.findViewById(R.id.cancel_all);

		title_img.setBackgroundResource(R.drawable.title_collect);
		manage_title_img.setBackgroundResource(R.drawable.title_collect);
		// A tab has nothing to go back to; the manage grid goes back to the list.
		listLayout.findViewById(R.id.title_left_btn).setVisibility(View.GONE);

		manage_btn.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		del_btn.setOnClickListener(this);
		select_all.setOnClickListener(this);
		cancel_all.setOnClickListener(this);
		empty_tips.setOnClickListener(this);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap marks the picture, a second tap unmarks it.
				String wid=collectList.get(position).getWid();
				// Marks are keyed by wid rather than position. The contains check means a wid is
				// never added twice.
				if(selectList.contains(wid))
					selectList.remove(wid);
				else
					selectList.add(wid);
				manageAdapter.notifyDataSetChanged();
			}
		});

		// The adapters read the collectList field on every call rather than holding a copy. That
		// is why initData can replace the list object.
		database = new CollectDB(this);
		netWorkUtil = new NetWorkUtil();
		weiboTools = new WeiboTools(this);
		collectList = new ArrayList<CollectObject>();
		selectList = new ArrayList<String>();
		myAdapter = new MyAdapter();
		manageAdapter = new ManageAdapter();
		listview.setAdapter(myAdapter);
		gridView.setAdapter(manageAdapter);

		PackageInfo pinfo = SisterUtil.getPackageInfo(this);
		if(pinfo!=null)
			versionCode = pinfo.versionCode;
		preference = getSharedPreferences("weiboprefer", MODE_PRIVATE);
		map = new HashMap<String, String>();
	}

	/**
	 * Reads the collect table; without network the pictures come from the saved files.
	 */
	private void initData() {
		// collectList now points to a new list. The notify calls in showList make both adapters
		// use it.
		collectList = database.query("collectTable", SisterUtil.isNetworkAvailable(this), "id desc");
		selectList.clear();
		showList();
	}

	private void showList() {
		if(collectList.isEmpty()){
			listview.setVisibility(View.GONE);
			empty_tips.setVisibility(View.VISIBLE);
		}else{
			empty_tips.setVisibility(View.GONE);
			listview.setVisibility(View.VISIBLE);
		}
		myAdapter.notifyDataSetChanged();
		manageAdapter.notifyDataSetChanged();
	}

	/**
	 * The bindings map as the feed reads it: "key=value" entries separated by ';'.
	 */
	private void readWeibo() {
		uid = preference.getString("id", "");
		weiboInfo = database.queryWeibo(uid);
		// Each ';'-separated entry becomes one map entry, e.g. "weibo_uid=123;token=abc" gives
		// weibo_uid→123 and token→abc. Splitting with limit -1 keeps an empty value, so "k=" gives
		// k→"".
		String weibo[] = weiboInfo.split(";");
		if(!TextUtils.isEmpty(weiboInfo)&&weibo.length!=0&&!"null".equals(weiboInfo)){
			for(int i=0;i<weibo.length;i++){
				String winfo=weibo[i];
				if(!TextUtils.isEmpty(winfo)&&!"null".equals(winfo)){
					String arr[]=weibo[i].split("=", -1);
					map.put(arr[0], arr[1]);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		if(v==empty_tips){
			// Nothing collected: back to 最新 (HomeGroup listens for this).
			Intent intent = new Intent("android.intent.action.xiaohua.change");
			sendBroadcast(intent);
		}else if(v==manage_btn){
			// The manage grid always opens with nothing marked.
			selectList.clear();
			manageAdapter.notifyDataSetChanged();
			setContentView(manageLayout);
		}else if(v==back_btn){
			setContentView(listLayout);
		}else if(v==select_all){
			selectList.clear();
			for(int i=0;i<collectList.size();i++)
				selectList.add(collectList.get(i).getWid());
			manageAdapter.notifyDataSetChanged();
		}else if(v==cancel_all){
			selectList.clear();
			manageAdapter.notifyDataSetChanged();
		}else if(v==del_btn){
			if(selectList.isEmpty())
				return ;
			// delList is built on the UI thread. The worker thread reads only this separate list,
			// never collectList or selectList.
			final ArrayList<CollectObject> delList = new ArrayList<CollectObject>();
			for(int i=0;i<collectList.size();i++){
				if(selectList.contains(collectList.get(i).getWid()))
					delList.add(collectList.get(i));
			}
			new Thread(){
				public void run(){
					for(int i=0;i<delList.size();i++){
						CollectObject co=delList.get(i);
						database.deleteCollectInfo(co.getWid());
						// The saved picture file is removed together with its row.
						SisterUtil.deleteFile(co.getImgPath());
					}
					// Message 8 is sent only after every marked post has been deleted, so the list
					// is re-read once.
					handler.sendEmptyMessage(8);
				}
			}.start();
		}
	}

	private boolean checkLogin() {
		// Login is stored as the string "true", and any other value means logged out.
		String login = preference.getString("locallogin", "");
		return "true".equals(login);
	}

	/**
	 * Sizes a post image as the feed does.
	 */
	private void setParams(CollectObject info, ImageView img_holder, boolean gif) {
		// Worked example with screenWidth 720. A gif gets 720*0.6+10 = 442 by 220. A 600x400
		// picture gets width 680 and height 400/600*680 ≈ 453. Pictures taller than 1200 lose 150
		// px. A 1000x4000 picture (taller than 3000) gets 2720 - 2720*150/2000 = 2516.
		int ivWidth;
		float ivHeight = 0.0f;
		if(gif){
			ivWidth=(int)(screenWidth*0.6)+10;
			ivHeight=220f;
		}else{
			ivWidth=screenWidth-40;
			// The cast to float comes before the division, so the aspect ratio is not cut to an
			// integer.
			ivHeight=(float)info.getHeight()/info.getWidth()*ivWidth;
			if(info.getHeight()>3000)
				ivHeight-=ivHeight*150/2000;
			else if(info.getHeight()>1200)
				ivHeight-=150.0f;
		}
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ivWidth, (int)ivHeight);
		lp.gravity = Gravity.CENTER;
		lp.leftMargin = 5;
		lp.rightMargin = 5;
		img_holder.setLayoutParams(lp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 1111 from CommendDetail: one post's new comment count, kept in the table too. 2222 from
		// LoginActivity: bindings may have changed. 6666 from AccountActivity: a Sina authorisation.
		if(resultCode==1111){
			String size=data.getStringExtra("size");
			String dataid=data.getStringExtra("dataid");
			if(TextUtils.isEmpty(size)||TextUtils.isEmpty(dataid))
				return ;
			// Both the in-memory object and the table are updated, so the row shows the new count
			// now and keeps it after the next reload.
			for(int i=0;i<collectList.size();i++){
				CollectObject object=collectList.get(i);
				if(dataid.equals(object.getWid())){
					object.setComment(size);
					break;
				}
			}
			database.updateCollect(dataid, size);
			myAdapter.notifyDataSetChanged();
		}else if(resultCode==2222){
			readWeibo();
		}else if(resultCode==6666){
			if(data==null) return ;
			Uri uri=data.getData();
			if(uri==null||TextUtils.isEmpty(uri.toString())) return ;
			// AccountActivity set this token on the Weibo singleton before it returned 6666. The
			// bind result comes back as message 4 on handler.
			try{
				Token token=Weibo.getInstance().getAccessToken();
				weiboTools.bindWeibo(token, uid, 4, handler);
			}catch(Exception e){
				toast=SisterUtil.getToastInstance(this,"授权失败，请重新授权！");
				toast.show();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Bindings are read before the list loads, and both run on every resume, so changes made
		// in other screens show when the tab returns.
		readWeibo();
		initData();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if(toast!=null)
			toast.cancel();
		if(img_toast!=null)
			img_toast.cancel();
	}

	/**
	 * Binds collectList rows like the feed's rows. A big-picture click works once the image has
	 * loaded (the R.string.bigimg tag).
	 */
	class MyAdapter extends BaseAdapter {

		ProgressDialog progressDialog;
		/**
		 * Each adapter has its own loader and therefore its own memory cache. Disk files are still
		 * shared, because they are named from the URL.
		 */
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public int getCount() {
			return collectList.size();
		}

		public Object getItem(int position) {
			return collectList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			Holder myHolder=null;
			if (view == null) {
				view = inflater.inflate(R.layout.new_list_item, null);
				myHolder = new Holder();
				myHolder.writerName = (TextView) view.findViewById(R.id.writerName);
				myHolder.content = (TextView) view.findViewById(R.id.content);
				myHolder.main_img = (ImageView) view.findViewById(R.id.main_img);
				myHolder.main_gif = (ImageView) view.findViewById(R.id.main_gif);
				myHolder.play = (Button) view.findViewById(R.id.play);
				myHolder.forwardLayout = (LinearLayout) view.findViewById(R.id.forward_layout);
				myHolder.forwardCount = (TextView) view.findViewById(R.id.forwardCount);
				myHolder.collectLayout = (LinearLayout) view.findViewById(R.id.col_layout);
				myHolder.collect = (TextView) view.findViewById(R.id.collect);
				myHolder.commentLayout = (LinearLayout) view.findViewById(R.id.comment_layout);
				myHolder.commentCount = (TextView) view.findViewById(R.id.commentCount);
				myHolder.loveLayout = (LinearLayout) view.findViewById(R.id.like_layout);
				myHolder.love = (TextView) view.findViewById(R.id.like);
				myHolder.loveCount = (TextView) view.findViewById(R.id.likeCount);
				myHolder.addtime = (TextView) view.findViewById(R.id.addtime);
				myHolder.bar = (ProgressBar) view.findViewById(R.id.empty_loading);
				myHolder.b_layout = (LinearLayout) view.findViewById(R.id.b_layout);
				myHolder.adButton = (Button) view.findViewById(R.id.adButton);
				view.setTag(myHolder);
			} else {
				myHolder = (Holder) view.getTag();
			}

			final CollectObject data = collectList.get(position);
			try {
				myHolder.addtime.setText(SisterUtil.formateDate(instance, data.getAddtime()));
				myHolder.writerName.setText(data.getName());
				myHolder.content.setText(data.getContent());
				myHolder.b_layout.setVisibility(View.VISIBLE);
				myHolder.adButton.setVisibility(View.GONE);

				String imageUrl = data.getImgUrl();
				boolean gif;
				// "1" marks a gif. A gif opens big only through the play button. The main_img
				// listener is cleared so a recycled row does not keep a previous picture's click.
				if("1".equals(data.getIs_gif())){
					myHolder.main_gif.setVisibility(View.VISIBLE);
					myHolder.main_img.setBackgroundResource(R.drawable.gif_bg);
					gif=true;
					myHolder.main_img.setOnClickListener(null);
					myHolder.play.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The R.string.bigimg tag is true only once the picture is usable. For
							// a gif the tag is set true even while loading.
							boolean flag = (Boolean) v.getTag(R.string.bigimg);
							if(flag)
								showBigPicture(data);
						}
					});
				}else{
					gif=false;
					myHolder.main_gif.setVisibility(View.GONE);
					myHolder.main_img.setBackgroundResource(R.drawable.img_bg);
					myHolder.main_img.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							boolean flag = (Boolean) v.getTag(R.string.bigimg);
							if(flag)
								showBigPicture(data);
						}
					});
				}

				// Tagging the ImageView with its URL lets the callback find it again. If the row
				// has since been recycled to another URL, findViewWithTag returns null and nothing
				// is drawn.
				myHolder.main_img.setTag(imageUrl);
				setParams(data, myHolder.main_img, gif);
				final Holder holder = myHolder;
				Drawable drawable=imgLoader.loadDrawable(getApplicationContext(), imageUrl, new AsyncImageLoader.ImageCallback() {
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						ImageView iv=(ImageView) listview.findViewWithTag(imageUrl);
						if(iv!=null&&imageDrawable!=null){
							iv.setImageDrawable(imageDrawable);
							holder.bar.setVisibility(View.GONE);
							if(holder.main_gif.getVisibility()==View.VISIBLE){
								holder.play.setVisibility(View.VISIBLE);
								holder.play.setTag(R.string.bigimg, true);
							}else{
								holder.main_img.setTag(R.string.bigimg, true);
								holder.play.setVisibility(View.GONE);
							}
						}else if(iv!=null&&imageDrawable==null){
							// On a failed load, a non-gif stops opening big, the spinner hides and
							// the play button shows.
							holder.main_img.setTag(R.string.bigimg, false);
							iv.setImageResource(android.R.color.transparent);
							holder.bar.setVisibility(View.GONE);
							holder.play.setVisibility(View.VISIBLE);
						}
					}
				});
				if(drawable!=null){
					myHolder.main_img.setImageDrawable(drawable);
					myHolder.bar.setVisibility(View.GONE);
					if(myHolder.main_gif.getVisibility()==View.VISIBLE){
						myHolder.play.setTag(R.string.bigimg, true);
						myHolder.play.setVisibility(View.VISIBLE);
					}else{
						myHolder.main_img.setTag(R.string.bigimg, true);
						myHolder.play.setVisibility(View.GONE);
					}
				}else{
					myHolder.play.setVisibility(View.GONE);
					myHolder.bar.setVisibility(View.VISIBLE);
					myHolder.main_img.setImageResource(android.R.color.transparent);
					if(myHolder.main_gif.getVisibility()==View.VISIBLE)
						myHolder.play.setTag(R.string.bigimg, true);
					else
						myHolder.main_img.setTag(R.string.bigimg, false);
				}
			} catch (Exception e) {

			}

			final Holder holder = myHolder;
			// 4 one more love, 5 and 6 show and close the progress dialog, 8 already loved, 9 one
			// more repost; the new counts are written to the collect table too.
			final Handler rowHandler = new Handler() {
				public void handleMessage(Message msg) {
					int what = msg.what;
					if(what==4){
						data.setLove(data.getLove() + 1);
						// The new love count is written to the table, so a reload keeps it.
						database.updateLove(data.getWid(), data.getLove());
					}else if(what==5){
						String message=(String) msg.obj;
						progressDialog=ProgressDialog.show(instance, "", message, true, true);
					}else if(what==6){
						// progressDialog belongs to the adapter, not the row. The love click
						// checks isShowing, so only one dialog opens at a time.
						progressDialog.cancel();
					}else if(what==8){
						toast = SisterUtil.getToastInstance(instance, "已经喜欢过了");
						toast.show();
					}else if(what==9){
						int repost=0;
						try{
							// A repost count that is not a number counts as 0, so it becomes "1".
							repost=Integer.parseInt(data.getRepost());
						}catch(NumberFormatException e){

						}
						repost+=1;
						data.setRepost(String.valueOf(repost));
						database.updateRepost(data.getWid(), data.getRepost());
					}
					myAdapter.notifyDataSetChanged();
				}
			};

			myHolder.forwardCount.setText(countText(data.getRepost()));
			myHolder.forwardLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(SisterUtil.isNetworkAvailable(instance)){
						MobclickAgent.onEvent(instance, "forward");
						if(checkLogin()){
							if(!TextUtils.isEmpty(map.get("weibo_uid"))&&!"null".equals(map.get("weibo_uid"))){
								String winfo=database.queryWeiboExep(uid);
								// An empty stored expiry is treated as 0 before isSessionValid
								// decides.
								if(TextUtils.isEmpty(winfo)) winfo="0";
								long exep=Long.parseLong(winfo);
								if(!SisterUtil.isSessionValid(exep)){
									Intent intent = new Intent(instance,AccountActivity.class);
									intent.putExtra("title", instance.getString(R.string.sinaweibo));
									intent.putExtra("weibo", "sina");
									// When the Sina session is not valid, the user authorises
									// first. Result 6666 only binds, so the user must tap repost
									// again to share.
									startActivityForResult(intent, 6666);
									return ;
								}
							}
							// The repost count goes up before shareContent is called, whatever the
							// outcome of the share.
							rowHandler.sendEmptyMessage(9);
							String content=data.getContent();
							// Text is cut to 140 characters, so a 200-character post sends its
							// first 140.
							if(content.length()>140)
								content=content.substring(0, 140);
							String imgUrl=SisterUtil.formatStr(data.getImgUrl());
							uid=preference.getString("id", "");
							weiboTools.shareContent(data.getType(), imgUrl, data.getWid(), content, uid, map, handler, 2);
						}else{
							// 没有登录 跳转到登录界面
							Intent intent = new Intent(instance, LoginActivity.class);
							intent.putExtra("dataid", data.getWid());
							intent.putExtra("url", data.getImgUrl());
							intent.putExtra("txt", data.getContent());
							intent.putExtra("data_type", data.getType());
							intent.putExtra("type", "forward");
							startActivityForResult(intent, 2222);
						}
					}else{
						toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});

			myHolder.commentCount.setText(countText(data.getComment()));
			myHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					MobclickAgent.onEvent(instance, "comment_label");
					if(SisterUtil.isNetworkAvailable(instance)){
						Intent intent = new Intent(instance, CommendDetail.class);
						intent.putExtra("type", data.getType());
						intent.putExtra("imgUrl", SisterUtil.formatStr(data.getImgUrl()));
						intent.putExtra("mid", data.getMid());
						intent.putExtra("dataid", data.getWid());
						intent.putExtra("content", data.getContent());
						startActivityForResult(intent, 1111);
					}else{
						toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});

			// Every row here is collected; a tap takes it out of the collection with its file.
			myHolder.collect.setText(R.string.collected);
			myHolder.collectLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					new Thread(){
						public void run(){
							database.delete("collectTable", data.getWid());
							// The row is deleted, then existence is checked to decide the outcome.
							// Message 5 carries data so handler can remove this exact object.
							if(database.contentIsExist("collectTable", data.getWid()))
								handler.sendEmptyMessage(6);
							else
								handler.sendMessage(handler.obtainMessage(5, data));
						}
					}.start();
				}
			});

			if(data.getLove()>99)
				myHolder.loveCount.setText("99+");
			else
				myHolder.loveCount.setText(data.getLove()+"");
			myHolder.love.setText(R.string.like);
			myHolder.loveLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(SisterUtil.isNetworkAvailable(instance)){
						// loveIsExist checks the local table only, so a post already loved here is
						// not sent again.
						if(database.loveIsExist(data.getWid())){
							rowHandler.sendEmptyMessage(8);
						}else if(progressDialog==null||!progressDialog.isShowing()){
							Message msg = rowHandler.obtainMessage(5, "添加喜欢...");
							rowHandler.sendMessage(msg);
							addLove(data, rowHandler);
						}
					}else{
						toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});

			return view;
		}

		// A count as a row shows it: "null" is 0, above 99 is 99+.
		private String countText(String count) {
			// Examples: "150" gives "99+", "12" gives "12", "null" gives "0". A non-numeric string
			// parses to 0 and is returned unchanged.
			if("null".equals(count))
				return "0";
			int n=0;
			try{
				n=Integer.parseInt(count);
			}catch(NumberFormatException e){

			}
			return n>99 ? "99+" : count;
		}

		// 添加喜欢
		private void addLove(final CollectObject data, final Handler rowHandler) {
			new AsyncTask<Void, Void, Void>() {
				protected Void doInBackground(Void... params) {
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("c", "data"));
					list.add(new BasicNameValuePair("a", "love"));
					list.add(new BasicNameValuePair("id", data.getWid()));
					list.add(new BasicNameValuePair("from", "android"));
					list.add(new BasicNameValuePair("version", versionCode+""));
					// The response is not read. The love is recorded locally and counted whatever
					// the server returned.
					netWorkUtil.requestData(instance, "http://api.jokes.example/api/api_open.php", list);
					database.addLove(data.getWid());
					// These handlers belong to the UI thread, so the count update, dialog close
					// and tip run there in the order sent.
					rowHandler.sendEmptyMessage(4);
					rowHandler.sendEmptyMessage(6);
					handler.sendEmptyMessage(7);
					return null;
				}
			}.execute();
		}

		class Holder {
			TextView writerName,content,addtime;
			TextView love,loveCount,commentCount,forwardCount,collect;
			ImageView main_img,main_gif;
			LinearLayout collectLayout,loveLayout,forwardLayout,commentLayout;
			Button play,adButton;
			ProgressBar bar;
			LinearLayout b_layout;
		}
	}

	/**
	 * Opens the picture big: its url with network, the saved file without (query put the file
	 * path in imgUrl then).
	 */
	private void showBigPicture(CollectObject data) {
		Intent intent = new Intent(instance, ShowBigPicture.class);
		intent.putExtra("imgPath", SisterUtil.formatStr(data.getImgUrl()));
		intent.putExtra("isgif", data.getIs_gif());
		intent.putExtra("width", data.getWidth());
		intent.putExtra("height", data.getHeight());
		startActivity(intent);
	}

	/**
	 * The manage grid: each collected picture, marked with iv_selected when chosen.
	 */
	class ManageAdapter extends BaseAdapter {

		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public int getCount() {
			return collectList.size();
		}

		public Object getItem(int position) {
			return collectList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null)
				convertView=inflater.inflate(R.layout.collectmanageitem, null);
			ImageView iv_collect=(ImageView) convertView.findViewById(R.id.iv_collect);
			ImageView iv_selected=(ImageView) convertView.findViewById(R.id.iv_selected);
			CollectObject data=collectList.get(position);
			// A cell is marked by its wid being in selectList, matching the grid click listener.
			if(selectList.contains(data.getWid()))
				iv_selected.setVisibility(View.VISIBLE);
			else
				iv_selected.setVisibility(View.GONE);
			String imageUrl=data.getImgUrl();
			iv_collect.setTag(imageUrl);
			Drawable drawable=imgLoader.loadDrawable(getApplicationContext(), imageUrl, new AsyncImageLoader.ImageCallback() {
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					// The callback looks the cell up in the grid by its URL tag. A cell recycled
					// in the meantime is skipped.
					ImageView iv=(ImageView) gridView.findViewWithTag(imageUrl);
					if(iv!=null&&imageDrawable!=null)
						iv.setImageDrawable(imageDrawable);
				}
			});
			if(drawable!=null)
				iv_collect.setImageDrawable(drawable);
			else
				iv_collect.setImageResource(android.R.color.transparent);
			return convertView;
		}
	}
}
