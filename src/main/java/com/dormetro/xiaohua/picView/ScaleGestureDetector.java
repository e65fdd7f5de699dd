/*
 * Adapts the platform ScaleGestureDetector to a listener that receives this wrapper plus the
 * gesture's focus point, so callers never handle the platform detector directly. getScaleFactor
 * and isInProgress read through to it.
 */
package com.dormetro.xiaohua.picView;

import android.content.Context;
import android.view.MotionEvent;

/**
 * 双指缩放识别：由系统的ScaleGestureDetector识别，onScale时把两指的中点一起交给监听器
 */
public class ScaleGestureDetector {

	/**
	 * 缩放监听器，onScale带上手势的中心点
	 */
	public static class SimpleOnScaleGestureListener {

		public boolean onScale(ScaleGestureDetector detector, float focusX,
				float focusY) {
			// Returning false leaves the event unhandled, so the platform detector keeps
			// accumulating the scale factor until some onScale returns true.
			return false;
		}

		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true lets the platform detector go on recognizing the gesture.
			return true;
		}

		public void onScaleEnd(ScaleGestureDetector detector) {
		}
	}

	private android.view.ScaleGestureDetector mDetector;

	public ScaleGestureDetector(Context context,
			final SimpleOnScaleGestureListener listener) {
		mDetector = new android.view.ScaleGestureDetector(context,
				new android.view.ScaleGestureDetector.OnScaleGestureListener() {

					public boolean onScale(
							android.view.ScaleGestureDetector detector) {
						return listener.onScale(ScaleGestureDetector.this,
								detector.getFocusX(), detector.getFocusY());
					}

					public boolean onScaleBegin(
							android.view.ScaleGestureDetector detector) {
						return listener.onScaleBegin(ScaleGestureDetector.this);
					}

					public void onScaleEnd(
							android.view.ScaleGestureDetector detector) {
						listener.onScaleEnd(ScaleGestureDetector.this);
					}
				});
	}

	public boolean onTouchEvent(MotionEvent event) {
		return mDetector.onTouchEvent(event);
	}

	/** 相对上一次onScale的缩放比例 */
	public float getScaleFactor() {
		return mDetector.getScaleFactor();
	}

	public boolean isInProgress() {
		return mDetector.isInProgress();
	}
}
