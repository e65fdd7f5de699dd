/*
 * Full-screen viewer for one picture whose URL, pixel size and gif flag come from the launching
 * intent. A static picture is fetched through AsyncImageLoader into a zoomable ImageViewTouch, and
 * a gesture pipeline pans, pinch-zooms and recenters it. A gif is instead shown as a small HTML
 * page in a WebView, built on a background thread, with a progress bar driven by the chrome
 * client. Saving runs on a worker thread that writes the loaded bitmap or downloads the URL again,
 * then reports the outcome through a Handler as a dialog. The shared flags mOnScale and mPaused
 * gate the touch handlers between gestures and across the lifecycle.
 */
package com.dormetro.xiaohua.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ZoomButtonsController;

import com.mobclick.android.MobclickAgent;
import com.dormetro.xiaohua.R;
import com.dormetro.xiaohua.picView.GestureDetector;
import com.dormetro.xiaohua.picView.ImageViewTouch;
import com.dormetro.xiaohua.picView.ScaleGestureDetector;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class ShowBigPicture extends Activity implements View.OnClickListener {

	private WebView webview;
	private ImageView save_btn;
	private Button left_btn; // left_btn_icon
	private ImageView center_img; // top title
	AsyncImageLoader imgLoader; // 用于加载图片的类
	/**
	 * Assigned only from the value loadDrawable returns at once, not inside the callback, so it
	 * stays null when the picture arrives later; saveFile then downloads imgUrl instead of
	 * compressing this.
	 */
	Drawable drawable; // 图片资源
	String ALBUM_PATH; // SD卡的路径
	String fileName; // 文件名
	String imgUrl; // 接收从小图界面传过来的图片URL
	private RelativeLayout save_layout; // 保存按钮的父布局
	private ImageViewTouch imgview; // 用imageview呈现静态图片
	private RelativeLayout imglayout; // 图片布局，主要是为了响应touch事件的传播
	/**
	 * Compared with "1" everywhere; any other value, including null, takes the static-picture
	 * path.
	 */
	String is_gif; // 标识图片是否是gif动态图的参数
	private ProgressBar gifProgress; // progress gif 加载的进度条
	GifLoadThread thread; // 开启线程加载gif图片
	private Toast toast;
	ShowBigPicture instance;

	private Dialog loadDialog;

	GestureDetector mGestureDetector;
	ScaleGestureDetector mScaleGestureDetector;
	ZoomButtonsController mZoomButtonsController;
	/**
	 * True from onScaleBegin to onScaleEnd; while set, onScroll pans nothing and single-pointer
	 * events skip mGestureDetector.
	 */
	boolean mOnScale = false;
	/**
	 * Set in onStop and cleared in onStart; while true, dispatchTouchEvent consumes every event so
	 * no gesture reaches the views.
	 */
	boolean mPaused;

	String TAG = "ShowBigPicture";

	/**
	 * Default to 0 when the intent lacks the extras; used by the gif HTML and by setParams.
	 */
	int wid, hei; // 原图的宽、高

	int screenWidth; // 屏幕宽度

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WindowManager wm = this.getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		this.setContentView(R.layout.showbigimg);
		// initMainViews must run before initData, because it creates thread, imgLoader and
		// loadDialog, which initData uses.
		instance = this;
		initMainViews();
		initData();

	}

	public void initMainViews() {
		webview = (WebView) findViewById(R.id.main_gif);
		save_btn = (ImageView) findViewById(R.id.save_picture);
		left_btn = (Button) findViewById(R.id.title_left_btn);
		center_img = (ImageView) findViewById(R.id.title_center_img);
		gifProgress = (ProgressBar) findViewById(R.id.gif_progress);
		save_layout = (RelativeLayout) findViewById(R.id.save_layout);
		imgview = (ImageViewTouch) findViewById(R.id.big_imgview);
		imglayout = (RelativeLayout) findViewById(R.id.rootlayout);

		Intent pIntent = getIntent();

		wid = pIntent.getIntExtra("width", 0);
		hei = pIntent.getIntExtra("height", 0);
		is_gif = pIntent.getStringExtra("isgif");
		imgUrl = pIntent.getStringExtra("imgPath");

		left_btn.setOnClickListener(this);
		save_btn.setOnClickListener(this);
		save_layout.setOnClickListener(this);
		webview.setWebChromeClient(client);
		webview.setBackgroundColor(Color.BLACK);
		left_btn.setVisibility(View.VISIBLE);
		WebSettings setting = webview.getSettings();
		setting.setSupportZoom(true);
		setting.setJavaScriptEnabled(true);
		setting.setBuiltInZoomControls(true);
		// 设置图片的上下左右的点击事件监听器
		setupOnTouchListeners(imglayout);
		left_btn.setBackgroundResource(R.drawable.pic_close_bg);
		center_img.setBackgroundResource(R.drawable.title_picture);

		
		// The gif thread is only created here; initData starts it, and only when the network is
		// available.
		if ("1".equals(is_gif)) {
			thread = new GifLoadThread();
			save_layout.setVisibility(View.GONE);

		} else {
			fileName = imgUrl.substring(imgUrl.lastIndexOf("/") + 1);
			save_layout.setVisibility(View.VISIBLE);
		}
		imgLoader = new AsyncImageLoader(); // 加载图片的实例

		loadDialog = new Dialog(this, R.style.dialogTheme);
		loadDialog.setContentView(R.layout.loaddialog);

	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			// Consuming the scroll while pinching stops a pan from fighting the zoom.
			if (mOnScale) {
				return true; // we're scaling
			}

			if (mPaused)
				return false;

			// The distances are previous minus current position, so negating them moves the image
			// with the finger.
			imgview.panBy(-distanceX, -distanceY);

			return true;
		}

		@Override
		public boolean onUp(MotionEvent e) {

			imgview.center(true, true);
			return super.onUp(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (mPaused)
				return true;
			// Both branches target scale 1F; the second anchors the zoom at the tapped point
			// instead of the center.
			if (imgview.getScale() > 2F) {
				imgview.zoomTo(1F);
			} else {
				imgview.zoomToPoint(1F, e.getX(), e.getY());
			}
			return true;
		}
	}

	/** ------------------------------------ 上面是手势 ---------------------------------------- */

	private class MyOnScaleGestureListener extends
			ScaleGestureDetector.SimpleOnScaleGestureListener {

		float currentScale, currentMiddleX, currentMiddleY;

		@Override
		public boolean onScale(ScaleGestureDetector detector, float mx, float my) {
			// The factor multiplies the current scale, e.g. scale 1.5 with factor 1.2 gives 1.8;
			// the focus point is kept so onScaleEnd can reapply the clamped value there.
			currentScale = imgview.getScale() * detector.getScaleFactor();
			currentMiddleX = mx;
			currentMiddleY = my;

			if (detector.isInProgress()) { // 手指正在缩放
				imgview.zoomToNoCenter(currentScale, mx, my);
			}

			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			mOnScale = true;
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// 结束缩放手势识别后 保证图片的缩放范围不超过预定值
			if (currentScale > imgview.mMaxZoom) {
				currentScale = imgview.mMaxZoom;
			} else if (currentScale < imgview.mMinZoom) {
				currentScale = imgview.mMinZoom;
			}
			imgview.zoomToNoCenter(currentScale, currentMiddleX, currentMiddleY);
			mOnScale = false;
		}

	}

	/**
	 * 加载网络图片
	 */
	private void initData() {
		// Without network only a toast appears; nothing is loaded and no view visibility changes.
		if (SisterUtil.isNetworkAvailable(this)) {
			if ("1".equals(is_gif)) {
				// The image view is hidden and the progress bar shown; the WebView becomes visible
				// only once the chrome client reports progress above 95.
				thread.start();
				loadDialog.dismiss();
				imgview.setVisibility(View.GONE);
				gifProgress.setVisibility(View.VISIBLE);
			} else {
				loadDialog.show();
				imgview.setVisibility(View.VISIBLE);
				webview.setVisibility(View.GONE);
				gifProgress.setVisibility(View.GONE);
				// The loader may return a drawable at once, applied below, or null with the
				// callback firing later; both paths reset the view base and dismiss the dialog.
				drawable = imgLoader.loadDrawable(instance, imgUrl,
						new AsyncImageLoader.ImageCallback() {

							@Override
							public void imageLoaded(Drawable imageDrawable,
									String imageUrl) {
								if (imgview != null && imageDrawable != null) {
									BitmapDrawable bd = (BitmapDrawable) imageDrawable;
									imgview.setImageBitmapResetBase(
											bd.getBitmap(), true);
									if (loadDialog.isShowing()) {
										loadDialog.dismiss();
									}
								}
							}
						});

				if (drawable != null) {
					BitmapDrawable bd = (BitmapDrawable) drawable;
					imgview.setImageBitmapResetBase(bd.getBitmap(), true);
					loadDialog.dismiss();
				} else {
					// Transparent placeholder until the callback supplies the bitmap.
					imgview.setImageResource(android.R.color.transparent);
				}
			}
		} else {
			toast = SisterUtil.getToastInstance(instance, instance.getString(R.string.nonet));
			toast.show();
		}

	}

	/**
	 * 为了防止点击保存按钮阻塞UI线程，在此单开一个线程来保存图片 通过Handler回调发送保存结果信息，然后提示用户
	 */
	private Runnable saveFileRunnable = new Runnable() {
		@Override
		public void run() {
			try {
				// Runs off the UI thread; every outcome is posted with what = 2 so the dialog is
				// built on the main thread.
				boolean save_flag = saveFile(drawable, fileName);
				String message;
				if (save_flag) {
					message = "图片保存成功！请在SD卡xiaochushui目录下查看";
				} else {
					message = "图片保存失败！";
				}
				Message msg = handler.obtainMessage(2, message);
				handler.sendMessage(msg);
			} catch (IOException e) {
				Message msg = handler.obtainMessage(2, "图片保存失败！");
				handler.sendMessage(msg);
			}
		}
	};

	/**
	 * 保存/下载此张图片 有drawable时直接压缩保存 没有时通过下面的InputStream下载保存
	 * 
	 * @param drawable
	 * @param fileName
	 * @return SD卡可用且保存成功时返回true
	 */
	public boolean saveFile(Drawable drawable, String fileName)
			throws IOException {
		boolean saved = false;
		// When external storage is not mounted, no file is touched and false is returned.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			ALBUM_PATH = Environment.getExternalStorageDirectory().toString()
					+ "/budejie";
			File dirFile = new File(ALBUM_PATH);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
			File myCaptureFile = new File(ALBUM_PATH + "/" + fileName);
			// The bitmap is written as JPEG at quality 100 whatever the file extension; failing to
			// open the stream throws to the caller, while flush or close errors are only logged.
			if (drawable != null) { // 静态图片用drawable(atomicbitmap) 保存
				BufferedOutputStream bos = new BufferedOutputStream(
						new FileOutputStream(myCaptureFile));
				Bitmap bm = ((BitmapDrawable) drawable).getBitmap();
				bm.compress(Bitmap.CompressFormat.JPEG, 100, bos); // 将图片压缩到流中
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					Log.e(TAG, "save picture fail");
				}
			} else { // 没有drawable时通过InputStream保存
				// The file is opened before the request, so on any exception the partial file is
				// deleted and false returned.
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					HttpClient httpClient = new DefaultHttpClient();
					HttpGet get = new HttpGet(imgUrl);
					fos = new FileOutputStream(myCaptureFile);
					HttpResponse response = httpClient.execute(get);
					if (response != null) {
						HttpEntity entity = response.getEntity();
						if (entity != null) {
							is = new BufferedHttpEntity(entity).getContent();
						}
					}
				} catch (Exception e) {
					// The download failed: no picture was saved.
					if (fos != null)
						fos.close();
					myCaptureFile.delete();
					return false;
				}
				// BufferedHttpEntity has already read the whole body into memory; this loop copies
				// it in 1024-byte chunks. With no entity, the file is closed empty and the method
				// still returns true.
				if (is != null) {
					byte[] buffer = new byte[1024];
					int len;
					while ((len = is.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
						fos.flush();
					}
					is.close();
				}
				fos.close();
			}
			saved = true;
		}
		return saved;
	}

	@Override
	public void onClick(View v) {
		if (v == this.left_btn) {
			finish();
		} else if ((v == this.save_btn) || (v == this.save_layout)) {
			// Save acts only while the save bar is visible; for a gif it shows a notice instead.
			if (save_layout.getVisibility() == View.VISIBLE) {
				if ("1".equals(is_gif)) {
					showTipsDialog();
				} else {
					if (SisterUtil.isNetworkAvailable(this)) {
						// The load dialog stays up until the handler receives the save result.
						loadDialog.show();
						new Thread(saveFileRunnable).start();
					} else {
						toast = SisterUtil.getToastInstance(this,
								getString(R.string.nonet));
						toast.show();
					}
				}
			}
		} else if (v == this.imgview) {
			// Tapping the picture toggles the save bar with a hide or show animation.
			if (save_layout.getVisibility() == View.VISIBLE) {
				Animation hide = AnimationUtils.loadAnimation(ShowBigPicture.this,
						R.anim.animation_hide);
				save_layout.setAnimation(hide);
				hide.start();
				save_layout.setVisibility(View.GONE);
			} else {
				Animation visibility = AnimationUtils.loadAnimation(
						ShowBigPicture.this, R.anim.animation_visibility);
				save_layout.setAnimation(visibility);
				visibility.start();
				save_layout.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent m) {
		// Returning true while stopped swallows the event instead of passing it to children.
		if (mPaused)
			return true;
		return super.dispatchTouchEvent(m);
	}

	/**
	 * 当查看gif图片时给出提示
	 */
	private void showTipsDialog() {

		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle("系统提示");
		alert.setMessage("对不起，系统不支持保存gif动态图片！");
		alert.setPositiveButton(R.string.sure, null);
		if (!isFinishing()) {
			alert.create().show();
		}
	}

	/**
	 * 参数图片宽高自适应
	 * 
	 * @param pic
	 */
	public void setParams(ImageView pic) {

		// Subtracts 40 on every call, so repeated calls keep shrinking it. Example: screen 720,
		// wid 400, hei 300 gives width 680 and height 0.75 × 680 = 510.
		screenWidth = screenWidth - 40;

		float h = ((float) hei / (float) wid) * screenWidth;

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(screenWidth, (int) h);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		pic.setLayoutParams(lp);
	}

	WebChromeClient client = new WebChromeClient() {
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);
			// Progress above 95 counts as finished and swaps the bar for the WebView.
			if (newProgress > 95) {
				gifProgress.setVisibility(View.GONE);
				webview.setVisibility(View.VISIBLE);
			} else {
				gifProgress.setProgress(newProgress);
			}
		}
	};

	class GifLoadThread extends Thread {

		@Override
		public void run() {
			// 图片地址写入HTML属性前先转义，防止破坏页面结构
			String src = imgUrl == null ? "null" : imgUrl.replace("&", "&amp;")
					.replace("'", "&#39;").replace("<", "&lt;");
			// wid and hei go into the inline style; the script sets the top margin to half the
			// spare height, recomputed on every resize.
			String data = "<style type='text/css'> body {background-color:#000;padding:0px;margin:0px;text-align:center;}</style><img id='zt' style='-webkit-tap-highlight-color:rgba(0,0,0,0);width="
					+ wid
					+ " height="
					+ hei
					+ "' src='"
					+ src
					+ "'/><script> window.onresize=resize; function resize(){document.getElementById('zt').style.marginTop=(document.body.clientHeight- document.getElementById('zt').height)/2;} resize();</script>";
			// WebView is used on the UI thread only.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					webview.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
				}
			});
		}
	}

	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Only what = 2, sent by saveFileRunnable, is handled; the dialog is dismissed before
			// the result alert.
			if (msg.what == 2) {
				String text = (String) msg.obj;
				loadDialog.dismiss();
				
				AlertDialog.Builder alert = new AlertDialog.Builder(ShowBigPicture.this);
				alert.setTitle("系统提示");
				alert.setMessage(text);
				alert.setPositiveButton(R.string.sure, null);
				// Skips the alert when the activity is finishing, so no window is attached to a
				// closing activity.
				if (!instance.isFinishing()) {
					alert.create().show();
				}
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		if (toast != null) {
			toast.cancel();
		}
		// Dropping the reference means a later resume does not start gif loading again, because
		// initData runs only from onCreate.
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Dismissing here keeps the load dialog from outliving its activity.
		if (loadDialog.isShowing()) {
			loadDialog.dismiss();
		}

	}

	private void setupOnTouchListeners(View rootView) {
		mGestureDetector = new GestureDetector(this, new MyGestureListener(),
				null, true);

		mScaleGestureDetector = new ScaleGestureDetector(this,
				new MyOnScaleGestureListener());

		View.OnTouchListener rootListener = new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				// mGestureDetector sees only single-pointer events outside a pinch, while the
				// scale detector sees all; returning true keeps the move and up events coming.
				if (!mOnScale && event.getPointerCount() == 1)
					mGestureDetector.onTouchEvent(event);
				// 将touch事件传递给ScaleGestureDetector和GestureDetector
				mScaleGestureDetector.onTouchEvent(event);
				return true;
			}
		};
		rootView.setOnTouchListener(rootListener);
	}

	private void setupZoomButtonController(View ownerView) {
		// The zoom buttons call imgview.zoomIn or zoomOut, then refresh which buttons are enabled.
		mZoomButtonsController = new ZoomButtonsController(ownerView);
		mZoomButtonsController.setZoomSpeed(100);

		mZoomButtonsController.getZoomControls();

		mZoomButtonsController
				.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {

					public void onVisibilityChanged(boolean visible) {
						if (visible)
							// 缩放按钮出现时更新下缩放按钮是否可用
							updateZoomButtonsEnabled();
					}

					public void onZoom(boolean zoomIn) {
						if (zoomIn)
							imgview.zoomIn();
						else
							imgview.zoomOut();
						updateZoomButtonsEnabled();
					}
				});
	}

	private void updateZoomButtonsEnabled() {
		ImageViewTouch view = imgview;
		float scale = view.getScale();
		// Zoom-in stays enabled below mMaxZoom and zoom-out above scale 1.
		mZoomButtonsController.setZoomInEnabled(scale < view.mMaxZoom);
		mZoomButtonsController.setZoomOutEnabled(scale > 1);
	}

	public void onStart() {
		super.onStart();
		mPaused = false;
	}

	public void onStop() {
		super.onStop();
		mPaused = true;
	}

}
