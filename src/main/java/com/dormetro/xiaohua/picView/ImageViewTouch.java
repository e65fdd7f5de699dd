/*
 * Keeps two matrices: a base matrix that fits and centers the bitmap in the view, and a support
 * matrix that holds the user's zoom and pan. The image matrix shown is always base followed by
 * support. Zoom and pan methods edit only the support matrix, and getScale reads its x scale, so 1
 * means fit-to-view. The base matrix is rebuilt whenever a bitmap is set or the view is laid out,
 * because it depends on the view size.
 */
package com.dormetro.xiaohua.picView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * 可缩放、拖动的ImageView：图片先按视图大小适应显示（缩放比例1），再用矩阵缩放和平移
 */
public class ImageViewTouch extends ImageView {

	public float mMaxZoom = 3F; // 最大放大倍数
	public float mMinZoom = 1F; // 最小缩放倍数（适应屏幕）

	private Matrix mBaseMatrix = new Matrix(); // 让图片适应视图的矩阵
	private Matrix mSuppMatrix = new Matrix(); // 用户缩放、拖动的矩阵
	private Matrix mDisplayMatrix = new Matrix();
	/**
	 * Scratch array reused by getScale to read the support matrix values.
	 */
	private float[] mMatrixValues = new float[9];
	private Bitmap mBitmap;

	public ImageViewTouch(Context context) {
		super(context);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	public ImageViewTouch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ImageView.ScaleType.MATRIX);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// 视图大小确定后重新计算适应视图的矩阵
		if (mBitmap != null) {
			getProperBaseMatrix(mBitmap, mBaseMatrix);
			setImageMatrix(getImageViewMatrix());
		}
	}

	/**
	 * 显示图片，resetSupp为true时清除之前的缩放和拖动
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		super.setImageBitmap(bitmap);
		if (bitmap != null) {
			getProperBaseMatrix(bitmap, mBaseMatrix);
		} else {
			mBaseMatrix.reset();
		}
		if (resetSupp) {
			mSuppMatrix.reset();
		}
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 把图片等比缩放到视图内并居中
	 */
	private void getProperBaseMatrix(Bitmap bitmap, Matrix matrix) {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		float w = bitmap.getWidth();
		float h = bitmap.getHeight();
		matrix.reset();
		if (viewWidth <= 0 || viewHeight <= 0 || w <= 0 || h <= 0) {
			return; // 还没有布局，onLayout时再算
		}
		// Example: a 540x540 bitmap in a 1080x1920 view gives scale min(2, 3.56) = 2, so the image
		// becomes 1080x1080 and is shifted down by (1920 - 1080) / 2 = 420.
		float scale = Math.min(viewWidth / w, viewHeight / h);
		matrix.postScale(scale, scale);
		matrix.postTranslate((viewWidth - w * scale) / 2F,
				(viewHeight - h * scale) / 2F);
	}

	private Matrix getImageViewMatrix() {
		mDisplayMatrix.set(mBaseMatrix);
		mDisplayMatrix.postConcat(mSuppMatrix);
		return mDisplayMatrix;
	}

	/** 当前相对适应视图时的缩放比例 */
	public float getScale() {
		mSuppMatrix.getValues(mMatrixValues);
		return mMatrixValues[Matrix.MSCALE_X];
	}

	/**
	 * 图片比视图小的方向上居中，比视图大的方向上不留出边缘
	 */
	public void center(boolean horizontal, boolean vertical) {
		if (mBitmap == null) {
			return;
		}
		RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		getImageViewMatrix().mapRect(rect);
		float deltaX = 0, deltaY = 0;
		if (vertical) {
			int viewHeight = getHeight();
			if (rect.height() < viewHeight) {
				// Example: with view height 1000 and an image 600 high whose top is at 100, deltaY
				// = 200 - 100 = 100, which moves the top to 200 so the image is centered.
				deltaY = (viewHeight - rect.height()) / 2 - rect.top;
			} else if (rect.top > 0) {
				deltaY = -rect.top;
			} else if (rect.bottom < viewHeight) {
				deltaY = viewHeight - rect.bottom;
			}
		}
		if (horizontal) {
			int viewWidth = getWidth();
			if (rect.width() < viewWidth) {
				deltaX = (viewWidth - rect.width()) / 2 - rect.left;
			} else if (rect.left > 0) {
				deltaX = -rect.left;
			} else if (rect.right < viewWidth) {
				deltaX = viewWidth - rect.right;
			}
		}
		mSuppMatrix.postTranslate(deltaX, deltaY);
		setImageMatrix(getImageViewMatrix());
	}

	/**
	 * 以(centerX, centerY)为中心缩放到scale（限制在最小、最大倍数之间）后居中
	 */
	private void zoomTo(float scale, float centerX, float centerY) {
		if (scale > mMaxZoom) {
			scale = mMaxZoom;
		} else if (scale < mMinZoom) {
			scale = mMinZoom;
		}
		// Scaling about the touch point can push the image off its edges, so centering runs after
		// each clamped zoom.
		zoomToNoCenter(scale, centerX, centerY);
		center(true, true);
	}

	/** 以视图中心缩放 */
	public void zoomTo(float scale) {
		zoomTo(scale, getWidth() / 2F, getHeight() / 2F);
	}

	/** 以点(x, y)为中心在当前倍数上再加step */
	public void zoomToPoint(float step, float x, float y) {
		zoomTo(getScale() + step, x, y);
	}

	/** 以点(x, y)为中心缩放到scale，不限制倍数也不居中（手指缩放过程中用） */
	public void zoomToNoCenter(float scale, float x, float y) {
		// The support matrix already holds the current scale, so only the ratio is applied: going
		// from 2 to 3 posts a 1.5 scale about (x, y).
		float deltaScale = scale / getScale();
		mSuppMatrix.postScale(deltaScale, deltaScale, x, y);
		setImageMatrix(getImageViewMatrix());
	}

	public void panBy(float dx, float dy) {
		mSuppMatrix.postTranslate(dx, dy);
		setImageMatrix(getImageViewMatrix());
	}

	public void zoomIn() {
		zoomTo(getScale() * 1.25F);
	}

	public void zoomOut() {
		// From scale 1, zoomOut asks for 0.8, which zoomTo clamps back to mMinZoom.
		zoomTo(getScale() / 1.25F);
	}
}
