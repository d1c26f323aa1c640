package com.peldelix.circlemenu;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.peldelix.massager.R;

/**
 * An item of a circle menu: an ImageView with the name from its app:name attribute and the angle
 * at which its layout placed it.
 */
public class CircleImageView extends ImageView {

	private String mName = null;
	private float mAngle = 0;

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		mName = a.getString(R.styleable.CircleImageView_name);
		a.recycle();
	}

	public String getName() {
		return mName;
	}

	public float getAngle() {
		return mAngle;
	}

	public void setAngle(float angle) {
		mAngle = angle;
	}
}
