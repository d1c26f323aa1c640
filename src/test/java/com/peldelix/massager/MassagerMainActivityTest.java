/*
 * Tests the screen with Bluetooth available but no massager in range: language restart, the
 * request to enable Bluetooth, strength buttons without a link, compass taps and dragging the
 * timer ring. startScreen destroys any previous activity before building a new one, since a
 * language change finishes the screen. touchRing sends events at an offset from the ring's centre,
 * with y growing downward.
 */
package com.peldelix.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.Phone;
import zff.ble.bluetoothlegatt.BleCommonInstance;

/** The massager screen without a massager. */
@RunWith(RobolectricTestRunner.class)
public class MassagerMainActivityTest {

	private Application mApp;
	private SharedPreferences mPrefs;
	private ActivityController<MassagerMainActivity> mController;
	private MassagerMainActivity mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Phone.giveBluetoothLe();
		mPrefs = mApp.getSharedPreferences(MassagerMainActivity.PROFS_FILE_NAME, Context.MODE_PRIVATE);
	}

	@After
	public void tearDown() {
		// Also stops the scan that the screen starts, so the shared BleCommonInstance is not still
		// scanning in the next test.
		mController.pause().stop().destroy();
		BleCommonInstance.getInstance().scanLeDevice(false);
	}

	private void startScreen() {
		// The former activity ends its lifecycle before the next one is built, so only one screen
		// is alive at a time.
		if (mController != null) {
			mController.pause().stop().destroy();
		}
		mController = Robolectric.buildActivity(MassagerMainActivity.class).setup();
		mActivity = mController.get();
	}

	private void startInEnglish() {
		mPrefs.edit().putInt(MassagerMainActivity.ProfileKey_Language, 1).commit();
		startScreen();
	}

	private int shown(int id) {
		return shadowOf(((ImageView) mActivity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private void touchRing(int action, float dx, float dy) {
		View ring = mActivity.findViewById(R.id.massager_timer_setup_img);
		long now = SystemClock.uptimeMillis();
		ring.dispatchTouchEvent(MotionEvent.obtain(now, now, action, ring.getWidth() / 2f + dx,
				ring.getHeight() / 2f + dy, 0));
	}

	@Test
	public void savedLanguageIsAppliedAndTheSwitcherRestartsInTheOther() {
		// With no saved language the screen stores 2 and restarts itself; the second start shows
		// the Chinese text and the English switch button.
		startScreen();
		assertEquals(2, mPrefs.getInt(MassagerMainActivity.ProfileKey_Language, 0));
		assertTrue(mActivity.isFinishing());
		assertEquals(MassagerMainActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		startScreen();
		assertEquals("按摩", text(R.id.compass_center_tips_text));
		assertEquals(R.drawable.btn_english, shown(R.id.language_switcher));

		// The switch saves the other language, 1, and restarts the screen again.
		mActivity.findViewById(R.id.language_switcher).performClick();
		assertEquals(1, mPrefs.getInt(MassagerMainActivity.ProfileKey_Language, 0));
		assertTrue(mActivity.isFinishing());
		assertEquals(MassagerMainActivity.class.getName(),
				shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());

		startScreen();
		assertEquals("Massage", text(R.id.compass_center_tips_text));
		assertEquals(R.drawable.btn_china, shown(R.id.language_switcher));
	}

	@Test
	public void acceptingTheBluetoothRequestStartsTheScan() {
		// With the adapter off, the screen asks to enable it and does not scan; only RESULT_OK
		// with the adapter now on starts the scan.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startInEnglish();
		Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(BleCommonInstance.getInstance().isScanning());

		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(mActivity).receiveResult(request, Activity.RESULT_OK, null);
		assertTrue(BleCommonInstance.getInstance().isScanning());
	}

	@Test
	public void strengthButtonsWithoutALinkOnlyTell() {
		startInEnglish();
		// Without a link the press only shows the disconnect toast; the text and the icon stay at
		// their zero state.
		mActivity.findViewById(R.id.btn_strength_increase).performClick();
		assertEquals(mApp.getString(R.string.ble_disconnect), ShadowToast.getTextOfLatestToast());
		assertEquals("0", text(R.id.massager_strength_text));
		assertEquals(R.drawable.strength, shown(R.id.massager_strength_img));
	}

	@Test
	public void compassTapPointsAtTheModeAndResetsTimeAndStrength() {
		startInEnglish();
		// Before any tap the pointer sits at 225 degrees, which is 5*45, position 5 of eight.
		assertEquals(225f, mActivity.findViewById(R.id.compass_pointer_img).getRotation(), 0);
		// A touch at 135 degrees first sets 20 minutes, so the tap's reset to 10 is visible.
		touchRing(MotionEvent.ACTION_DOWN, -10, 10);
		assertEquals("20", text(R.id.massager_surplus_timer_text));

		((ViewGroup) mActivity.findViewById(R.id.compass_circle_layout)).getChildAt(6).performClick();
		// Child 6 lies at 6*45 = 270 degrees. The tap also sets 10 minutes with ring frame 05, and
		// strength 0.
		assertEquals(270f, mActivity.findViewById(R.id.compass_pointer_img).getRotation(), 0);
		assertEquals(R.drawable.mode_stroke_selected, shown(R.id.compass_center_tips_image));
		assertEquals("Stroke", text(R.id.compass_center_tips_text));
		assertEquals("10", text(R.id.massager_surplus_timer_text));
		assertEquals(R.drawable.progress_light_blue_05, shown(R.id.massager_timer_setup_img));
		assertEquals("0", text(R.id.massager_strength_text));
	}

	@Test
	public void draggingTheTimerRingShowsTheMinutes() {
		startInEnglish();

		// 45 degrees: 11 minutes, shown rounded up to 12.
		touchRing(MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals("12", text(R.id.massager_surplus_timer_text));
		// One frame per two minutes: 12 minutes gives frame 06, 30 gives 15, and 0 gives the base
		// image.
		assertEquals(R.drawable.progress_light_blue_06, shown(R.id.massager_timer_setup_img));

		// 266 degrees would be 33 minutes: 30 at most.
		touchRing(MotionEvent.ACTION_MOVE, -1, -20);
		assertEquals("30", text(R.id.massager_surplus_timer_text));
		assertEquals(R.drawable.progress_light_blue_15, shown(R.id.massager_timer_setup_img));

		// 275 degrees would be -1 minute: 0 at least.
		touchRing(MotionEvent.ACTION_MOVE, 2, -20);
		assertEquals("0", text(R.id.massager_surplus_timer_text));
		assertEquals(R.drawable.progress_light_blue, shown(R.id.massager_timer_setup_img));

		// Outside the ring the last angle stays.
		touchRing(MotionEvent.ACTION_MOVE, 55, 55);
		assertEquals("0", text(R.id.massager_surplus_timer_text));
	}
}
