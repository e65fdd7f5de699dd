/*
 * Splash screen that waits two seconds on a worker thread, then broadcasts a refresh intent and
 * opens HomeGroup; both carry the boolean flag extra this screen was started with. Pressing Back
 * clears isShow, so the waiting thread only finishes instead of opening home.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;

public class Loading extends Activity {
	boolean isShow = true;
	boolean isStarted = false;
	TextView tv_version;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(android.R.style.Theme_Translucent_NoTitleBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.load);
		 MobclickAgent.onError(this);

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// A resume within the two seconds must not start a second thread and open home twice.
		if (isStarted) return;
		isStarted = true;
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(2000);
					if (isShow) {
						boolean flag = getIntent().getBooleanExtra("flag", false);
						Intent in = new Intent("com.android.intent.xiaohua.host.refresh");
						in.putExtra("flag", flag);
						sendBroadcast(in);
						Intent homeIntent = new Intent(Loading.this, HomeGroup.class);
						homeIntent.putExtra("flag", flag);
						startActivity(homeIntent);
						finish();
					} else {
						finish();
					}

				} catch (InterruptedException e) {
				}
			}

		}.start();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getAction()) {
		case KeyEvent.ACTION_DOWN:
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				isShow = false;
				finish();
				break;

			}
			break;
		case KeyEvent.ACTION_UP:
			break;

		}

		// Returning true consumes every key event, so none reaches the default handling; only a
		// Back press-down has any effect.
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		
		super.onConfigurationChanged(newConfig);
	}
}
