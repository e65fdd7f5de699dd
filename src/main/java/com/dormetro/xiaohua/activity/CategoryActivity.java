/*
 * Shows the joke categories as a grid of icons, names and counts. onCreate builds the views and
 * starts initData only when the network is up; otherwise it shows the no-network toast. initData
 * posts the tag-list request on a worker thread and sends the raw result to handler. On the UI
 * thread, handler parses the result into tagList and installs a CategoryAdapter, or shows a
 * failure toast. Tapping a cell opens ShowTagsDetailsActivity for that tag's "content".
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.util.JsonUtils;
import com.dormetro.xiaohua.util.NetWorkUtil;
import com.dormetro.xiaohua.util.SisterUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CategoryActivity extends Activity implements Constants, OnItemClickListener {
	String TAG = "CategoryActivity";
	/**
	 * This is the same object as this. It is kept so that the handler and the inner classes can
	 * pass the activity as a Context.
	 */
	CategoryActivity instance;
	GridView categoryGrid;
	Toast toast;
	NetWorkUtil netWorkUtil;
	ArrayList<HashMap<String, String>> tagList;
	HashMap<String, Integer> imgMap;
	/**
	 * Sent as the "version" request parameter. initView overwrites it with the installed package's
	 * versionCode.
	 */
	int versionCode = 1;
	/**
	 * Sent as the "type" parameter of the tag-list request.
	 */
	private String type = "19";
	// 1: category list loaded, 2: request failed or empty
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				String result = (String) msg.obj;
				// Parsing happens on the UI thread. An empty parse result is rerouted to message
				// 2, so the user sees the same toast as for a failed request.
				tagList = JsonUtils.parseTag(result);
				if (tagList.isEmpty()) {
					handler.sendEmptyMessage(2);
				} else {
					// The adapter is set only after data arrives. Until then the grid has no
					// cells, so onItemClick cannot run while tagList is still null.
					categoryGrid.setAdapter(new CategoryAdapter());
				}
			} else if (msg.what == 2) {
				toast = SisterUtil.getToastInstance(instance, "加载数据失败，稍后重试");
				toast.show();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.category);
		instance = this;
		initView();
		if (SisterUtil.isNetworkAvailable(this)) {
			initData();
		} else {
			toast = SisterUtil.getToastInstance(instance, getString(R.string.nonet));
			toast.show();
		}
	}

	private void initView() {
		categoryGrid = (GridView) findViewById(R.id.category_grid);
		categoryGrid.setOnItemClickListener(this);
		// Icons are keyed by the category's display name. A name not in this map gets no icon;
		// getView clears it.
		imgMap = new HashMap<String, Integer>();
		imgMap.put("搞笑", R.drawable.category_gaoxiao);
		imgMap.put("冷笑话", R.drawable.category_leng);
		imgMap.put("糗事", R.drawable.category_qiu);
		imgMap.put("女性笑话", R.drawable.category_nv);
		imgMap.put("小B推荐", R.drawable.category_b);
		netWorkUtil = new NetWorkUtil();
		// versionCode must be read here, because onCreate calls initData only after initView.
		versionCode = SisterUtil.getPackageInfo(instance).versionCode;
	}

	private void initData() {
		new Thread() {
			public void run() {
				ArrayList<NameValuePair> list = new ArrayList<NameValuePair>();
				list.add(new BasicNameValuePair("c", "tag"));
				list.add(new BasicNameValuePair("a", "list"));
				list.add(new BasicNameValuePair("type", type));
				list.add(new BasicNameValuePair("from", "android"));
				list.add(new BasicNameValuePair("version", versionCode + ""));
				String result = netWorkUtil.requestData(instance,
						"http://api.content-host.example/api/api_open.php", list);
				// A null or empty response counts as a failure and shows the same toast as an
				// empty list.
				if (!TextUtils.isEmpty(result)) {
					Message msg = handler.obtainMessage(1, result);
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(2);
				}
			}
		}.start();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		Intent intent = new Intent(instance, ShowTagsDetailsActivity.class);
		// position indexes tagList directly, because the adapter lists cells in tagList order.
		intent.putExtra("tag", tagList.get(position).get("content"));
		startActivity(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any pending toast so it does not stay on screen after the user leaves.
		if (toast != null) {
			toast.cancel();
		}
	}

	private class CategoryAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return tagList.size();
		}

		@Override
		public Object getItem(int position) {
			return tagList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled cells are reused as they are. Every view below is reset, so no stale
			// content from an earlier row shows.
			if (convertView == null) {
				convertView = instance.getLayoutInflater().inflate(R.layout.category_item, null);
			}
			ImageView icon = (ImageView) convertView.findViewById(R.id.category_item_img);
			TextView name = (TextView) convertView.findViewById(R.id.category_item_name_img);
			TextView count = (TextView) convertView.findViewById(R.id.category_item_count);
			HashMap<String, String> map = tagList.get(position);
			String content = map.get("content");
			if (imgMap.containsKey(content)) {
				icon.setImageResource(imgMap.get(content));
			} else {
				// The icon must be cleared for unknown names, or a recycled cell keeps the
				// previous category's picture.
				icon.setImageDrawable(null);
			}
			name.setText(content);
			count.setText(map.get("count"));
			return convertView;
		}

	}
}
