/*
 * Drives WelcomeActivity under Robolectric and checks what it shows and starts in each Bluetooth
 * state: LE missing, adapter off, disconnected, and connected to a MassagerDevice from stubs. Each
 * test arranges the phone first and only then calls startScreen, because the activity reads that
 * state while it is set up. tearDown destroys the activity and disconnects and closes the shared
 * BleCommonInstance. The helpers read the fuselage image's resource id, press the enter view and
 * name the next activity started.
 */
package com.peldelix.massager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.MassagerDevice;
import stubs.Phone;
import zff.ble.bluetoothlegatt.BleCommonInstance;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	private Application mApp;
	private ActivityController<WelcomeActivity> mController;
	private WelcomeActivity mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Phone.giveBluetoothLe();
	}

	@After
	public void tearDown() {
		// Every test must call startScreen, because mController is only set there and this line
		// dereferences it.
		mController.pause().stop().destroy();
		// BleCommonInstance is fetched through getInstance, so its connection could outlive the
		// test; it is disconnected before it is closed.
		BleCommonInstance.getInstance().disconnect();
		BleCommonInstance.getInstance().close();
	}

	private void startScreen() {
		// setup() takes the activity through create, start, resume and visible, so the assertions
		// see the screen as it is first shown.
		mController = Robolectric.buildActivity(WelcomeActivity.class).setup();
		mActivity = mController.get();
	}

	private int fuselage() {
		// getCreatedFromResId gives the drawable resource the image was loaded from, so it can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) mActivity.findViewById(R.id.welcome_fuselage_img)).getDrawable())
				.getCreatedFromResId();
	}

	private void touchEnter() {
		// Only an ACTION_DOWN at (10, 10) is dispatched, with no up event; the tests expect the
		// press effects right after it.
		long now = SystemClock.uptimeMillis();
		mActivity.findViewById(R.id.welcome_into_main_activity).dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
	}

	private String nextActivity() {
		// This pops the next started intent; if nothing was started the result is null and the
		// chain throws, failing the test.
		return shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void disconnectedLook() {
		startScreen();
		assertEquals(R.drawable.welcome_fuselage_normal, fuselage());
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.welcome_nav_back).getVisibility());
	}

	@Test
	public void withoutBluetoothLeItTellsAndFinishes() {
		// This turns off the LE feature that setUp's Phone.giveBluetoothLe call provides, before
		// the screen starts.
		shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		startScreen();
		assertEquals(mApp.getString(R.string.error_bluetooth_not_supported),
				ShadowToast.getTextOfLatestToast());
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void bluetoothOffAsksToEnableAndCancelFinishes() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		startScreen();
		// The intent is kept so that receiveResult below can hand the result back to this same
		// request.
		Intent request = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		assertFalse(mActivity.isFinishing());

		// Cancelling the enable request, with no result data, must finish the screen.
		shadowOf(mActivity).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void enterShowsThePressedFuselageAndStartsTheMassagerScreen() {
		startScreen();
		touchEnter();
		assertEquals(R.drawable.welcome_fuselage_press, fuselage());
		assertEquals(MassagerMainActivity.class.getName(), nextActivity());
	}

	@Test
	public void backArrowStartsTheMassagerScreen() {
		startScreen();
		mActivity.findViewById(R.id.welcome_nav_back).performClick();
		assertEquals(MassagerMainActivity.class.getName(), nextActivity());
	}

	@Test
	public void whileConnectedEnterTurnsTheMassagerOff() {
		// The device must exist before connect, since its constructor installs the interceptor
		// that attaches it to the new GATT.
		MassagerDevice device = new MassagerDevice("00:11:22:33:44:66", "Massager");
		BleCommonInstance.getInstance().connect("00:11:22:33:44:66");
		// The device posts its connection notice to the main looper, so idling delivers it before
		// the screen starts in the connected look.
		shadowOf(Looper.getMainLooper()).idle();
		startScreen();
		assertEquals(R.drawable.welcome_fuselage_press, fuselage());
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.welcome_nav_back).getVisibility());

		touchEnter();
		List<byte[]> received = device.getReceived();
		// Byte 1 of the last frame written is 8, the a1 08 turn-off command. The link is still up
		// because the device's reply is posted to the main looper and has not run yet.
		assertEquals(8, received.get(received.size() - 1)[1]);
		assertTrue(BleCommonInstance.getInstance().isConnectedGatt());

		// Idling runs the device's a2 08 00 reply, which parses as turned off; the screen returns
		// to the normal look and disconnects but stays open.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.welcome_fuselage_normal, fuselage());
		assertEquals(View.INVISIBLE, mActivity.findViewById(R.id.welcome_nav_back).getVisibility());
		assertFalse(BleCommonInstance.getInstance().isConnectedGatt());
		assertFalse(mActivity.isFinishing());
	}
}
