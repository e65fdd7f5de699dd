/*
 * Runs a four-state machine (DONE, PULL_To_REFRESH, RELEASE_To_REFRESH, REFRESHING) driven by
 * onTouchEvent, with changeHeaderViewByState redrawing the header's arrow, spinner, text and top
 * padding for each state. The header is hidden by a negative top padding equal to its measured
 * height, and dragging shrinks that padding. Entering REFRESHING calls the registered listener.
 * The owner must then call onRefreshComplete; until it does, the header stays open and further
 * pulls are ignored.
 */
package com.dormetro.xiaohua.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dormetro.xiaohua.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 下拉刷新的列表：第0行是头部，列表在顶端时下拉超过头部的高度再松开即进入“正在刷新”并调用onRefresh，
 * onRefreshComplete后收起；尾部是“加载更多”（message_foot_more）。
 */
public class CustomListView extends ListView {

	private final static int RELEASE_To_REFRESH = 0;
	private final static int PULL_To_REFRESH = 1;
	private final static int REFRESHING = 2;
	private final static int DONE = 3;

	// 手指移动的距离与头部露出距离之比
	private final static int RATIO = 3;

	private LinearLayout headView;
	private View footView;
	private TextView tipsTextview;
	private TextView lastUpdatedTextView;
	private ImageView arrowImageView;
	private ProgressBar progressBar;

	private RotateAnimation animation;
	private RotateAnimation reverseAnimation;

	// 一次触摸中是否已记下起点
	private boolean isRecorded;
	/**
	 * Measured once in init before the header is attached. It serves both as the hidden padding
	 * and as the pull distance needed to arm a refresh.
	 */
	private int headContentHeight;
	private int startY;
	private int state;
	/**
	 * Set when the state reaches RELEASE_To_REFRESH so that falling back to PULL_To_REFRESH plays
	 * the reverse arrow rotation once.
	 */
	private boolean isBack;

	private OnRefreshListener refreshListener;

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		headView = (LinearLayout) inflater.inflate(R.layout.head, null);
		arrowImageView = (ImageView) headView.findViewById(R.id.head_arrowImageView);
		progressBar = (ProgressBar) headView.findViewById(R.id.head_progressBar);
		tipsTextview = (TextView) headView.findViewById(R.id.head_tipsTextView);
		lastUpdatedTextView = (TextView) headView.findViewById(R.id.pull_to_refresh_updated_at);

		measureView(headView);
		headContentHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -1 * headContentHeight, 0, 0);
		headView.invalidate();
		// The header and footer are both added as non-selectable, and the header becomes position
		// 0, which is why the touch checks compare the first visible position with 0.
		addHeaderView(headView, null, false);

		footView = inflater.inflate(R.layout.message_foot_more, null);
		addFooterView(footView, null, false);

		animation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setInterpolator(new LinearInterpolator());
		animation.setDuration(250);
		animation.setFillAfter(true);

		reverseAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		reverseAnimation.setInterpolator(new LinearInterpolator());
		reverseAnimation.setDuration(200);
		reverseAnimation.setFillAfter(true);

		state = DONE;
	}

	public View getFootView() {
		return footView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A touch that starts with the header row in view records its start point here. The
			// move handler can also record one later if the list reaches the top during the
			// gesture.
			if (getFirstVisiblePosition() == 0 && !isRecorded) {
				isRecorded = true;
				startY = (int) event.getY();
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On release, a partial pull collapses the header, while a full pull switches to
			// REFRESHING and notifies the listener.
			if (state != REFRESHING) {
				if (state == PULL_To_REFRESH) {
					state = DONE;
					changeHeaderViewByState();
				}
				if (state == RELEASE_To_REFRESH) {
					state = REFRESHING;
					changeHeaderViewByState();
					onRefresh();
				}
			}
			isRecorded = false;
			isBack = false;
			break;

		case MotionEvent.ACTION_MOVE:
			int tempY = (int) event.getY();
			if (!isRecorded && getFirstVisiblePosition() == 0) {
				isRecorded = true;
				startY = tempY;
			}
			// The state checks below are plain ifs, not else-ifs, so a state changed in one block
			// is seen by the blocks after it in the same event. For example, DONE turning into
			// PULL_To_REFRESH gets its padding set at once.
			if (state != REFRESHING && isRecorded) {
				int pull = (tempY - startY) / RATIO;
				if (state == RELEASE_To_REFRESH) {
					// setSelection(0) pins the list at its top while the header is being pulled,
					// so the drag moves the header instead of scrolling rows.
					setSelection(0);
					if (pull < headContentHeight && tempY - startY > 0) {
						// 往上推到头部不完全露出，回到“下拉刷新”
						state = PULL_To_REFRESH;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				if (state == PULL_To_REFRESH) {
					setSelection(0);
					if (pull >= headContentHeight) {
						state = RELEASE_To_REFRESH;
						isBack = true;
						changeHeaderViewByState();
					} else if (tempY - startY <= 0) {
						state = DONE;
						changeHeaderViewByState();
					}
				}
				if (state == DONE) {
					if (tempY - startY > 0) {
						state = PULL_To_REFRESH;
						changeHeaderViewByState();
					}
				}
				if (state == PULL_To_REFRESH || state == RELEASE_To_REFRESH) {
					// The top padding is pull - headContentHeight: with a 100 px header and pull =
					// 40, the padding is -60, leaving 40 px of header visible.
					headView.setPadding(0, pull - headContentHeight, 0, 0);
				}
			}
			break;
		}
		return super.onTouchEvent(event);
	}

	private void changeHeaderViewByState() {
		switch (state) {
		case RELEASE_To_REFRESH:
			arrowImageView.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.startAnimation(animation);
			tipsTextview.setText(R.string.pull_to_refresh_release_label);
			break;
		case PULL_To_REFRESH:
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			if (isBack) {
				isBack = false;
				arrowImageView.startAnimation(reverseAnimation);
			}
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		case REFRESHING:
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.GONE);
			tipsTextview.setText(R.string.pull_to_refresh_refreshing_label);
			break;
		case DONE:
			headView.setPadding(0, -1 * headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			arrowImageView.clearAnimation();
			arrowImageView.setVisibility(View.VISIBLE);
			tipsTextview.setText(R.string.pull_to_refresh_pull_label);
			break;
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	public interface OnRefreshListener {
		public void onRefresh();
	}

	/**
	 * 不用下拉，直接进入“正在刷新”（标题栏的刷新按钮）
	 */
	public void onRefreshByClick() {
		state = REFRESHING;
		changeHeaderViewByState();
		setSelection(0);
		onRefresh();
	}

	public void onRefreshComplete() {
		state = DONE;
		// The label shows the current month, day, hour and minute in the device's default time
		// zone.
		lastUpdatedTextView.setText("最近更新：" + new SimpleDateFormat("MM-dd HH:mm").format(new Date()));
		changeHeaderViewByState();
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	// 在加入列表前量出头部的高度
	private void measureView(View child) {
		ViewGroup.LayoutParams p = child.getLayoutParams();
		if (p == null) {
			p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Width is derived from a zero, unspecified parent spec. Height is exact only when a
		// positive fixed height is declared; otherwise it is unspecified, so the header reports
		// its natural height.
		int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
		int lpHeight = p.height;
		int childHeightSpec;
		if (lpHeight > 0) {
			childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
		} else {
			childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		}
		child.measure(childWidthSpec, childHeightSpec);
	}
}
