/*
 * Shows a web page in a WebView under the app's title bar. The page address comes from the "url"
 * extra, the left title button closes the screen, and an "operator" extra of "aboutus" swaps the
 * title image.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.dormetro.xiaohua.R;

/**
 * 显示url指向的页面，operator为aboutus时标题为关于我们
 */
public class DetailContentActivity extends Activity implements View.OnClickListener {
	private Button btn_left;
	private ImageView iv_title;
	private WebView webview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail);
		btn_left = (Button) findViewById(R.id.title_left_btn);
		iv_title = (ImageView) findViewById(R.id.title_center_img);
		webview = (WebView) findViewById(R.id.webview);

		btn_left.setVisibility(View.VISIBLE);
		btn_left.setOnClickListener(this);
		if ("aboutus".equals(getIntent().getStringExtra("operator"))) {
			iv_title.setBackgroundResource(R.drawable.title_about);
		}
		// Without a WebViewClient, links tapped in the page would open in an outside browser
		// instead of staying in this view.
		webview.setWebViewClient(new WebViewClient());
		webview.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onClick(View v) {
		if (v == btn_left) {
			finish();
		}
	}
}
