/*
 * Wraps the platform GestureDetector, forwarding every event to it and also calling the listener's
 * onUp on each ACTION_UP. The returned flag is true if either the platform detector or onUp
 * handled the event.
 */
package com.dormetro.xiaohua.picView;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;

/**
 * 单指手势识别：滑动、单击、双击由系统的GestureDetector识别，另外在手指抬起时回调onUp
 */
public class GestureDetector {

	/**
	 * 手势监听器，比系统的多一个onUp（手指抬起）
	 */
	public static class SimpleOnGestureListener extends
			android.view.GestureDetector.SimpleOnGestureListener {

		/**
		 * Returns false by default, so an unhandled lift does not change the result of
		 * onTouchEvent.
		 */
		public boolean onUp(MotionEvent e) {
			return false;
		}
	}

	private android.view.GestureDetector mDetector;
	private SimpleOnGestureListener mListener;

	public GestureDetector(Context context, SimpleOnGestureListener listener,
			Handler handler, boolean ignoreMultitouch) {
		mListener = listener;
		mDetector = new android.view.GestureDetector(context, listener, handler);
	}

	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = mDetector.onTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			handled |= mListener.onUp(ev);
		}
		return handled;
	}
}
