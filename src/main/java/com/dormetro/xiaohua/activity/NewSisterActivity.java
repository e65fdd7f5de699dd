/*
 * Drives a feed of posts in a pull-to-refresh list, with ranked lists and an author grid behind a
 * slide-out side menu whose views belong to the parent activity. Worker threads and AsyncTasks
 * fetch pages from the open API and post numeric codes to one main-thread Handler, which merges
 * replies into newList and redraws it through MyAdapter; codes 14, 15 and 16 take page one, a
 * refreshed page one and a following page. page_flag and page_type decide which parameters each
 * request sends, and only the main feed ("new" with an empty page_type) writes its pages to the
 * database cache that initCacheData shows at the next start. RealThread posts a poll each minute
 * that counts posts newer than notify_max_id and shows the number on the parent's badge. onCreate
 * must run initMainViews first, since it creates the database, lists, dialog and Weibo map that
 * later steps read.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.activity.view.AuthorItemObject;
import com.dormetro.xiaohua.activity.view.CustomListView;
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

public class NewSisterActivity extends Activity implements View.OnClickListener,
		CustomListView.OnRefreshListener,Constants {

	String TAG="NewSisterActivity";
	Button btn_manager,notifyButton,back_btn,refresh_btn;
	TextView title_txt,f5_toast,update_tips;
	ListView authorListView;
	LayoutInflater inflater;
	Dialog loadDialog;
	LinearLayout layout_manager,leftLayout;
	SharedPreferences preference;
	CollectDB database;
	RefreshReceiver refreshReceiver;
	/**
	 * onResume adds both actions and registers refreshReceiver with this filter, and onPause
	 * unregisters it, so refresh and scroll-to-top broadcasts are handled only while the activity
	 * is resumed.
	 */
	IntentFilter filter = new IntentFilter();
	Toast toast,img_toast;

	/**
	 * Count of posts newer than the shown feed; -1 means unknown. Code 10 uses it in the bubble
	 * text when it is 0 or more and otherwise falls back to the number of rows loaded; the bubble
	 * then resets it to 0, and the ranked-list clicks set it back to -1.
	 */
	int newinfocounts = -1;
    
	ArrayList<CollectObject> newList;
	ArrayList<AuthorItemObject> authorList;
	ArrayList<CollectObject> itemList;
    
	MyAdapter myAdapter;
	AuthorAdapter authorAdapter;
    WeiboTools weiboTools;
    
    NetWorkUtil netWorkUtil;
    /**
     * Request code for the wireless settings screen opened by code 28; onActivityResult tests it
     * only after the result codes 1111 and 2222 have not matched.
     */
    int WIFI_SET_REQUEST_CODE=1111111;
    
    String weiboInfo,uid;
    /**
     * Binding state parsed from the stored Weibo info, keyed like "weibo_uid" and "qq_uid"; a
     * value of the string "null" counts as not bound. Forwarding and the share result in code 2
     * read it, and it is refilled on resume, after login and after a Sina bind.
     */
    HashMap<String, String> map;

    // 开放API公共参数
    String per="10";
	/**
	 * Highest page already shown. requestMoreApp asks for page + 1 and increments it only when a
	 * reply arrives; refreshes and list switches set it back to 1.
	 */
	int page=1;
	
	CustomListView listview;

	/**
	 * Sent as the "type" parameter of every post request and also handed to the comment screen and
	 * to the local collect record.
	 */
	String type="19",
	       maxid,   //写手的maxid
    	   notify_max_id,  //全部的maxid
    	   page_type,  //决定显示左侧哪一项
    	   page_flag="new";  //决定标题是否显示   然后用来获取哪个接口的数据
	
	String hot_author_name;

	/**
	 * Time of the last completed poll in milliseconds; starting at 0 lets the first poll through
	 * the once-a-minute check.
	 */
	long time;
	String updataString;
	// 线程
	boolean threadRunning=true;   
	/**
	 * Single-flight guards: onRefresh and the scroll listener set them before starting work, and
	 * the worker threads clear them just before posting a result, so a second pull or scroll while
	 * a request runs is dropped.
	 */
	boolean requestRefresh = false,
	         requestMore = false;
	/**
	 * fromNotification is true when the launching intent carries "flag"; it makes onCreate and the
	 * refresh button fetch the notified post into itemList first.
	 */
	boolean fromNotification,    	//用来判断是否有详细信息(通过Notification点过来得)
	        isClickRefresh = false;  //判断是否是点击刷新了
	
    /**
     * While this is true, dispatchTouchEvent keeps touches from this activity's views, and onPause
     * or the next touch on content_layout closes the menu.
     */
    boolean left_isShow=false;  //设定左侧选框是否显示了
    View content_layout;
    
    RelativeLayout hot_share_layout,
    			   hot_comment_layout,
    			   hot_collect_layout,
    			   hot_author_layout,
    			   hot_recoment_layout;
	
	/**
	 * versionCode stays 1 if the package lookup fails and is sent as "version" with every request.
	 * foreCounts is the total from the last reply's info block; 0 means no total is known, which
	 * the scroll listener treats as a list shown from the cache.
	 */
	int versionCode=1,foreCounts;
	
	/**
	 * Set in onCreate and used as the Context by the handlers, listeners and inner classes, which
	 * all run after onCreate.
	 */
	NewSisterActivity instance;
	ImageView title_img;
	
	/**
	 * Main-thread dispatcher: worker threads and tasks post a numeric code and optional reply
	 * string here instead of touching views, and several codes post further codes, such as 14 to
	 * 10, 12 to 13 after a second and 33 to 34.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			int what = msg.what;
			if (what == 1) {
				// Code 1 reloads page one from scratch: page is reset, code 9 is queued to show
				// the loading state, then GetData fetches and its reply arrives as code 14 or 11.
				page = 1;
				handler.sendEmptyMessage(9);
				new GetData().execute();
			}else if(what==2)
			{
				// Code 2 carries the share reply from weiboTools. Only a reply that parses to 0
				// counts as success; an empty reply, another number or text that is not a number
				// (result stays -1) shows the failure toast.
				String str=(String) msg.obj;
                if(TextUtils.isEmpty(str))
                {
                	toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.forwarfail));
        			toast.show();
                	
                }else
                {
                	int result=-1;
                	try{
					   result=Integer.parseInt(str);
                	}catch(NumberFormatException e){
                		
                	}
                	// Both branches record the same analytics event with a success or failure
                	// label: the Sina event only when Weibo is bound and the stored session expiry
                	// is still valid, the qq_uid event whenever that id is bound.
                	if(result==0){
                		//友盟统计  新浪  腾讯
                		if(!TextUtils.isEmpty(map.get("weibo_uid"))&&!"null".equals(map.get("weibo_uid")))
                		{
                		  // The stored expiry comes back as text; an empty value skips the Sina
                		  // event.
                		  String winfo=new CollectDB(instance).queryWeiboExep(uid);
                		  if(!TextUtils.isEmpty(winfo)){
                		     long exep=Long.parseLong(winfo);
                		     if(SisterUtil.isSessionValid(exep)){
                		    	 MobclickAgent.onEvent(instance, "sina_share","分享成功");
                		     }
                		  }
                		  	
                		}
                		if(!TextUtils.isEmpty(map.get("qq_uid"))&&!"null".equals(map.get("qq_uid")))
                		{
                		  MobclickAgent.onEvent(instance, "tenct_share","分享成功");
                		}
                		
                		toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.forwardsuccess));
            			toast.show();
                	}else
                	{
                		//友盟统计  新浪  腾讯
                		if(!TextUtils.isEmpty(map.get("weibo_uid"))&&!"null".equals(map.get("weibo_uid")))
                		{
                		   String winfo=new CollectDB(instance).queryWeiboExep(uid);
                		   if(!TextUtils.isEmpty(winfo)){
                		      long exep=Long.parseLong(winfo);
                		      if(SisterUtil.isSessionValid(exep)){
                		    	 MobclickAgent.onEvent(instance, "sina_share","分享失败");
                		      }
                		   }	
                		}
                		if(!TextUtils.isEmpty(map.get("qq_uid"))&&!"null".equals(map.get("qq_uid")))
                		{
                			MobclickAgent.onEvent(instance, "tenct_share","分享失败");
                		}
                    	toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.forwarfail));
            			toast.show();
                		
                	}
                }
			}else if(what==3){
				// Code 3 redraws after rows were appended, either from the database or from a
				// further network page.
				myAdapter.notifyDataSetChanged();
				
			}else if(what==4){
				// Code 4 carries the reply of bindWeibo after Sina authorization. A negative
				// number means binding failed; any reply that is not a number leaves rs at 0 and
				// is parsed as the account info, which then updates the stored Weibo record.
				String result=(String) msg.obj;
				int rs=0;
				try{
				    rs=Integer.parseInt(result);
				}catch(NumberFormatException e){
					
				}
				 if(rs<0)
				 {
					toast=SisterUtil.getToastInstance(instance,"绑定失败，请重新绑定");
	                toast.show();
				 }else
				 {
					 map=JsonUtils.parseWeibo(result);
					 uid=NewSisterActivity.this.preference.getString("id", "");
			         weiboTools.updateWeibo(map, uid,"sina");
			         // Stores the token's expiry so later forwards can test the session with
			         // isSessionValid before sharing; without a token nothing is saved.
			         if(Weibo.getInstance().getAccessToken()!=null)
			         {
			            long expiresIn = Weibo.getInstance().getAccessToken().getExpiresIn();
			            database.updateSinaTokenValidity(uid, expiresIn);
			         }
			    }
							
			}else if(what==5){
				//更多

                requestMoreApp();
				
			}else if(what==7){
				// Code 7 goes through a broadcast rather than calling setSelection directly;
				// RefreshReceiver picks it up while registered and moves the list to position 1.
				Intent topintent = new Intent("android.xiaohua.newsister.listview.SET_TOP");
				instance.sendBroadcast(topintent);
			}
			else if(what==8){
				//tips
		        showSdDialogs();
			}else if(what==9){
				// Code 9: loading state. The list is hidden while the dialog shows; codes 10 and 14
				// bring it back, and 11 leaves it hidden.
				listview.onRefreshComplete();
				listview.setVisibility(View.GONE);	
				loadDialog.show();
					
			}
			else if(what==10){
				
				// The new-post bubble shows only on the main feed once a total is known. With
				// newinfocounts -1, per "10" and foreCounts 250, a reply of 7 rows builds
				// f5_toast1 + 7 + f5_toast2 + 250 + f5_toast3, while 25 rows cap the number at 10;
				// a known newinfocounts of 3 uses f5_toast4 + 3 instead.
				if(foreCounts!=0&&"new".equals(page_flag)
						&&TextUtils.isEmpty(page_type)){
		        
				  if(newinfocounts>=0)
				  {
	  		        updataString=instance.getString(R.string.f5_toast4)+newinfocounts+instance.getString(R.string.f5_toast2)+foreCounts+instance.getString(R.string.f5_toast3);
					  
				  }
				  else  
				  {
					if(newList!=null&&!newList.isEmpty())
					{
				      if(newList.size()<Integer.parseInt(per)){ 
				  	    updataString=instance.getString(R.string.f5_toast1)+newList.size()+instance.getString(R.string.f5_toast2)+foreCounts+instance.getString(R.string.f5_toast3);
				      }
					  else{
				   	     updataString=instance.getString(R.string.f5_toast1)+per+instance.getString(R.string.f5_toast2)+foreCounts+instance.getString(R.string.f5_toast3);
				      }
					}
				  }
						
				  // downAnimation copies updataString into the bubble before it is cleared, and
				  // newinfocounts drops to 0 so the next bubble does not repeat the count.
				  downAnimation(); //f5气泡		
				  newinfocounts=0;
				  updataString="";
				  
		         }
			   
			   // The list is scrolled back to the top whether or not a bubble was shown.
			   Intent topintent = new Intent("android.xiaohua.newsister.listview.SET_TOP");
			   instance.sendBroadcast(topintent);
			    
			   isClickRefresh=false;
			   listview.onRefreshComplete();
			   listview.setVisibility(View.VISIBLE);
			   loadDialog.cancel();
			   // The adapter is created on the first data shown and only notified after that, so
			   // setAdapter runs once for the feed.
			   if(myAdapter==null)
			   {
			      myAdapter = new MyAdapter();
			      listview.setAdapter(myAdapter);
			   }else
			   {
				  myAdapter.notifyDataSetChanged();
			   }
			}
			else if(what==11){
				// Code 11 is the failed page-one load: rows are cleared, both lists stay hidden
				// and, inside an author's posts, the back button replaces the menu button.
				isClickRefresh=false;
				listview.onRefreshComplete();
				if(newList!=null&&!newList.isEmpty())
				{
					newList.clear();
					myAdapter.notifyDataSetChanged();
				}
				listview.setVisibility(View.GONE);
				authorListView.setVisibility(View.GONE);
				loadDialog.cancel();
				if("new".equals(page_flag)&&"author".equals(page_type)){
					back_btn.setVisibility(View.VISIBLE);
					btn_manager.setVisibility(View.GONE);
				}
				
				// The failure toast appears only when the network is up; offline cases have
				// already shown their own message.
				if(SisterUtil.isNetworkAvailable(instance))
				{
				   toast = SisterUtil.getToastInstance(instance, "获取数据失败！");
				   toast.show();
				}
			}
			else if(what==12){  //f5气泡消失
				
	        	// Code 12 ends the bubble: the badge is hidden, the up animation starts, and code
	        	// 13 a second later removes the bubble so the animation can play before it goes.
	        	badgeHandler.sendEmptyMessage(1);
				upAnimation(); //气泡隐藏
				
				new Thread(){
					public void run(){
						try{
						  sleep(1000);
						}catch(InterruptedException e){
							
						}
					   handler.sendEmptyMessage(13);
					}
				}.start();
				
			}else if(what==13){  //刷新气泡不可见
				f5_toast.setVisibility(View.GONE);
				
			}else if(what==14){
				
				// Code 14 is page one from GetData. The notified post in itemList, if any, is put
				// first and the parsed posts follow; on the main feed the cache table is replaced
				// with this page.
				String result=(String)msg.obj;
				listview.onRefreshComplete();
				listview.setVisibility(View.VISIBLE);
				authorListView.setVisibility(View.GONE);
				loadDialog.cancel();
				if("new".equals(page_flag)&&"author".equals(page_type)){
					back_btn.setVisibility(View.VISIBLE);
					btn_manager.setVisibility(View.GONE);
				}
				
				// A reply without a valid info block leaves foreCounts and maxid from the previous
				// page. notify_max_id follows only the main feed, so polls keep counting against
				// it while another list is shown.
				try {
					JSONObject json=new JSONObject(result);
					if(json.has("info"))
					{
						foreCounts=json.getJSONObject("info").getInt("count");
						maxid=json.getJSONObject("info").getString("maxid");
						if("new".equals(page_flag)&&TextUtils.isEmpty(page_type)){
							notify_max_id=json.getJSONObject("info").getString("maxid");
						}
					}
			    } catch (JSONException e) {
				
			    }
				newList.clear();
				if(itemList!=null&&!itemList.isEmpty())
				  newList.addAll(itemList);
				ArrayList<CollectObject> t=JsonUtils.parseTagsDetail(result);
				if(t!=null&&!t.isEmpty()){
					if("new".equals(page_flag)&&TextUtils.isEmpty(page_type)){
						database.deleteCache();
						database.insert(t,"cacheTable");
					}
					newList.addAll(t);
				}
				
				// An empty result leaves the list hidden with a no-data toast; otherwise code 10
				// shows it together with the bubble.
				if(newList.isEmpty())
				{
					listview.setVisibility(View.GONE);
					toast = SisterUtil.getToastInstance(instance,"暂无数据");
				    toast.show();
				}else
				{
				  handler.sendEmptyMessage(10);
				}
				
			}else if(what==15)
			{
				
				// Code 15 is the refreshApp reply. Unlike code 14 it replaces newList with the
				// parsed page and leaves out itemList; a total of 0 shows no data, and any
				// exception, including a failed parse, shows the parse error and hides the list.
				String result=(String)msg.obj;
				try {
					JSONObject json=new JSONObject(result);
					if(json.has("info"))
					{
						foreCounts=json.getJSONObject("info").getInt("count");
						maxid=json.getJSONObject("info").getString("maxid");
						if("new".equals(page_flag)&&TextUtils.isEmpty(page_type)){
							notify_max_id=json.getJSONObject("info").getString("maxid");
						}
					}
					if(0==foreCounts)
					{
						listview.onRefreshComplete();
						listview.setVisibility(View.GONE);
						toast = SisterUtil.getToastInstance(instance,"暂无数据！");
					    toast.show();
					}else{
					    // newList now refers to a new list; MyAdapter reads the field on each
					    // call, so it draws the new rows once code 10 notifies it.
					    newList=JsonUtils.parseTagsDetail(result);
					    if(newList.isEmpty())
					    {
							toast = SisterUtil.getToastInstance(instance,"解析数据失败！");
						    toast.show();
					    }else
					    {
					    	
							if("new".equals(page_flag)&&TextUtils.isEmpty(page_type)){
								database.deleteCache();
								database.insert(newList,"cacheTable");
							}
					    	
						    handler.sendEmptyMessage(10);
					    }
				    }
					
				} catch (Exception e) {
					toast = SisterUtil.getToastInstance(instance,"解析数据失败！");
				    toast.show();
					listview.onRefreshComplete();
					listview.setVisibility(View.GONE);	
					loadDialog.cancel();
				}
			}else if(what==16)
			 {
			   
			     // Code 16: next page from requestMoreApp, which has already advanced page. A
			     // reply that parses as a non-zero number is an error code; anything that does not
			     // parse is treated as page data. An empty page while newList holds exactly
			     // foreCounts items means the end was reached. The info block sets foreCounts, which a
			     // list shown from the cache starts without.
			     String result=(String) msg.obj;
			     int count=0;
			     try
			     {
					count=Integer.parseInt(result);
			     }catch(NumberFormatException e){
				
			     }
			     if(count==0)
				 {
					try {
						foreCounts=new JSONObject(result).getJSONObject("info").getInt("count");
					} catch (JSONException e) {
					}
					ArrayList<CollectObject> tempList=JsonUtils.parseTagsDetail(result);
				    if(tempList==null||tempList.isEmpty()) {
				    	if(newList.size()==foreCounts)
							 handler.sendEmptyMessage(17);
				    }else
				    {
				       newList.addAll(tempList);
				       // Later pages are added to the cache for the main feed without clearing it,
				       // so the cache grows with each page scrolled.
				       if("new".equals(page_flag)&&TextUtils.isEmpty(page_type))
				         database.insert(tempList,"cacheTable");
				    }
				 handler.sendEmptyMessage(3);
				}else
				{
				    if(newList.size()==foreCounts)
						handler.sendEmptyMessage(17);
				    else{
				    	
					    toast = SisterUtil.getToastInstance(instance, "获取数据失败");
					    toast.show();
				    }
				}
			}
			else if(what==17)
			{
				// Code 17 marks the end of the list in the footer: the spinner is hidden and the
				// text points to other authors when an author's posts are shown and to other
				// categories otherwise.
				View v=listview.getFootView();
				if(v!=null)
				{
					TextView tv=(TextView) v.findViewById(R.id.message_list_more_tv);
				    ProgressBar bar=(ProgressBar) v.findViewById(R.id.message_list_more_progressbar);
				    bar.setVisibility(View.INVISIBLE);
				    if("author".equals(page_type))
				      tv.setText("其他作者也很精彩的，看看去吧！");
				    else
				      tv.setText("其他分类也很精彩的，看看去吧！");
				}
				
			}
			else if(what==18){
				// Code 18 arrives from RealThread each minute; the poll itself runs on a new
				// thread so its blocking request stays off the main thread.
				requestRealInfo();
				
			}else if(what==20){
				// Code 20 slides update_tips up and removes it from the layout.
				Animation animation=AnimationUtils.loadAnimation(instance, R.anim.hide_up);
				update_tips.setAnimation(animation);
				animation.start();
				update_tips.setVisibility(View.GONE);
				
			}else if(what==21){
				listview.setSelection(1);
				
			}
			else if(what==22){
				// Code 22 carries a count reply: a number becomes newinfocounts and page one is
				// reloaded, text that is not a number keeps the old count but still reloads, and
				// an empty reply just shows the list again.
				String result=(String)msg.obj;
				if(!TextUtils.isEmpty(result))
				{
				  try{
					  newinfocounts=Integer.parseInt(result);
				  }catch(NumberFormatException e){
					
				  }
				  new GetData().execute();
				}
				else
				{
				  listview.setVisibility(View.VISIBLE);
				  loadDialog.cancel();
				    
				}
					
			}
			else if(what==23)
			{
				// Codes 23, 24 and 27 come from the collect and like tasks in MyAdapter and show
				// an image toast for collected, collect failed and liked.
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.collected, R.drawable.collect_tip);
				img_toast.show();
			}
			else if(what==24)
			{
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.collect_fail, R.drawable.collect_tip);
				img_toast.show();
			}
			else if(what==27)
			{
				img_toast = SisterUtil.getNewToastInstance(instance, R.string.liked, R.drawable.love_tip);
				img_toast.show();
			}
			else if(what==28)
			{
			   // Code 28 comes from initCacheData when there is no cache and no network. OK opens
			   // the wireless settings for a result, and onActivityResult loads page one if the
			   // network is up on return; Cancel only closes the loading dialog.
			   AlertDialog.Builder alert=new AlertDialog.Builder(instance);
			   alert.setTitle("系统提醒");
			   alert.setMessage("网络不可用，请到\"设置\"中连接");
			   alert.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
			        //去设置网络
					Intent setWifiIntent = new Intent(
							 Settings.ACTION_WIRELESS_SETTINGS);
					 startActivityForResult(setWifiIntent,WIFI_SET_REQUEST_CODE);
					
				}
			  });
			  alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
				   loadDialog.cancel();
				 
			   }
		   });
		  alert.create().show();
			}
			
			else if(what==29)
			{
				// Code 29 follows an empty reply to a next-page request. page was not advanced, so
				// the next scroll to the bottom asks for the same page again.
				View v=listview.getFootView();
				if(v!=null)
				{
					TextView tv=(TextView) v.findViewById(R.id.message_list_more_tv);
				    ProgressBar bar=(ProgressBar) v.findViewById(R.id.message_list_more_progressbar);
				    bar.setVisibility(View.INVISIBLE);
				    tv.setText("获取数据失败，请稍候重试");
				}
			    
			}
			else if(what==30){
				//repost,comment,favorite
				startAnimation();
				// Code 30 switches to a ranked list: the side menu is closed (callers send it only
				// while it is open), the title image matches page_type, and page_flag must become
				// "hot" before the refresh because refreshApp and requestMoreApp choose their
				// parameters from it.
				if("repost".equals(page_type)){
					title_img.setBackgroundResource(R.drawable.title_hot_share);
				}else if("comment".equals(page_type)){
					title_img.setBackgroundResource(R.drawable.title_hot_commend);
				}else if("favorite".equals(page_type)){
					title_img.setBackgroundResource(R.drawable.title_hot_collect);
				}
				page_flag="hot";
				title_txt.setVisibility(View.GONE);
				listview.onRefreshByClick();
				
			}else if(what==31){
              // Code 31 restores the main feed's title image and list after a refresh broadcast,
              // and closes the side menu if it is open.
              listview.setVisibility(View.VISIBLE);
    		  authorListView.setVisibility(View.GONE);
    		  title_img.setVisibility(View.VISIBLE);
    		  title_txt.setVisibility(View.GONE);
    		  title_img.setBackgroundResource(R.drawable.title_main);
    		  if(left_isShow)   //弹出了左边的状态
    		     hideAnimation();
			}else if(what==32){
				//加载失败
				authorFootView.setVisibility(View.GONE);
				// Code 32 is a failed author request, from either the first author page or a
				// further one.
				loadDialog.cancel();
				toast = SisterUtil.getToastInstance(instance, "获取数据失败");
				toast.show();
				
			}else if(what==33){
				// Code 33 is the first author page. It is dropped if page_flag is no longer
				// "author", which happens when another list was chosen while the request ran;
				// pages and count from the info block later tell authorScrollListener where the
				// grid ends.
				if("author".equals(page_flag)){
					
					loadDialog.cancel();
					authorListView.setVisibility(View.VISIBLE);
					String result=(String) msg.obj;
					try {
						
						JSONObject object=new JSONObject(result);
						JSONObject info=object.getJSONObject("info");
						author_total_page=info.getInt("pages");
						author_total_count=info.getInt("count");
						
					} catch (JSONException e) {
						
					}
					if(!authorList.isEmpty())
					{
						authorList.clear();
					}
					// The parsed list replaces authorList; AuthorAdapter reads the field, so
					// rebinding in code 34 shows it.
					authorList=JsonUtils.parseAuthorList1(result);
					handler.sendEmptyMessage(34);
				
				}
				
			}else if(what==34){
				//作者列表适配
				if(authorAdapter==null)
        	    {
				   // setAdapter is also called when the adapter already exists, so the grid is
				   // rebound to the replaced authorList.
				   authorAdapter=new AuthorAdapter();
                   authorListView.setAdapter(authorAdapter);
                   
        	    }else
        	    {
        	    	 authorListView.setAdapter(authorAdapter);
        	    }
				
			}else if(what==35){
				// Code 35 is posted 500 ms after the author entry is chosen, once the side menu
				// has begun closing, and starts the first author page.
				title_img.setBackgroundResource(R.drawable.title_hot_author);
				requestAuthorList();
			}else if(what==36){
				//加载更多
				String result=(String)msg.obj;
				// Code 36 appends a further author page; an empty parse hides the footer with an
				// error toast, while author_page has already moved on.
				ArrayList<AuthorItemObject> list=JsonUtils.parseAuthorList1(result);
				if(!list.isEmpty())
				{
					authorList.addAll(list);
					authorAdapter.notifyDataSetChanged();
				}else
				{
					authorFootView.setVisibility(View.GONE);
					toast = SisterUtil.getToastInstance(instance, "解析数据失败");
					toast.show();
				}
			}else if(what==37)
			{
				//author item 跳转
				page=1;
				// Code 37 opens one author's posts: page_flag "new" with page_type "author" makes
				// GetData, refreshApp and requestMoreApp add that author's uid with order "all",
				// and the author's name replaces the title image.
				page_flag="new";
				page_type = "author";
				loadDialog.show();
				title_img.setVisibility(View.GONE);
				title_txt.setVisibility(View.VISIBLE);
				title_txt.setText(hot_author_name);
				if(!newList.isEmpty()){
					newList.clear();
					myAdapter.notifyDataSetChanged();
					
				}
				new GetData().execute();
			}else if(what==38)
			{
				// Code 38 lets requestAuthorList, which runs on a worker, show the loading dialog.
				loadDialog.show();
				
			}
			
		}
	};
	
	/**
	 * Second handler that only toggles the badge on the parent's notice button: 1 hides it and 2
	 * shows newinfocounts. pollNewPostCount and code 12 post here.
	 */
	Handler badgeHandler=new Handler(){
		
		public void handleMessage(Message msg)
		{
			int what=msg.what;
			if(what==1){
		      notifyButton.setVisibility(View.GONE);
			}else if(what==2){
			  notifyButton.setVisibility(View.VISIBLE);
			  notifyButton.setText(newinfocounts+"");
			}
		}
		
	};
	
	/**
	 * Startup order matters: screen size is read before any row is sized, initMainViews creates
	 * what the rest uses, the loading state is shown, the notified post is fetched, and only then
	 * is the cache or page one loaded.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen width feeds setParams, setAuthorImageParams and the side-menu offset in
		// showAnimation.
		Display display = getWindowManager().getDefaultDisplay();   
		
		screenWidth = display.getWidth();//获取屏幕的宽   
		
		screenHeight = display.getHeight();//获取屏幕的高   
		
		setContentView(R.layout.newsister);

		// The "flag" extra is set when the screen is opened from a notification; it also makes the
		// refresh button fetch that post again.
		fromNotification = getIntent().getBooleanExtra("flag", false);
		
		instance=this;
		
		initMainViews();
		
		checkVersionCode();

		// Code 9 hides the list behind the loading dialog until initCacheData or the first reply
		// shows it.
		handler.sendEmptyMessage(9);
		
		if (SisterUtil.isNetworkAvailable(this)) {
			if (fromNotification){
				// Runs on the calling thread and finishes before any first page is requested, so
				// itemList is ready when code 14 or initCacheData puts it at the top.
				requestItemData();
			}

		}else{
			toast = SisterUtil.getToastInstance(instance, "请连接网络");
			toast.show();
		}
		// Runs with or without a network, so cached posts appear offline.
		initCacheData();
	}
	
	/**
	 * Shows the cached main feed newest first when there is one and asks for page one otherwise.
	 * The newest cached post's wid becomes notify_max_id so polls count only newer posts, and
	 * foreCounts stays 0 so scrolling first reads older rows from the database.
	 */
	private void initCacheData() {

		//新帖     
		newList = database.query("cacheTable", false, "addtime desc");
		// An empty cache means page one must come from the network: it is fetched when online, and
		// code 28 offers the network settings when not.
		if(newList.isEmpty())
		{
			if(SisterUtil.isNetworkAvailable(this))
				new GetData().execute();
			else
				handler.sendEmptyMessage(28);
		}else{
			CollectObject object=newList.get(0);
			notify_max_id=object.getWid();
			// The notified post goes ahead of the cached rows, as code 14 does for network pages.
			if(itemList!=null)
				newList.addAll(0,itemList);
			handler.sendEmptyMessage(10);
			
		}
	}

	/**
	 * Reads the installed versionCode, sent as "version" in every request; a failed lookup is
	 * logged and leaves the default 1.
	 */
	private void checkVersionCode() {
		String packageName = this.getPackageName();
		try {
			PackageInfo pinfo = this.getPackageManager().getPackageInfo(packageName,
			PackageManager.GET_CONFIGURATIONS);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e){
			Log.e("sister", e.getMessage());
		}

	}

	/**
	 * Binds the title, list and footer views of this layout, the side-menu and badge views of the
	 * parent, the shared helpers and the Weibo map, and starts RealThread.
	 */
	private void initMainViews() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		btn_manager = (Button) findViewById(R.id.title_left_manager);
		layout_manager = (LinearLayout) findViewById(R.id.title_manager_layout);
		back_btn = (Button) findViewById(R.id.title_left_btn);
		title_txt = (TextView) findViewById(R.id.title_center_txt);
		title_img = (ImageView) findViewById(R.id.title_center_img);
		refresh_btn = (Button) findViewById(R.id.refresh_btn);
		f5_toast=(TextView) findViewById(R.id.f5_toast);
		update_tips=(TextView) findViewById(R.id.update_tips);

		listview = (CustomListView) findViewById(R.id.listview);
		
		authorListView = (ListView) findViewById(R.id.authorListView);
		// The author grid footer is inflated and added here but stays hidden until
		// authorScrollListener asks for another page.
		authorFootView = inflater.inflate(R.layout.message_foot_more, null);
		authorListView.addFooterView(authorFootView);
		authorFootView.setVisibility(View.GONE);
		
		listview.setOnRefreshListener(this);
		listview.setOnScrollListener(listScrollListener);
		authorListView.setOnScrollListener(authorScrollListener);

		refresh_btn.setVisibility(View.VISIBLE);
		
		title_img.setBackgroundResource(R.drawable.title_main);
		
		refresh_btn.setOnClickListener(this);
		
		refreshReceiver = new RefreshReceiver();
		database = new CollectDB(this);
		
		newList = new ArrayList<CollectObject>();
		
		netWorkUtil=new NetWorkUtil();
		weiboTools=new WeiboTools(this);
		
		// RealThread starts once here and loops until onDestroy clears threadRunning.
		Thread t = new Thread(new RealThread());
		t.start();
		
		authorList=new ArrayList<AuthorItemObject>();
		
		preference=getSharedPreferences("weiboprefer",MODE_PRIVATE);
		uid=preference.getString("id", "");
		map=new HashMap<String,String>();
		weiboInfo=database.queryWeibo(uid);
		// The stored Weibo info is a ';'-separated list of key=value pairs:
		// "qq_uid=null;weibo_uid=1;" yields qq_uid -> "null" and weibo_uid -> "1". Empty pieces
		// and a piece that is just "null" are skipped, and the limit -1 keeps an empty value, so
		// "qq_uid=" still splits into two parts.
		String weibo[]=weiboInfo.split(";");
		if(!TextUtils.isEmpty(weiboInfo)&&weibo.length!=0&&!"null".equals(weiboInfo))//null=xxx;qq_uid=null;weibo_uid=1;
		{
			for(int i=0;i<weibo.length;i++)
			{
				String winfo=weibo[i];
				if(!TextUtils.isEmpty(winfo)&&!"null".equals(winfo))
				{
				   String arr[]=weibo[i].split("=", -1);
				   map.put(arr[0], arr[1]);
				}		
			}	
		}
		
		// The badge, side menu and content container are found in the parent activity, so this
		// activity must run embedded in a parent that has those views.
		Activity parentActivity=getParent();
		notifyButton=(Button) parentActivity.findViewById(R.id.notice);
		
		content_layout=parentActivity.findViewById(R.id.content_layout);
		leftLayout=(LinearLayout) parentActivity.findViewById(R.id.left_layout);
		hot_share_layout=(RelativeLayout) parentActivity.findViewById(R.id.hot_share_layout);
		hot_comment_layout=(RelativeLayout) parentActivity.findViewById(R.id.hot_comment_layout);
		hot_collect_layout=(RelativeLayout) parentActivity.findViewById(R.id.hot_collect_layout);
		hot_author_layout=(RelativeLayout) parentActivity.findViewById(R.id.hot_author_layout);
		hot_recoment_layout=(RelativeLayout) parentActivity.findViewById(R.id.hot_recomend_layout);
		
		
		// A touch on the content closes the side menu; the menu button, the menu entries and the
		// back button all route to onClick.
		content_layout.setOnTouchListener(touchListener);
		layout_manager.setOnClickListener(this);
		hot_share_layout.setOnClickListener(this);
		hot_comment_layout.setOnClickListener(this);
		hot_collect_layout.setOnClickListener(this);
		hot_author_layout.setOnClickListener(this);
		hot_recoment_layout.setOnClickListener(this);
		btn_manager.setOnClickListener(this);
		back_btn.setOnClickListener(this);
		
		btn_manager.setVisibility(View.VISIBLE);
		
		// One loading dialog serves every list; codes 9, 37 and 38 and the return from the
		// Wi-Fi settings show it, and most result codes cancel it.
		loadDialog=new Dialog(this, R.style.dialogTheme);  
	    loadDialog.setContentView(R.layout.loaddialog);  
		
	}
	
	/**
	 * The poll runs on its own background thread because pollNewPostCount makes a blocking
	 * request.
	 */
	private void requestRealInfo(){
		new Thread(){
            public void run(){
            	Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        
                pollNewPostCount();
            }
        }.start();
		
	}
	
	/**
	 * Asks the server how many posts are newer than notify_max_id and shows the count on the
	 * badge. It returns early when offline, when the last poll finished less than a minute ago, or
	 * when no feed has set notify_max_id yet.
	 */
	public void pollNewPostCount(){
		
		if (!SisterUtil.isNetworkAvailable(this)) 
			return;
		
		// 最多每分钟请求一次
		if(time+60*1000L>=System.currentTimeMillis()){
			// Example: a poll that finished at 100000 ms blocks any other until the clock passes
			// 160000 ms.
			return ;
		}
        
		if(TextUtils.isEmpty(notify_max_id)) return;
		
		/*发送请求最新通知*/
		ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("c", "data"));
		list.add(new BasicNameValuePair("a", "amount"));
		list.add(new BasicNameValuePair("maxid", notify_max_id));
		list.add(new BasicNameValuePair("type", type));
		list.add(new BasicNameValuePair("tag", ""));
		list.add(new BasicNameValuePair("from", "android"));
		list.add(new BasicNameValuePair("version", versionCode+""));
		String result=SisterUtil.requestCount(instance, "http://api.jokes.example/api/api_open.php",list);
		
		SisterUtil.count_often=0;
		
		try{
		   // A reply that is not a number keeps the previous count. 0 hides the badge, 1 to 99
		   // show it, and 100 or more leave the badge as it was.
		   newinfocounts=Integer.parseInt(result);
		}catch(NumberFormatException e){
			
		}
		if(newinfocounts==0)
		{
			badgeHandler.sendEmptyMessage(1);
		}
		else if(newinfocounts>0&&newinfocounts<100){
			  badgeHandler.sendEmptyMessage(2);
		}
		
		// Set after the request returns, so the minute is counted from the end of the last poll,
		// not its start.
		time=System.currentTimeMillis();
		
	}
	
	/**
	 * Slides the bubble down showing updataString, which must be set before the call, and posts
	 * code 12 after 1.5 s to hide it again.
	 */
	public void downAnimation(){
    	 Animation downAnimation=AnimationUtils.loadAnimation(instance, R.anim.hide_down);
    	 f5_toast.setAnimation(downAnimation);
    	 f5_toast.setVisibility(View.VISIBLE);
         f5_toast.setText(updataString);
    	 downAnimation.start();
    	
    	 new Thread(){
    		 public void run(){
    			 try {
					sleep(1500L);
				} catch (InterruptedException e) {
					
				}
    			 handler.sendEmptyMessage(12);
    		 }
    	 }.start();
     }
    
    /**
     * Only plays the slide-up; the bubble stays visible until code 13 removes it.
     */
    public void upAnimation(){
    	Animation upAnimation=AnimationUtils.loadAnimation(instance, R.anim.hide_up);
    	f5_toast.setAnimation(upAnimation);
    	upAnimation.start();
    }
    
    /**
     * Shown for code 8; both buttons only close the dialog.
     */
    private void showSdDialogs() {
		AlertDialog.Builder alert=new AlertDialog.Builder(this);
		alert.setTitle(R.string.sd_title);
		alert.setMessage(R.string.sd_message);
	    alert.setNegativeButton(R.string.update_btn_cancel, null);
	    alert.setPositiveButton(R.string.update_btn_sure, null);
	    alert.show();
		
	}

	/**
	 * Screen size in pixels, read in onCreate before any row or menu is laid out.
	 */
	int screenWidth;
	int screenHeight;

	/**
	 * Sizes a post image. A gif gets a fixed box: on a 480 px screen, 288 + 10 = 298 wide and 220
	 * high. Other images take the screen width less 40 and keep their aspect. On a 480 px screen a
	 * 600 x 900 image gives 440 wide and 900 / 600 x 440 = 660 high. Images taller than 1200 px
	 * lose 150 px of height, and those taller than 3000 px 150/2000 of it.
	 */
	private void setParams(CollectObject info, ImageView img_holder ,boolean gif) {
		
		int ivWidth;
		float ivHeight = 0.0f;
		
         if(gif){
        	 ivWidth=(int)(screenWidth*0.6)+10;
        	 ivHeight=220f;
        	
         }else
         {
        	 ivWidth=screenWidth-40;
             // The cast makes this float division; integer division would turn 900 / 600 into 1
             // and flatten the image.
             ivHeight=(float)info.getHeight()/info.getWidth()*ivWidth;
             if(info.getHeight()>3000)
            	 ivHeight-=ivHeight*150/2000;
             else if(info.getHeight()>1200)
            	 ivHeight-=150.0f;
         }
         
         // The float height is truncated to whole pixels, and the 5 px side margins are added
         // outside the computed width.
         LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ivWidth, (int)ivHeight);
     	 lp.gravity = Gravity.CENTER;
         lp.leftMargin = 5;
         lp.rightMargin = 5;
         img_holder.setLayoutParams(lp);

	}
	
	/**
	 * Results are told apart by resultCode before requestCode: 1111 from the comment screen
	 * carries a new comment count, 2222 from login means the Weibo map must be reloaded, the
	 * settings request code triggers a reload, and 6666 from the account screen binds the new Sina
	 * token.
	 */
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	 
    	 if(resultCode==1111)
    	 {
    	     //size,dataid

    		 String size=data.getStringExtra("size");
    		 String dataid=data.getStringExtra("dataid");
    		 if(TextUtils.isEmpty(size)||TextUtils.isEmpty(dataid))
    			 return ;
    		 // The post is found by comparing its wid as a string with dataid; only the first
    		 // match gets the new count, and a missing id changes nothing but still redraws.
    		 for(int i=0;i<newList.size();i++)
    		 {
    			 CollectObject object=newList.get(i);
    			 if(dataid.equals(String.valueOf(object.getWid())))
    			 {
    				object.setComment(size);
    				break;
    			 }
    		 }
    		 myAdapter.notifyDataSetChanged();
    		 return ;
    		 
    	  }else if(resultCode==2222)
    	  {
    		  uid=preference.getString("id", "");
    		  weiboInfo=database.queryWeibo(uid);
              String weibo[]=weiboInfo.split(";");
              if(!TextUtils.isEmpty(weiboInfo)&&weibo.length!=0&&!"null".equals(weiboInfo))//null=xxx;qq_uid=null;weibo_uid=1;
              {
      			for(int i=0;i<weibo.length;i++)
      			{
      				String winfo=weibo[i];
      				if(!TextUtils.isEmpty(winfo)&&!"null".equals(winfo))
      				{
      				   String arr[]=weibo[i].split("=", -1);
      				   map.put(arr[0], arr[1]);
      				}		
      			}	
      		  }
    		  return ;
    	  }
    	   else if(requestCode == WIFI_SET_REQUEST_CODE)
           {
			 // Page one is fetched only if the user came back from settings with a network;
			 // otherwise nothing is requested.
			 if(SisterUtil.isNetworkAvailable(this))
			 {
			     loadDialog.show();
			     new GetData().execute();
			 }
          }else if(resultCode==6666)
          {
        	  // A result without data or with an empty Uri is ignored; otherwise the current token
        	  // is bound and the reply returns as code 4. Any exception shows the authorization
        	  // failure toast.
        	  if(data==null) return ;
        	  Uri uri=data.getData();
        	  if(uri==null||TextUtils.isEmpty(uri.toString())) return ;
        	  try{   	  
        	      Token token=Weibo.getInstance().getAccessToken();
        	      weiboTools.bindWeibo(token, uid, 4, handler);   	  
        	  }catch(Exception e)
        	  {
        		  toast=SisterUtil.getToastInstance(this,"授权失败，请重新授权！");
                  toast.show();
        	  }
    	  }
	}
	
	/**
	 * Called for a pull or click refresh. Offline, the header closes with a toast; online, a
	 * refresh already in flight is not started twice.
	 */
	public void onRefresh() {
		
		if (SisterUtil.isNetworkAvailable(this)) {
			if (!requestRefresh) {
				requestRefresh = true;
			}else 
			{
				return ;
			}
		}else {
			requestRefresh = false;
			listview.onRefreshComplete();
			toast = SisterUtil.getToastInstance(instance, "网络不可用，请连接网络");
			toast.show();
			return;
		}
		
		
		// With no adapter nothing has been shown yet, so there is nothing to refresh; the flag is
		// cleared and the header closes.
		if(myAdapter!=null)
		{
			page=1;
			refreshApp();
		   
		}else  //单纯刷新listview
		{		   
		   requestRefresh=false;
		   listview.onRefreshComplete();	
		}
		
	}

	/**
	 * Loads page + 1 on a worker. page advances only when a reply arrives, so a failed load asks
	 * for the same page again. The "new" lists send maxid from the cache's newest post or the latest
	 * info block; "hot" lists send an empty maxid.
	 */
	private void requestMoreApp() {

		new Thread() {
			public void run() {
				
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		        // page is read on the worker thread and only incremented after a non-empty reply,
		        // below.
		        int temp_page=page+1;
				String result="";
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("per", per));
				list.add(new BasicNameValuePair("page", temp_page + ""));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode+ ""));
				
				// The "new" and "hot" lists send the same base query; "new" adds maxid and, for an
				// author, uid and order "all", while "hot" asks for a week's posts ordered by
				// reposts, comments or favourites. Any other page_flag sends nothing and leaves
				// result empty.
				if("new".equals(page_flag))
				{
				   list.add(new BasicNameValuePair("c", "data"));
				   list.add(new BasicNameValuePair("a", "list"));
				   list.add(new BasicNameValuePair("tag", ""));
				   list.add(new BasicNameValuePair("maxid", maxid));
				   list.add(new BasicNameValuePair("type", type));
				   if("author".equals(page_type)){
					   list.add(new BasicNameValuePair("uid", author_uid));
					   list.add(new BasicNameValuePair("order","all"));
				   }
				   result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				}else if("hot".equals(page_flag))
				{
				   list.add(new BasicNameValuePair("c", "data"));
				   list.add(new BasicNameValuePair("a", "list"));
				   list.add(new BasicNameValuePair("tag", ""));
				   list.add(new BasicNameValuePair("maxid", ""));
				   list.add(new BasicNameValuePair("type", type));
				   list.add(new BasicNameValuePair("time", "week"));
				   
				   if("comment".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "comment")); 
				   }else if("repost".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "repost"));  
				   }else if("favorite".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "favourite"));  
				   }
						  
				   result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				  
				   
			    }
				// The guard is cleared before the result is posted so the next scroll can start
				// another request.
				requestMore=false;
				if(!"author".equals(page_flag))
				{
				   if (!TextUtils.isEmpty(result)) {
					
					  // page is advanced on the worker before code 16 runs, so the handler already
					  // sees the new page number.
					  page++;
					  Message msg=handler.obtainMessage(16,result);
					  handler.sendMessage(msg);
					   
					
				  } else {
						
						handler.sendEmptyMessage(29);
				  }
				 
				  
				} 
			}
		}.start();

	}

	/**
	 * Refreshes page one on a worker. For the "new" lists it first asks how many posts are newer
	 * than notify_max_id, so code 10 can show that count, and then fetches page one with
	 * nocache=1; the reply returns as code 15, or codes 7 and 11 when it is empty.
	 */
	private void refreshApp() {
		
		new Thread() {
			public void run() {
				
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				String result="";
				if("new".equals(page_flag))
				{
				ArrayList<NameValuePair> list1 = new ArrayList<NameValuePair>();
		        list1.add(new BasicNameValuePair("c", "data"));
		        list1.add(new BasicNameValuePair("a", "amount"));
		        list1.add(new BasicNameValuePair("maxid", notify_max_id));
		        list1.add(new BasicNameValuePair("type", type));
		        list1.add(new BasicNameValuePair("from", "android"));
		        list1.add(new BasicNameValuePair("version", versionCode+""));
		
		        // This count request blocks the worker, so the page request starts only after it
		        // returns.
		        String size=netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list1);
		        
		        try{
			      // A count reply that is not a number leaves newinfocounts as it was.
			      newinfocounts=Integer.parseInt(size);
		        }catch(NumberFormatException e){	
			
		        }
		          
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "data"));
				list.add(new BasicNameValuePair("a", "list"));
				list.add(new BasicNameValuePair("tag", ""));
				list.add(new BasicNameValuePair("maxid", ""));
				list.add(new BasicNameValuePair("type", type));
				list.add(new BasicNameValuePair("per", per));
				list.add(new BasicNameValuePair("nocache", "1"));
				list.add(new BasicNameValuePair("page",1+""));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode+""));
				if("author".equals(page_type))
				{
					list.add(new BasicNameValuePair("uid", author_uid));
				    list.add(new BasicNameValuePair("order","all"));
				}
				result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				
				}else if("hot".equals(page_flag))
				{
				   ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				   list.add(new BasicNameValuePair("c", "data"));
				   list.add(new BasicNameValuePair("a", "list"));
				   list.add(new BasicNameValuePair("tag", ""));
				   list.add(new BasicNameValuePair("maxid", ""));
				   list.add(new BasicNameValuePair("type", type));
				   list.add(new BasicNameValuePair("per", per));
				   list.add(new BasicNameValuePair("page",1+""));
				   list.add(new BasicNameValuePair("from", "android"));
				   list.add(new BasicNameValuePair("version", versionCode+""));
				   list.add(new BasicNameValuePair("time", "week"));
				   
				   if("comment".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "comment")); 
				   }else if("repost".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "repost"));  
				   }else if("favorite".equals(page_type))
				   {
					  list.add(new BasicNameValuePair("order", "favourite"));  
				   }
						  
				   result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				   
				   
			    }
					
				// Cleared before posting so onRefresh accepts the next pull as soon as this
				// request has returned.
				requestRefresh = false;
				if(!"author".equals(page_flag))
				{
				  if (TextUtils.isEmpty(result)){
					 handler.sendEmptyMessage(7);//如果出现网络异常也是去顶部
					 handler.sendEmptyMessage(11);
						
				  } else {
						Message msg=handler.obtainMessage(15,result);
					    handler.sendMessage(msg);
				  }
										
	        }
		   }
		}.start();

	}

	/**
	 * Fetches page one on a background thread with maxid empty, adding uid and order "all" for an
	 * author and nocache=1 when the refresh was clicked. onPostExecute runs on the main thread and
	 * hands the reply to code 14, or code 11 when it is empty; replies arriving after a switch to
	 * the author grid are dropped.
	 */
	public class GetData extends AsyncTask<Void, Void, String> {
		
		@Override
		protected String doInBackground(Void... params) {

			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("c", "data"));
			list.add(new BasicNameValuePair("a", "list"));
			list.add(new BasicNameValuePair("tag", ""));
			list.add(new BasicNameValuePair("maxid",""));
			list.add(new BasicNameValuePair("type", type));
			if("author".equals(page_type))
			{
				list.add(new BasicNameValuePair("uid", author_uid));
				list.add(new BasicNameValuePair("order","all"));
		    }
			list.add(new BasicNameValuePair("per", per));
			list.add(new BasicNameValuePair("page", "1"));
			if(isClickRefresh){
				list.add(new BasicNameValuePair("nocache", "1"));
			}
			list.add(new BasicNameValuePair("from", "android"));
			list.add(new BasicNameValuePair("version", versionCode+""));
			String result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				
			return result;		
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			if("author".equals(page_flag)){
		
			}else
			{
			    if (!TextUtils.isEmpty(result)) {
			    Message msg=handler.obtainMessage(14,result);
			    handler.sendMessage(msg);
		       } else {

				handler.sendEmptyMessage(11);
		       }
		   }

		}

	}

	/**
	 * Logged in only when the "locallogin" preference is exactly "true"; a missing or any other
	 * value counts as logged out.
	 */
	private boolean checkLogin() {

		String login = preference.getString("locallogin", "");
		if ("true".equals(login)) {
			return true;
		} else
			return false;
	}

	/**
	 * Draws the rows of newList and wires each row's forward, comment, collect and like buttons.
	 * One image loader serves all rows, and one progress dialog at a time blocks a second collect
	 * or like while a request runs.
	 */
	class MyAdapter extends BaseAdapter {

		ProgressDialog progressDialog;
		AsyncImageLoader imgLoader = new AsyncImageLoader();

		public MyAdapter() {
		}

		public int getCount() {
			return newList.size();
		}

		public Object getItem(int position) {
			return newList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled through a Holder kept in the view's tag, so each field and listener
		 * set here must be set again on every call, for ad and normal rows alike.
		 */
		public View getView(int position, View view, ViewGroup parent) {
			Holder myHolder=null;
			if (view == null) {
				view = inflater.inflate(R.layout.new_list_item, null);
				myHolder = new Holder();
				myHolder.writerName = (TextView) view
						.findViewById(R.id.writerName);
				myHolder.content = (TextView) view.findViewById(R.id.content);
				myHolder.main_img = (ImageView) view
						.findViewById(R.id.main_img);
				myHolder.main_gif=(ImageView) view
						.findViewById(R.id.main_gif);		
				myHolder.play=(Button) view
						.findViewById(R.id.play);
				
				
				myHolder.forwardLayout=(LinearLayout) view.findViewById(R.id.forward_layout);
				myHolder.forwardCount=(TextView) view.findViewById(R.id.forwardCount);
				myHolder.collectLayout=(LinearLayout) view.findViewById(R.id.col_layout);
				myHolder.collect=(TextView) view.findViewById(R.id.collect);
				myHolder.collectCount=(TextView) view.findViewById(R.id.collectCount);
				myHolder.commentLayout=(LinearLayout) view.findViewById(R.id.comment_layout);
				myHolder.commentCount=(TextView) view.findViewById(R.id.commentCount);
				myHolder.loveLayout=(LinearLayout) view.findViewById(R.id.like_layout);
				myHolder.love=(TextView) view.findViewById(R.id.like);
				myHolder.loveCount=(TextView) view.findViewById(R.id.likeCount);
				
				myHolder.addtime = (TextView) view.findViewById(R.id.addtime);
				myHolder.bar = (ProgressBar) view
						.findViewById(R.id.empty_loading);
				myHolder.b_layout=(LinearLayout) view.findViewById(R.id.b_layout);
				myHolder.adButton=(Button) view.findViewById(R.id.adButton);
	
				view.setTag(myHolder);

			} else {
				myHolder = (Holder) view.getTag();
			}
			
			final CollectObject data = newList.get(position);
			try {
				myHolder.addtime.setText(SisterUtil.formateDate(instance,data.getAddtime()));
				myHolder.writerName.setText(data.getName());
				myHolder.content.setText(data.getContent());
			   
			   // Ad rows hide the action bar and show a button that opens the ad link; ad type "1"
			   // says visit and "2" says download, and any other type keeps the button's previous
			   // text.
			   if(data.isIs_ad()){
			       myHolder.b_layout.setVisibility(View.GONE);
			       myHolder.adButton.setVisibility(View.VISIBLE);
			       
			       if("1".equals(data.getAd_type()))
			          myHolder.adButton.setText("去访问");
			       else if("2".equals(data.getAd_type()))
			    	   myHolder.adButton.setText("去下载");
			       myHolder.adButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						Uri uri = Uri.parse(data.getAd_url());
			            Intent adIntent=new Intent(Intent.ACTION_VIEW,uri);
			            startActivity(adIntent);
					}		      
			       });
			       
			   }else
			   {
				   myHolder.b_layout.setVisibility(View.VISIBLE);
				   myHolder.adButton.setVisibility(View.GONE);
			   }
			   
			       String imageUrl = data.getImgUrl();
			  
			       boolean gif;
			       // A gif shows a play button that opens the full view, and the image itself
			       // stops taking clicks; other images open the full view when tapped. The
			       // R.string.bigimg tag is the switch both listeners check, and it becomes true
			       // once the preview has loaded.
			       if("1".equals(data.getIs_gif())){
			   	      myHolder.main_gif.setVisibility(View.VISIBLE);
			   	      myHolder.main_img.setBackgroundResource(R.drawable.gif_bg);
		              myHolder.play.setTag(data);
			   	      gif=true;
			   	      
			   	      myHolder.main_img.setOnClickListener(null);
			   	      
			   	      myHolder.play.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {
					     
							 if(data.isIs_ad()){
							     Intent adIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(data.getAd_url()));
							     startActivity(adIntent); //广告显示
							 }else{
							    boolean flag = (Boolean) v.getTag(R.string.bigimg);
							    if(flag){
								   CollectObject co = (CollectObject) v.getTag();
								   String imgUrl = SisterUtil.formatStr(co.getImgUrl());
								   Intent intent = new Intent(instance, ShowBigPicture.class);
							       intent.putExtra("imgPath", imgUrl);
							       intent.putExtra("isgif", data.getIs_gif());
							       intent.putExtra("width", data.getWidth());
							       intent.putExtra("height", data.getHeight());
							       startActivity(intent);
							    }
							}
						}
				      });
			   	      
			      }else
			      {
			   	     gif=false;
			   	     myHolder.main_gif.setVisibility(View.GONE);
			   	     myHolder.main_img.setBackgroundResource(R.drawable.img_bg);
			   	     myHolder.main_img.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View v) {
							
							if(data.isIs_ad()){
							   Intent adIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(data.getAd_url()));
							   startActivity(adIntent); //广告显示
							}else{
						       boolean flag = (Boolean) v.getTag(R.string.bigimg);
						       if (flag) {
							      Intent intent = new Intent(instance, ShowBigPicture.class);
							      String imgtag = (String) v.getTag();
							      imgtag = SisterUtil.formatStr(imgtag);
							      intent.putExtra("imgPath", imgtag);
							      intent.putExtra("isgif", data.getIs_gif());
							      intent.putExtra("width", data.getWidth());
							      intent.putExtra("height", data.getHeight());
							      
							      startActivity(intent);
						       }
						  }
						}
					 });
			
			     }
			     
			     // The URL is also the view's tag so the loader callback can find the right
			     // ImageView with findViewWithTag; a recycled row carries a new URL, so a late
			     // callback for its old image finds no view and changes nothing.
			     myHolder.main_img.setTag(imageUrl);
			     setParams(data, myHolder.main_img,gif);
			     final Holder holder = myHolder;
			     // loadDrawable returns a drawable it already holds, or returns null and calls
			     // back later with the image or with null on failure.
			     Drawable drawable=imgLoader.loadDrawable(getApplicationContext(), imageUrl, new AsyncImageLoader.ImageCallback()
			    	{
			
						@Override
						public void imageLoaded(Drawable imageDrawable,
								String imageUrl) {
							ImageView iv=(ImageView) listview.findViewWithTag(imageUrl);
							// On success the spinner goes away; a gif enables its play button and
							// other images enable tapping for the full view.
							if(iv!=null&&imageDrawable!=null)
							{
								iv.setImageDrawable(imageDrawable);
								holder.bar.setVisibility(View.GONE);
								if(holder.main_gif.getVisibility()==View.VISIBLE)
								{
								   holder.play.setVisibility(View.VISIBLE);
								   holder.play.setTag(R.string.bigimg, true);
								}else{
								   holder.main_img.setTag(R.string.bigimg, true);
		                           holder.play.setVisibility(View.GONE);
								}
		                        
							}else if(iv!=null&&imageDrawable==null)
							{
								// A failed load disables the full view on the image and shows the
								// play button over a transparent placeholder.
								holder.main_img.setTag(R.string.bigimg,false);
								iv.setImageResource(android.R.color.transparent);
			   				    holder.bar.setVisibility(View.GONE);
								holder.play.setVisibility(View.VISIBLE);
							}
							
						}
				 });

				 if (drawable != null) {
					    myHolder.main_img.setImageDrawable(drawable);
					    myHolder.bar.setVisibility(View.GONE);
					    if(myHolder.main_gif.getVisibility()==View.VISIBLE)
						{
					       myHolder.play.setTag(R.string.bigimg,true);
					       myHolder.play.setVisibility(View.VISIBLE);
						}else { 
						    myHolder.main_img.setTag(R.string.bigimg,true);
						    myHolder.play.setVisibility(View.GONE);
						}
			     } else {
					    // Not loaded yet: the spinner shows and the image click stays off, while a
					    // gif's play button is enabled at once.
					    myHolder.play.setVisibility(View.GONE);
					    myHolder.bar.setVisibility(View.VISIBLE);
					    myHolder.main_img.setImageResource(android.R.color.transparent);
					    if(myHolder.main_gif.getVisibility()==View.VISIBLE)
						{
						   myHolder.play.setTag(R.string.bigimg,true);
						}
					    else{
					       myHolder.main_img.setTag(R.string.bigimg,false);
					    }
				  }
		   
		   } catch (Exception e) {

           }
			
			final Holder holder = myHolder;
			// A new handler per bind, closed over this row's data and holder, applies the results
			// of the buttons below: 1 and 2 unset and set collected, 3 and 4 lower and raise
			// likes, 5 and 6 show and close the progress dialog, 7 and 8 say already done, 9
			// raises reposts. Each code ends by redrawing the list.
			final Handler rowHandler = new Handler() {

				public void handleMessage(Message msg) {
					int what = msg.what;
					if (what == 1) {
						// Counts are not lowered below 0, so an unset on a zero count only changes
						// the label.
						int favorite = data.getFavorite();
						if (favorite > 0){
							data.setFavorite(favorite - 1);
						}
						holder.collect.setText(R.string.collect);
						
					}else if (what == 2) {
						data.setFavorite(data.getFavorite()+1);
						holder.collect.setText(R.string.collected);

					} else if (what == 3) {
						int love = data.getLove();
						if (love > 0)
							data.setLove(love- 1);
						holder.love.setText(R.string.like);

					} else if (what == 4) {
						data.setLove(data.getLove() + 1);
						
					} else if(what==5){
						String message=(String) msg.obj;
						progressDialog=ProgressDialog.show(instance, "", message,true,true);
						
					}else if(what==6){
						progressDialog.cancel();
					}else if(what==7){
						toast = SisterUtil.getToastInstance(instance, "已经收藏过了");
						toast.show();
					}else if(what==8){
						toast = SisterUtil.getToastInstance(instance, "已经喜欢过了");
						toast.show();
						
					}else if(what==9)
					{
						int repost=0;
						try{
							repost=Integer.parseInt(data.getRepost());
						}catch(NumberFormatException e){
						}
						repost+=1;
						data.setRepost(String.valueOf(repost));
					}
					myAdapter.notifyDataSetChanged();   
				}
			};

			// The server may send the string "null", shown as 0. Above 99 the count shows as
			// "99+"; text that is not a number parses as 0 and is shown as it is.
			if ("null".equals(data.getRepost())) {
				myHolder.forwardCount.setText("0");
			} else {
				int repost=0;
				try{
				   repost=Integer.parseInt(data.getRepost());
				}catch(NumberFormatException e){
					
				}
				if (repost > 99){
					myHolder.forwardCount.setText("99+");
				}else{
					myHolder.forwardCount.setText(data.getRepost());
				}
			}
			// Forwarding: logged-out users go to LoginActivity for result 2222. When Weibo is
			// bound but its stored session has expired, AccountActivity is opened for result 6666;
			// otherwise the post is shared at once and the share reply arrives as code 2.
			myHolder.forwardLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
				
					if (SisterUtil.isNetworkAvailable(instance)) {
						
						MobclickAgent.onEvent(instance, "forward");
						if (checkLogin()) {
							
							//判断是否绑定...
							//登录... 转发
							if(!TextUtils.isEmpty(map.get("weibo_uid"))&&!"null".equals(map.get("weibo_uid")))
							{
							   String winfo=new CollectDB(instance).queryWeiboExep(uid);	
							   // An empty stored expiry becomes 0 so parseLong does not throw.
							   if(TextUtils.isEmpty(winfo)) winfo="0";
							   long exep=Long.parseLong(winfo);
							   if(!SisterUtil.isSessionValid(exep))
							   {
								   Intent intent = new Intent(instance,AccountActivity.class);
								   intent.putExtra("title", instance.getString(R.string.sinaweibo));
								   intent.putExtra("weibo", "sina");
								   startActivityForResult(intent, 6666);
								   
							   }else
							   {
								   // The repost count is raised locally before the share is sent,
								   // and the text is cut to its first 140 characters.
								   rowHandler.sendEmptyMessage(9);
								   String content;
									if (data.getContent().length() > 140)
										content = data.getContent().substring(0,
												140);
									else
										content = data.getContent();
									String imgUrl = data.getImgUrl();
									imgUrl = SisterUtil.formatStr(imgUrl);
									uid=preference.getString("id","");
									weiboTools.shareContent(data.getType(), imgUrl, data.getWid(), content, uid, map, handler, 2);
							   }
							}else
							{
								rowHandler.sendEmptyMessage(9);
								String content;
								if (data.getContent().length() > 140)
									content = data.getContent().substring(0,
											140);
								else
									content = data.getContent();
								String imgUrl = data.getImgUrl();
								imgUrl = SisterUtil.formatStr(imgUrl);
								uid=preference.getString("id","");
								weiboTools.shareContent(data.getType(), imgUrl,
										data.getWid(), content, uid, map, handler,
										2);
							}
							 
						} else {
							// 没有登录 跳转到登录原界面

							Intent intent = new Intent(instance,
									LoginActivity.class);
							// Login receives the post's id, image, text and type so the forward
							// can go on from that screen.
							intent.putExtra("dataid", data.getWid());
							intent.putExtra("url", data.getImgUrl());
							intent.putExtra("txt", data.getContent());
							intent.putExtra("data_type", data.getType());
							intent.putExtra("type", "forward");
							startActivityForResult(intent,2222);
						}
					} else {

						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});
			
			
			// Same display rules as the repost count; the comment screen is opened for result
			// 1111, which writes a new count back into this row.
			if("null".equals(data.getComment())){
				myHolder.commentCount.setText("0");
			}else{
				int comment=0;
				try{
					comment=Integer.parseInt(data.getComment());
				}catch(NumberFormatException e){
					
				}
				if(comment>99){
					myHolder.commentCount.setText("99+");	
				}else{
					myHolder.commentCount.setText(data.getComment());	
				}
			}
			myHolder.commentLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					MobclickAgent.onEvent(instance, "comment_label");
					if (SisterUtil.isNetworkAvailable(instance)) {
				
						//跳转到评论界面
			     		String imgUrl = data.getImgUrl();
				    	imgUrl = SisterUtil.formatStr(imgUrl);
		                Intent intent = new Intent(instance,
			                	CommendDetail.class);
				     	intent.putExtra("type", type);
					    intent.putExtra("imgUrl",  imgUrl);
					    intent.putExtra("mid", data.getMid());
					    intent.putExtra("dataid", data.getWid());
					    intent.putExtra("content", data.getContent());
					    startActivityForResult(intent,1111);
					    					    
				    	  
					}else{
						
						toast = SisterUtil.getToastInstance(instance,
								instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});
			
			// The collected label is read from the local collect table on every bind, not from the
			// post's data.
			boolean collected = database.contentIsExist("collectTable",
					data.getWid());
			if (collected){
				myHolder.collect.setText(R.string.collected);	    
			}else{
				myHolder.collect.setText(R.string.collect);
			}
			myHolder.collectLayout.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					if (SisterUtil.isNetworkAvailable(instance)) {
						
						MobclickAgent.onEvent(instance, "collect_label");
						boolean collected = database.contentIsExist(
								"collectTable", data.getWid());
						if (collected) {
	
							rowHandler.sendEmptyMessage(7);
	
						} 
						else {
							
							// A collect is sent only when no progress dialog is showing, which
							// blocks a second tap while one runs.
							if (progressDialog == null || !progressDialog.isShowing()) 
								{
							
							   Message msg = rowHandler.obtainMessage(5, "添加收藏...");
							   rowHandler.sendMessage(msg);
							   addCollect(data, rowHandler);
							   
							}
						}
	
					} else {
						
	
						if (toast != null)
							toast.cancel();
						
						toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));

						toast.show();
					}
				}
			});
			
			if (data.getLove() > 99)
				myHolder.loveCount.setText("99+");
			else
				myHolder.loveCount.setText(data.getLove() + "");
			
			
			// The like label is reset on every bind; whether the post was already liked is only
			// checked when the button is tapped.
			myHolder.love.setText(R.string.like);
			myHolder.loveLayout.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					if (SisterUtil.isNetworkAvailable(instance)) {
	
						boolean love_flag = database.loveIsExist(data.getWid());
						if (love_flag) {
	
							rowHandler.sendEmptyMessage(8);
							
						}else
						{
							if (progressDialog == null || !progressDialog.isShowing()) 
							{
								Message msg = rowHandler.obtainMessage(5, "添加喜欢...");
								rowHandler.sendMessage(msg);
								addLove(data, rowHandler);
							}
								
						}
	
					} else {
						if (toast != null)
							toast.cancel();
						toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
						toast.show();
					}
				}
			});
			
			return view;
		}

		// 添加喜欢..
		private void addLove(final CollectObject data,final Handler rowHandler) {
			
			// The server reply is not read: once the request returns the like is stored locally
			// and counted up, then the progress dialog closes and the liked toast shows.
			new AsyncTask<Void, Void, Void>() {
	
				protected Void doInBackground(Void... params) {
	
					ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("c", "data"));
					list.add(new BasicNameValuePair("a", "love"));
					list.add(new BasicNameValuePair("id", data.getWid()));
					list.add(new BasicNameValuePair("from", "android"));
					list.add(new BasicNameValuePair("version", versionCode+ ""));
					
					netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php",list);
					
					database.addLove(data.getWid());
					rowHandler.sendEmptyMessage(4);   
					rowHandler.sendEmptyMessage(6);   //取消进度框
					handler.sendEmptyMessage(27);
					return null;
				}			
			}.execute();
			
		}
	
		// 添加收藏
		private void addCollect(final CollectObject data, final Handler rowHandler) {
				
				/*保存图片*/
				new AsyncTask<Void, Void, Void>() {

					// The image is saved first, and the post is marked as a favourite on the
					// server and stored locally with type only when saving succeeds; a failed save
					// closes the dialog and shows the failure toast.
					protected Void doInBackground(Void... params) {

						try {
							String imgUrl = SisterUtil.formatStr(data.getImgUrl());
							boolean save_flag =saveImageToSDcard(imgUrl);
							if (save_flag) {
								ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
								list.add(new BasicNameValuePair("c", "data"));
								list.add(new BasicNameValuePair("a", "favourite"));
								list.add(new BasicNameValuePair("id", data.getWid()));
								list.add(new BasicNameValuePair("from", "android"));
								list.add(new BasicNameValuePair("version",
										versionCode + ""));
								netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php",list);	
		                        database.addCollect(data,type);
		                        //取消进度框
		                        rowHandler.sendEmptyMessage(6);
		                        //设置收藏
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
		 * Delegates the download and save to GetNetData; the boolean reports whether saving
		 * worked.
		 */
		public boolean saveImageToSDcard(String imageUrl) throws IOException{
			
			return GetNetData.requestImg(imageUrl);
					
		}
		
		/**
		 * Views of one recycled row, looked up once when the row is inflated.
		 */
		class Holder{
		
		    TextView writerName,content,addtime;
		    TextView collectCount,love,loveCount,commentCount,forwardCount,collect;
	        ImageView main_img,main_gif;
	        LinearLayout collectLayout,loveLayout,forwardLayout,commentLayout;
	        Button play,adButton;
	        ProgressBar bar ;
	        LinearLayout b_layout;
	        
	     } 
	}

	/**
	 * Handles the two app-wide actions: "android.xiaohua.refresh" returns to the main feed and
	 * reloads page one, and SET_TOP scrolls the list to position 1.
	 */
	class RefreshReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals("android.xiaohua.refresh")) {
				if (SisterUtil.isNetworkAvailable(instance)) {
					// isClickRefresh makes GetData send nocache=1; code 1 then reloads page one
					// and code 31 restores the main title.
					isClickRefresh = true;
					page_flag="new";
					page_type="";
					btn_manager.setVisibility(View.VISIBLE);
					back_btn.setVisibility(View.GONE);
					handler.sendEmptyMessage(1);
					handler.sendEmptyMessage(31);
					
				} else {
					toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
					toast.show();
				}
			}else if(intent.getAction().equals("android.xiaohua.newsister.listview.SET_TOP"))
			{
				listview.setSelection(1);
			}
		}

	}

	/**
	 * While the side menu is open this activity's views get no touches; closing happens through
	 * the parent's content_layout listener.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) 
    {           
        if(left_isShow)   //如果左侧滑动区显示则把屏幕事件屏蔽
            return false;       
        return super.dispatchTouchEvent(ev);   
    }
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
	
	@Override
	protected void onPause() {

		super.onPause();
		
		MobclickAgent.onPause(this);
		
		// Pairs with registerReceiver in onResume, so broadcasts are not handled while paused.
		unregisterReceiver(refreshReceiver);
		
		if (toast != null)
			toast.cancel();
		if(img_toast!=null)
			img_toast.cancel();
		
		// A menu left open is closed on pause so the content is back in place on return.
		if(left_isShow) 
		         hideAnimation();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends RealThread's minute loop.
		threadRunning=false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		MobclickAgent.onResume(this);
		
		// Any exception from adding the actions or registering the receiver is ignored.
		try{
			filter.addAction("android.xiaohua.refresh");
			filter.addAction("android.xiaohua.newsister.listview.SET_TOP");
	        registerReceiver(refreshReceiver, filter);
		}catch(Exception e){
		//do nothing
		}
		
	    // The Weibo map is reloaded on every resume, since login or binding may have changed on
	    // another screen; without a user id it is left as it is.
	    uid=preference.getString("id", "");
	    if(TextUtils.isEmpty(uid)) return ;
	    weiboInfo=database.queryWeibo(uid);
        String weibo[]=weiboInfo.split(";");
        if(!TextUtils.isEmpty(weiboInfo)&&weibo.length!=0&&!"null".equals(weiboInfo))//null=xxx;qq_uid=null;weibo_uid=1;
        {
			for(int i=0;i<weibo.length;i++)
			{
				String winfo=weibo[i];
				if(!TextUtils.isEmpty(winfo)&&!"null".equals(winfo))
				{
				   String arr[]=weibo[i].split("=", -1);
				   map.put(arr[0], arr[1]);
				}		
		    }	
		 }
	}
	
	AbsListView.OnScrollListener listScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

			// Runs on each scroll-state change while the last row is visible. foreCounts 0 means the
			// list came from the cache, so older rows are read from the database first. The network
			// is asked only when the database has none left, or when the last row has no local id.
			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				
				if(foreCounts==0)
				{
				   CollectObject obj = newList.get(newList.size() - 1);
				   int id=obj.getId();
	               if(id!=0)
	               {
	            	   ArrayList<CollectObject> tempList = database.queryMoreData(id);
	      		       if (!tempList.isEmpty()) {
					       newList.addAll(tempList);
					       handler.sendEmptyMessage(3);
				       }else{
				    	   
				    	 if(SisterUtil.isNetworkAvailable(instance)){
			                 //锁定 requestMore
							 if (!requestMore) {			
								 requestMore = true;
								 // The next network page follows the shown rows, counted from the cache's newest post.
								 maxid = notify_max_id;
								 // page is set from the rows shown: 25 rows with per 10 give page
								 // 2, so requestMoreApp asks for page 3 counted from that maxid.
								 page = newList.size()/Integer.parseInt(per);
								 handler.sendEmptyMessage(5);
							 }
				    	 }else
				    	 {
				    		listview.getFootView().setVisibility(View.GONE);
				    		toast=SisterUtil.getToastInstance(instance,instance.getString(R.string.nonet));
				    		toast.show();
				    	 }
				    	  
				       }
	               
	               }else
	               {
	            	   if(SisterUtil.isNetworkAvailable(instance)){
	            		   //锁定 requestMore
	            		   if (!requestMore) {			
	            			   requestMore = true;
	            			   maxid = notify_max_id;
	            			   page = newList.size()/Integer.parseInt(per);
	            			   handler.sendEmptyMessage(5);
	            		   }
	            	   }else
	            	   {
	            		   listview.getFootView().setVisibility(View.GONE);
	            		   toast=SisterUtil.getToastInstance(instance,instance.getString(R.string.nonet));
	            		   toast.show();
	            	   }
	               }
				}
				else
				{

					// With a known total, the footer shows its spinner and the next page is asked
					// for unless one is already in flight.
					if (SisterUtil.isNetworkAvailable(instance)) {
						View v=listview.getFootView();
						if(v!=null)
						{
						   TextView tv=(TextView) v.findViewById(R.id.message_list_more_tv);
						   ProgressBar bar=(ProgressBar) v.findViewById(R.id.message_list_more_progressbar);
						   bar.setVisibility(View.VISIBLE);
						   tv.setText(R.string.more_info);
						}
						if (!requestMore) {
							requestMore = true;
							handler.sendEmptyMessage(5);
						}
					} else
					{
					    // Offline, the footer is hidden and a toast explains why.
					    listview.getFootView().setVisibility(View.GONE);
					    toast=SisterUtil.getToastInstance(instance,instance.getString(R.string.nonet));
					    toast.show();
					}
				}

			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};
	
	/**
	 * Loads the next author page when the grid's last row is reached. author_request_more blocks
	 * repeats until requestAuthorMore finishes, and the end shows once author_page equals the page
	 * total: with 3 pages, two more loads bring author_page to 3 and the footer then says there
	 * are no more authors.
	 */
	AbsListView.OnScrollListener authorScrollListener = new AbsListView.OnScrollListener() {

		public void onScrollStateChanged(AbsListView view, int scrollState) {

			if (view.getLastVisiblePosition() == view.getCount() - 1) {
				if(!author_request_more){
					
					if(SisterUtil.isNetworkAvailable(instance))
					{
						if(author_total_page==author_page)
						{
							TextView tv=(TextView) authorFootView.findViewById(R.id.message_list_more_tv);
							ProgressBar bar=(ProgressBar) authorFootView.findViewById(R.id.message_list_more_progressbar);
							bar.setVisibility(View.GONE);
							tv.setText("暂无更多作者");
							
						}else
						{
						    TextView tv=(TextView) authorFootView.findViewById(R.id.message_list_more_tv);
						    ProgressBar bar=(ProgressBar) authorFootView.findViewById(R.id.message_list_more_progressbar);
						    bar.setVisibility(View.VISIBLE);
						    tv.setText(R.string.more_info);
						    authorFootView.setVisibility(View.VISIBLE);
						    author_request_more=true;
						    requestAuthorMore();
						}
					}else {
					    toast=SisterUtil.getToastInstance(instance,instance.getString(R.string.nonet));
					    toast.show();
					}
					
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	/**
	 * Returns false so the touch still goes on to the views below; only a down event while the
	 * menu is open closes it.
	 */
	View.OnTouchListener touchListener=new View.OnTouchListener() {
	
		public boolean onTouch(View v, MotionEvent event) {
			
			int action = event.getAction();
			if (action == MotionEvent.ACTION_DOWN) {
				
				if(left_isShow)
					hideAnimation();
				
			}
			
			return false;
		}
	};
	
	/**
	 * Author grid paging: the totals come from the first page's info block, author_page counts
	 * pages loaded, author_uid is the author whose posts are shown, and the footer is created in
	 * initMainViews.
	 */
	int author_total_page,author_total_count;
	int author_page=1;
	String author_uid;
	boolean author_request_more=false;
	View authorFootView;
	
	/**
	 * Handles the title buttons, the side-menu entries and the back button; the menu entries act
	 * only while the menu is open.
	 */
	@Override
	public void onClick(View v) {
		   if(v==refresh_btn)
		   {
			   // In the author grid the refresh button clears the grid and loads its first page
			   // again.
			   if("author".equals(page_flag))
			   {
				   if(authorList!=null&&!authorList.isEmpty())
				   {
		               authorList.clear();
		               handler.sendEmptyMessage(34);
				   }
				   authorListView.setVisibility(View.GONE);
				   author_page=1;
				   requestAuthorList();
			   }
			   else{
		         // An empty feed is loaded from scratch behind the loading dialog, fetching the
		         // notified post first when there is one; a feed already shown is refreshed
		         // through the list so its header appears.
		         if(newList.isEmpty())
		         {
		        	  if (SisterUtil.isNetworkAvailable(this)) {
		        		 
				          handler.sendEmptyMessage(9);
				          isClickRefresh = true;
				          if (fromNotification)
						     requestItemData();
				          new GetData().execute();
		        	  }	else {
						  toast = SisterUtil.getToastInstance(instance,
								 getString(R.string.nonet));
						  toast.show();
					  }
		        	  
		         }else
		         {
			        if (SisterUtil.isNetworkAvailable(this)) {
			        	
		        	  isClickRefresh=true;
		        	  page=1;
		        	  listview.onRefreshByClick();
					
			        }else
			        {
			    	  toast = SisterUtil.getToastInstance(instance,
							getString(R.string.nonet));
					  toast.show();
					  
			        }
		         }
			   }
		      return;
		   }
		   
		   // The menu opens only while the menu button is visible, which it is not inside an
		   // author's posts.
		   if(v==btn_manager||v==layout_manager)
		      {
		   	   if(btn_manager.getVisibility()==View.VISIBLE)
		   	   {
		   		  leftLayout.setVisibility(View.VISIBLE);
		   		  startAnimation();
		   	   }
		   	   return ;
		   }
		   
		   // Each ranked entry clears the feed, resets page and the new-post count, and lets code
		   // 30 close the menu and refresh with the chosen order.
		   if(v==hot_share_layout)
		   {
			   if(SisterUtil.isNetworkAvailable(instance)){
			       if(left_isShow)
			       {
			    	   if(!newList.isEmpty()){
			    		   newList.clear();
			    		   myAdapter.notifyDataSetChanged();
			    	   }
			    	   loadDialog.dismiss();
			    	   listview.getFootView().setVisibility(View.GONE);
			    	   listview.setVisibility(View.VISIBLE);
			    	   authorListView.setVisibility(View.GONE);
			    	   isClickRefresh=true;
			    	   page=1;
			    	   newinfocounts=-1;
			    	   page_type="repost";
			    	   handler.sendEmptyMessage(30);
			       }
			    }else
			    {
				   toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
				   toast.show();
			    }
		   }else if(v==hot_comment_layout){
			   if(SisterUtil.isNetworkAvailable(instance)){
			       if(left_isShow)
			       {
			    	   if(!newList.isEmpty()){
			    		   newList.clear();
			    		   myAdapter.notifyDataSetChanged();
			    	   }
			    	   
			    	   listview.getFootView().setVisibility(View.GONE);
			    	   listview.setVisibility(View.VISIBLE);
			    	   authorListView.setVisibility(View.GONE);
			    	   loadDialog.dismiss();
			    	   isClickRefresh=true;
			    	   page=1;
			    	   newinfocounts=-1;
			    	   page_type="comment";
			    	   handler.sendEmptyMessage(30);
			       }
			   }else
			   {
				   toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
				   toast.show();
			   }
			  
		   }else if(v==hot_collect_layout){
			   if(SisterUtil.isNetworkAvailable(instance)){
			       if(left_isShow)
			       {
			    	   if(!newList.isEmpty()){
			    		   newList.clear();
			    		   myAdapter.notifyDataSetChanged();
			    	   }
			    	   
			    	   listview.getFootView().setVisibility(View.GONE);
			    	   listview.setVisibility(View.VISIBLE);
			    	   authorListView.setVisibility(View.GONE);
			    	   loadDialog.dismiss();
			    	   isClickRefresh=true;
			    	   page=1;
			    	   newinfocounts=-1;
			    	   page_type="favorite";
			    	   handler.sendEmptyMessage(30);
			       }
			   }else
			   {
				   toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
				   toast.show();
			   }
			   
		   }
		   else if(v==hot_author_layout){
			   // The author entry hides both lists, closes the menu and waits 500 ms before code
			   // 35 loads the grid.
			   if(SisterUtil.isNetworkAvailable(instance)){
			      if(left_isShow)
			      {
			    	  page_flag="author";
			    	  page_type="author";
			    	  // author_page is reset here and by the title refresh; requestAuthorList always
			    	  // asks for page one.
			    	  author_page=1;
			    	  loadDialog.dismiss();
			    	  listview.setVisibility(View.GONE);
			    	  authorListView.setVisibility(View.GONE);
			    	  
			    	  startAnimation();
			    	  
			    	  new Thread(){
			    		  public void run(){
			    			  try {
								sleep(500);
			    			  } catch (InterruptedException e) {
							
			    			  }
			    			  handler.sendEmptyMessage(35);
			    		  }
			    	  }.start();
			    	  
			       }
			   }else
			   {
				 toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
				 toast.show();
			   }
			  
		   }
		   
		   else if(v==hot_recoment_layout){
			   // The recommend entry opens another screen and leaves this one unchanged.
			   if(left_isShow)
			   {
				   Intent intent=new Intent(instance,LeftRecommendActivity.class);
				   instance.startActivity(intent);
			   }
			   
		   }
		   else if(v==back_btn){
			   // Back returns from an author's posts to the grid already loaded, without a new
			   // request.
			   page_flag="author";
			   listview.setVisibility(View.GONE);
			   authorListView.setVisibility(View.VISIBLE);
			   back_btn.setVisibility(View.GONE);
			   btn_manager.setVisibility(View.VISIBLE);
			   title_img.setBackgroundResource(R.drawable.title_hot_author);
			   title_img.setVisibility(View.VISIBLE);
			   title_txt.setVisibility(View.GONE);
			   
		   }
	}
	
	/**
	 * Author cells carry the author's id and name as view tags set by AuthorAdapter; code 37 then
	 * opens that author's posts.
	 */
	View.OnClickListener authorItemListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			author_uid=(String) v.getTag(R.string.author_id);
			hot_author_name=(String) v.getTag(R.string.author_name);
			handler.sendEmptyMessage(37);
			
		}
	};
	
	/**
	 * Loads the first author page, 15 authors per page, on a worker; code 38 shows the dialog and
	 * the reply comes back as code 33, or code 32 when it is empty.
	 */
	private void requestAuthorList(){
		
		new Thread(){
			public void run(){
				handler.sendEmptyMessage(38);
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "top"));
				list.add(new BasicNameValuePair("a", "author"));
				list.add(new BasicNameValuePair("type", type));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode+ ""));
				list.add(new BasicNameValuePair("page", 1+""));
				list.add(new BasicNameValuePair("per", "15"));
				
				String result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				if(TextUtils.isEmpty(result))
				{
					handler.sendEmptyMessage(32);
				}else
				{
					Message msg=handler.obtainMessage(33,result);
					handler.sendMessage(msg);
				}
			}
			
		}.start();
		
	}
	
	/**
	 * Loads author page + 1. author_page advances only on a non-empty reply, and
	 * author_request_more is cleared on both paths so the next scroll can try again.
	 */
	private void requestAuthorMore(){
		new Thread(){
			public void run(){
				int temp_page=author_page+1;
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "top"));
				list.add(new BasicNameValuePair("a", "author"));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode+ ""));
				list.add(new BasicNameValuePair("page", temp_page+""));
				list.add(new BasicNameValuePair("per", "15"));
				
				String result = netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php", list);
				if(TextUtils.isEmpty(result))
				{
					author_request_more=false;
					handler.sendEmptyMessage(32);
				}else
				{
					author_page++;
					author_request_more=false;
					Message msg=handler.obtainMessage(36,result);
					handler.sendMessage(msg);
				}
				
			}
		}.start();
		
	}
	
	/**
	 * Each row of the grid holds up to three authors, slots 1 to 3 of one AuthorItemObject, and a
	 * slot is filled only when its uid is set. Each slot has its own image loader.
	 */
	class AuthorAdapter extends BaseAdapter{

		AsyncImageLoader imgloader1 = new AsyncImageLoader();
		AsyncImageLoader imgloader2 = new AsyncImageLoader();
		AsyncImageLoader imgloader3 = new AsyncImageLoader();
		
		public AuthorAdapter(){
			
		}
		@Override
		public int getCount() {
			return authorList.size();
		}

		@Override
		public Object getItem(int position) {
			return authorList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		   
		   if(convertView==null){
			   convertView=inflater.inflate(R.layout.author_list_item, null);
		   }
		   
		   LinearLayout layout1,layout2,layout3;
		   ImageView author_image1,author_image2,author_image3;
		   TextView   author_name1,author_name2,author_name3;
		   
		   layout1=(LinearLayout) convertView.findViewById(R.id.author_item_1);
		   author_image1=(ImageView) convertView.findViewById(R.id.author_item_img1);
		   author_name1=(TextView) convertView.findViewById(R.id.author_item_name1);
		   //second item
		   layout2=(LinearLayout) convertView.findViewById(R.id.author_item_2);
		   author_image2=(ImageView) convertView.findViewById(R.id.author_item_img2);
		   author_name2=(TextView) convertView.findViewById(R.id.author_item_name2);
		   //third item
		   layout3=(LinearLayout) convertView.findViewById(R.id.author_item_3);
		   author_image3=(ImageView) convertView.findViewById(R.id.author_item_img3);
		   author_name3=(TextView) convertView.findViewById(R.id.author_item_name3);
		   
		   final AuthorItemObject item=authorList.get(position);
		   if(!TextUtils.isEmpty(item.getUid1())){
		      author_name1.setText(item.getName1());
		      String imageUrl1=item.getImage1();
		      author_image1.setTag(imageUrl1);
		      setAuthorImageParams(author_image1);
		      layout1.setTag(R.string.author_id, item.getUid1());
		      layout1.setTag(R.string.author_name, item.getName1());
		      layout1.setOnClickListener(authorItemListener);
		      
		      // Slot 1 keeps its transparent placeholder when its icon fails to load, while slots
		      // 2 and 3 fall back to default_icon.
		      Drawable drawable1 = imgloader1.loadAuthorIcon(instance, imageUrl1,new AsyncImageLoader.ImageCallback(){
				 public void imageLoaded(Drawable imageDrawable,String imageUrl) {
				  ImageView img=(ImageView) authorListView.findViewWithTag(imageUrl);
				  if(img!=null&&imageDrawable!=null)
				    {
					  img.setImageDrawable(imageDrawable);
				    }
				}
			  });
			  if (drawable1!=null) {
				  author_image1.setImageDrawable(drawable1);
			  }else {
			      author_image1.setImageResource(android.R.color.transparent);
			  }
		   }
		   
		   if(!TextUtils.isEmpty(item.getUid2())){
			  author_name2.setText(item.getName2());
		      String imageUrl2=item.getImage2();
		      author_image2.setTag(imageUrl2);
		      setAuthorImageParams(author_image2);
		      layout2.setTag(R.string.author_id, item.getUid2());
		      layout2.setTag(R.string.author_name, item.getName2());
		      layout2.setOnClickListener(authorItemListener);
		      Drawable drawable2 = imgloader2.loadAuthorIcon(instance, imageUrl2,new AsyncImageLoader.ImageCallback(){
						public void imageLoaded(Drawable imageDrawable,String imageUrl) {
						ImageView img=(ImageView) authorListView.findViewWithTag(imageUrl);
						if(img!=null)
						{
							if(imageDrawable!=null)
							{
							   img.setImageDrawable(imageDrawable);
							}else {
							    img.setImageResource(R.drawable.default_icon);
							}
						}
					}
			   });
			   if(drawable2!=null)
			   {
					 author_image2.setImageDrawable(drawable2);	   
			   }else
			   {
				 author_image2.setImageResource(android.R.color.transparent);   
			   }
			   
		   }
		   
		   if(!TextUtils.isEmpty(item.getUid3())){
				  author_name3.setText(item.getName3());
				  String imageUrl3=item.getImage3();
			      author_image3.setTag(imageUrl3);
			      setAuthorImageParams(author_image3);
			      layout3.setTag(R.string.author_id, item.getUid3());
			      layout3.setTag(R.string.author_name, item.getName3());
			      layout3.setOnClickListener(authorItemListener);
			      Drawable drawable3 = imgloader3.loadAuthorIcon(instance, imageUrl3,new AsyncImageLoader.ImageCallback(){
							public void imageLoaded(Drawable imageDrawable,String imageUrl) {
							ImageView img=(ImageView) authorListView.findViewWithTag(imageUrl);
							if(img!=null)
							{
								if(imageDrawable!=null)
								{
								   img.setImageDrawable(imageDrawable);
								}else {
								    img.setImageResource(R.drawable.default_icon);
								}
							}
						}
				   });
				   if(drawable3!=null)
				   {
						 author_image3.setImageDrawable(drawable3);	   
				   }else
				   {
					 author_image3.setImageResource(android.R.color.transparent);   
				   }
				   
			    }
			   return convertView;
		   }
		
	}
	
	/**
	 * Square cells three to a row: on a 480 px screen (480 - 60) / 3 = 140 px a side.
	 */
	private void setAuthorImageParams(ImageView imgView){
		int ivWidth=(screenWidth-60)/3;
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ivWidth, ivWidth);
     	lp.gravity = Gravity.CENTER; 
     	imgView.setLayoutParams(lp);
		
	}
	
	/**
	 * Fetches the one post whose id a notification stored under "dataid" and keeps the parsed
	 * result in itemList; with no stored id nothing is requested and itemList is unchanged.
	 */
	private void requestItemData(){
		String dataid=preference.getString("dataid", "");
		if(!TextUtils.isEmpty(dataid)){
			ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
			list.add(new BasicNameValuePair("c", "data"));
			list.add(new BasicNameValuePair("a", "detail"));
			list.add(new BasicNameValuePair("id", dataid));
			list.add(new BasicNameValuePair("from", "android"));
			list.add(new BasicNameValuePair("version", versionCode+ ""));
			
			String result=netWorkUtil.requestData(instance,"http://api.jokes.example/api/api_open.php",list);
			
			itemList=JsonUtils.parseTagsDetail(result);
			
		}
		
	}
	
	/**
	 * Toggles the side menu: opens it when closed and closes it when open.
	 */
	private void startAnimation() {
		if (!left_isShow) {

			showAnimation();

		} else {

			hideAnimation();
		}
	}

	/**
	 * Moves the content right by a quarter of the screen plus 10 px, then animates from -x to 0 so
	 * it appears to slide there; on a 480 px screen x = 130.
	 */
	private void showAnimation() {
		int x = screenWidth / 4 + 10;
		// x, y的值相对于源原来的左上角的位置
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, x, 0);
		content_layout.setLayoutParams(params);

		Animation showAnimation = new TranslateAnimation(-x, 0, 0, 0);
		showAnimation.setDuration(500);
		showAnimation.setFillAfter(true);
		content_layout.setAnimation(showAnimation);
		showAnimation.start();
		left_isShow = true;
	}

	/**
	 * Puts the content back at 0 and animates from +x to 0, the reverse of showAnimation.
	 */
	private void hideAnimation() {
		int x = screenWidth / 4 + 10;
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT, 0, 0);
		content_layout.setLayoutParams(params);

		Animation hideAnimation = new TranslateAnimation(x, 0, 0, 0);
		hideAnimation.setDuration(500);
		hideAnimation.setFillAfter(true);
		content_layout.setAnimation(hideAnimation);
		hideAnimation.start();
		left_isShow = false;

	}
	
	/**
	 * Posts code 18 once a minute while threadRunning holds; pollNewPostCount's own 60 s check may
	 * still skip a poll.
	 */
	class RealThread implements Runnable{
		
		public void run(){
			
			while(threadRunning){
				Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
				try {
					Thread.sleep(60*1000L);
				} catch (InterruptedException e) {
					
				}
				// Posted after each minute's sleep, so the first poll comes a minute after the
				// thread starts.
				handler.sendEmptyMessage(18);
				
			}
		}
	}

}
