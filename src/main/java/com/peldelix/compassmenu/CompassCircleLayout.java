/*
 * Places its children evenly on one circle and reports taps on them. onFinishInflate gives each
 * inflated child a click listener that passes on the view, its index at tap time, its id and, for
 * a CircleImageView, its name. onMeasure measures the children against the parent's specs.
 * onLayout sizes the circle from the largest child and stores each CircleImageView's angle, so a
 * caller can later turn a pointer toward the tapped item.
 */
package com.peldelix.compassmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.peldelix.circlemenu.CircleImageView;

/**
 * Lays its children evenly on a circle: child i of n at i*360/n degrees, clockwise from the right
 * (screen y grows downward). A tap on a child is passed to the OnItemClickListener.
 */
public class CompassCircleLayout extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(View view, int position, long id, String name);
	}

	/**
	 * Read when a tap happens rather than when the listeners are attached, so setting it after
	 * inflation still takes effect; while it is null, taps do nothing.
	 */
	private OnItemClickListener mOnItemClickListener = null;

	public CompassCircleLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		mOnItemClickListener = onItemClickListener;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// Only children present at inflation get a listener; a view added later is laid out on the
		// circle but reports no taps.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mOnItemClickListener != null) {
						String name = null;
						if (v instanceof CircleImageView) {
							name = ((CircleImageView) v).getName();
						}
						mOnItemClickListener.onItemClick(v, indexOfChild(v), v.getId(), name);
					}
				}
			});
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();
		int width = r - l, height = b - t;

		int childSize = 0;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			childSize = Math.max(childSize,
					Math.max(child.getMeasuredWidth(), child.getMeasuredHeight()));
		}
		// The radius keeps the largest child inside the shorter side: 400x300 with a 60px child
		// gives (300-60)/2 = 120, and 120 plus half the child (30) reaches exactly 150, the half
		// height.
		float radius = (Math.min(width, height) - childSize) / 2f;

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			// With eight children, child 2 gets 2*360/8 = 90 degrees, which is straight down
			// because y grows downward; count is at least 1 whenever this loop body runs.
			float angle = i * 360f / count;
			double radian = Math.toRadians(angle);
			int centerX = width / 2 + (int) Math.round(radius * Math.cos(radian));
			int centerY = height / 2 + (int) Math.round(radius * Math.sin(radian));
			int childWidth = child.getMeasuredWidth(), childHeight = child.getMeasuredHeight();

			child.layout(centerX - childWidth / 2, centerY - childHeight / 2,
					centerX - childWidth / 2 + childWidth, centerY - childHeight / 2 + childHeight);

			if (child instanceof CircleImageView) {
				((CircleImageView) child).setAngle(angle);
			}
		}
	}
}
