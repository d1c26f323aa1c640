package com.peldelix.compassmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The compass pointer: its image points to the right, and setAngle turns it clockwise by that
 * many degrees.
 */
public class CompassPointerImageView extends ImageView {

	public CompassPointerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAngle(float angle) {
		setRotation(angle);
	}
}
