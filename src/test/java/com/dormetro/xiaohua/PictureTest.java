package com.dormetro.xiaohua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dormetro.xiaohua.activity.ShowBigPicture;
import com.dormetro.xiaohua.picView.ImageViewTouch;
import com.dormetro.xiaohua.util.SisterUtil;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The big picture viewer (ShowBigPicture with the picView classes), against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class PictureTest {
	private static final String IMG = "http://img.jokeapp.example/pic/";

	private ShowBigPicture activity;
	private ImageViewTouch img;
	private View root;
	private long time;

	@Before
	public void setUp() {
		TestSupport.network(true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		time = SystemClock.uptimeMillis();
	}


	/** Opens the viewer with the extras the feed's picture tap gives it (url as JsonUtils keeps it). */
	private void open(String listUrl, String isGif) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowBigPicture.class);
		intent.putExtra("imgPath", SisterUtil.formatStr(listUrl));
		intent.putExtra("isgif", isGif);
		intent.putExtra("width", 440);
		intent.putExtra("height", 330);
		activity = Robolectric.buildActivity(ShowBigPicture.class, intent).setup().get();
		img = (ImageViewTouch) activity.findViewById(R.id.big_imgview);
		root = activity.findViewById(R.id.rootlayout);
	}

	private void openStill() {
		open(IMG + "1_6.jpg", "0");
		assertTrue(TestSupport.waitFor(() -> img.getDrawable() instanceof BitmapDrawable, 60000));
		TestSupport.waitFor(() -> img.getWidth() > 0, 1000);
	}

	/** Where the picture is drawn, in the view's coordinates. */
	private RectF shown() {
		BitmapDrawable d = (BitmapDrawable) img.getDrawable();
		RectF r = new RectF(0, 0, d.getBitmap().getWidth(), d.getBitmap().getHeight());
		img.getImageMatrix().mapRect(r);
		return r;
	}

	private void assertCentred() {
		RectF r = shown();
		assertEquals(img.getWidth() / 2f, r.centerX(), 0.5f);
		assertEquals(img.getHeight() / 2f, r.centerY(), 0.5f);
	}

	/** Sends one touch event to the image area; xy holds each finger's x and y. */
	private void touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		time += 20;
		MotionEvent e = MotionEvent.obtain(time, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Two fingers on a horizontal line through (cx, cy): from half-distance d0 to d1, then both lift. */
	private void pinch(float cx, float cy, float d0, float d1) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, cx - d0, cy);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d0, cy, cx + d0, cy);
		for (int i = 1; i <= 10; i++) {
			float d = d0 + (d1 - d0) * i / 10;
			touch(MotionEvent.ACTION_MOVE, cx - d, cy, cx + d, cy);
		}
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - d1, cy, cx + d1, cy);
		touch(MotionEvent.ACTION_UP, cx - d1, cy);
	}

	/** One finger dragged by (dx, dy); lifts unless told not to. */
	private void drag(float x, float y, float dx, float dy, boolean lift) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4);
		}
		if (lift) {
			touch(MotionEvent.ACTION_UP, x + dx, y + dy);
		}
	}

	private void doubleTap(float x, float y) {
		time += 1000;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
		time += 60;
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	private String alertText() {
		assertTrue(TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 60000));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return shadowOf(alert).getMessage().toString();
	}

	// Job 1: a still picture loads (loading dialog until then), fitted; a pinch zooms about the fingers.
	@Test
	public void stillPictureLoadsAndPinchZoomsAboutFingers() {
		open(IMG + "1_6.jpg", "0");
		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(ShadowDialog.getShownDialogs().contains(loading));
		assertEquals(loading.isShowing(), !(img.getDrawable() instanceof BitmapDrawable)); // shown until the picture is
		assertTrue(TestSupport.waitFor(() -> img.getDrawable() instanceof BitmapDrawable, 60000));
		TestSupport.waitFor(() -> img.getWidth() > 0, 1000);
		assertFalse(loading.isShowing());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.save_layout).getVisibility());
		assertEquals(1f, img.getScale(), 0.001f);
		RectF r = shown();
		assertEquals(img.getWidth(), r.width(), 0.5f); // a landscape picture fills the width
		assertCentred();

		float fx = r.left + r.width() / 4, fy = r.centerY();
		float[] p = {fx, fy};
		Matrix inverse = new Matrix();
		img.getImageMatrix().invert(inverse);
		inverse.mapPoints(p); // the picture's point under the fingers
		pinch(fx, fy, 100, 150);
		assertTrue(img.getScale() > 1.2f && img.getScale() < img.mMaxZoom); // the detector keeps a start slop
		img.getImageMatrix().mapPoints(p);
		assertEquals(fx, p[0], 1f); // it is still under the fingers
	}

	// Job 2: 保存 writes the picture to a folder of the SD card under the url's file name; without a card,
	// or when a picture that never loaded can't be downloaded either, it fails and leaves no file.
	@Test
	public void saveWritesJpegToSdCardOrFailsWithoutCard() throws Exception {
		openStill();
		activity.findViewById(R.id.save_picture).performClick();
		assertTrue(alertText().startsWith("图片保存成功"));
		File saved = null;
		for (File dir : Environment.getExternalStorageDirectory().listFiles()) {
			if (new File(dir, "1_2.jpg").exists()) {
				saved = new File(dir, "1_2.jpg");
			}
		}
		assertTrue(saved.length() > 0);
		FileInputStream in = new FileInputStream(saved);
		assertEquals(0xFF, in.read()); // JPEG start-of-image marker
		assertEquals(0xD8, in.read());
		in.close();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		activity.findViewById(R.id.save_layout).performClick();
		assertEquals("图片保存失败！", alertText());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		open("http://img.unknown.example/pic/5_6.jpg", "0");
		activity.findViewById(R.id.save_picture).performClick();
		assertEquals("图片保存失败！", alertText());
		assertFalse(new File(saved.getParentFile(), "5_2.jpg").exists());
	}

	// Job 3: a gif opens in the WebView once the page passes 95; 保存 is hidden and gifs are not saved.
	@Test
	public void gifOpensInWebViewAndCannotBeSaved() {
		open(IMG + "3_a_5.jpg", "1");
		WebView web = (WebView) activity.findViewById(R.id.main_gif);
		ProgressBar bar = (ProgressBar) activity.findViewById(R.id.gif_progress);
		View save = activity.findViewById(R.id.save_layout);
		assertEquals(View.GONE, img.getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(View.GONE, save.getVisibility());
		assertTrue(TestSupport.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null, 30000));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src='" + IMG + "3_2.gif'"));

		shadowOf(web).getWebChromeClient().onProgressChanged(web, 60);
		assertEquals(60, bar.getProgress());
		assertEquals(View.GONE, web.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 96);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		save.setVisibility(View.VISIBLE); // were the bar shown, its button only explains
		activity.findViewById(R.id.save_picture).performClick();
		assertEquals("对不起，系统不支持保存gif动态图片！", alertText());
	}

	// Job 4: the close button leaves the viewer.
	@Test
	public void closeButtonLeaves() {
		openStill();
		activity.findViewById(R.id.title_left_btn).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pinchEndsClampedAtBothLimits() {
		openStill();
		float cx = img.getWidth() / 2f, cy = img.getHeight() / 2f;
		pinch(cx, cy, 100, 400);
		assertEquals(img.mMaxZoom, img.getScale(), 0.001f);
		pinch(cx, cy, 400, 100);
		assertEquals(img.mMinZoom, img.getScale(), 0.001f);
		assertCentred();
	}

	@Test
	public void doubleTapZoomsInAboutTapBelowTwoAndResetsAboveIt() {
		openStill();
		float x = img.getWidth() / 3f, y = img.getHeight() / 2f;
		float[] p = {x, y};
		Matrix inverse = new Matrix();
		img.getImageMatrix().invert(inverse);
		inverse.mapPoints(p);
		doubleTap(x, y);
		assertEquals(2f, img.getScale(), 0.001f);
		img.getImageMatrix().mapPoints(p);
		assertEquals(x, p[0], 1f); // zoomed about the tap
		doubleTap(x, y);
		assertEquals(3f, img.getScale(), 0.001f); // 2x is not above 2x: in again
		doubleTap(x, y);
		assertEquals(1f, img.getScale(), 0.001f); // above 2x: back to 1x
		assertCentred();
	}

	@Test
	public void liftingRecentresAfterPan() {
		openStill();
		RectF before = shown();
		drag(100, 100, 40, 30, false);
		assertEquals(before.left + 40, shown().left, 0.5f); // the drag pans
		assertEquals(before.top + 30, shown().top, 0.5f);
		touch(MotionEvent.ACTION_UP, 140, 130);
		assertCentred(); // smaller than the view: back to the middle

		doubleTap(img.getWidth() / 2f, img.getHeight() / 2f); // 2x: larger than the view both ways
		drag(100, 100, 200, 100, true);
		assertEquals(0f, shown().left, 0.5f); // no edge left showing
		assertEquals(0f, shown().top, 0.5f);
		drag(100, 100, -20, -20, true);
		assertEquals(-20f, shown().left, 0.5f); // a pan inside the picture stays
	}
}
