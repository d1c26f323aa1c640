/*
 * Robolectric tests for the launcher and the layout test screen. MainActivity must start
 * LayoutTestActivity and finish itself. Its test button turns the compass pointer by 90 degrees
 * per click. A compass tap points the pointer at the tapped item and shows that item's name, and a
 * touch on the timer ring picks the ring frame for the touch's angle.
 */
package com.peldelix.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** MainActivity and the layout test screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsTheLayoutTestAndFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(activity.isFinishing());
		assertEquals(LayoutTestActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void testButtonTurnsThePointerAQuarterEachTime() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View button = activity.findViewById(R.id.button_test);
		View pointer = activity.findViewById(R.id.compass_pointer_img);
		// Five clicks give 90, 180, 270 and 360, then 90 again rather than 450, so the rotation
		// wraps after a full turn.
		float[] angles = { 90, 180, 270, 360, 90 };
		for (float angle : angles) {
			button.performClick();
			assertEquals(angle, pointer.getRotation(), 0);
		}
	}

	@Test
	public void compassTapPointsAtTheItemAndShowsItsName() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewGroup) activity.findViewById(R.id.compass_circle_layout)).getChildAt(2).performClick();
		// Child 2 lies at 2*360/8 = 90 degrees on an eight-child circle, so the pointer's rotation
		// must equal that child's layout angle.
		assertEquals(90f, activity.findViewById(R.id.compass_pointer_img).getRotation(), 0);
		assertEquals(activity.getString(R.string.mode_acupuncture),
				((TextView) activity.findViewById(R.id.compass_center_tips_text)).getText().toString());
	}

	@Test
	public void layoutTestRingShowsTheFrameOfTheTouchAngle() {
		LayoutTestActivity activity = Robolectric.buildActivity(LayoutTestActivity.class).setup().get();
		ImageView ring = (ImageView) activity.findViewById(R.id.massager_timer_setup_img);
		// before any touch the ring shows frame 0
		assertEquals(R.drawable.progress_light_blue, shadowOf(ring.getDrawable()).getCreatedFromResId());
		float center = ring.getWidth() / 2f;
		// 45 and 135 degrees, a touch outside the radius, and 354 degrees, whose frame 16 wraps to 0
		float[][] touches = { { 10, 10 }, { -10, 10 }, { 55, 55 }, { 20, -2 } };
		int[] frames = { R.drawable.progress_light_blue_02, R.drawable.progress_light_blue_06,
				R.drawable.progress_light_blue_06, R.drawable.progress_light_blue };
		// Each touch is its own ACTION_DOWN, so each frame depends only on that touch; the touch
		// outside the radius keeps the previous frame 06.
		for (int i = 0; i < touches.length; i++) {
			long now = SystemClock.uptimeMillis();
			ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
					center + touches[i][0], center + touches[i][1], 0));
			assertEquals(frames[i], shadowOf(ring.getDrawable()).getCreatedFromResId());
		}
	}
}
