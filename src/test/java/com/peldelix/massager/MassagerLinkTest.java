/*
 * Each test starts MassagerMainActivity, lets the MassagerDevice advertise and answer, and runs
 * the main looper with idle so handler messages reach the screen before the assertions. The
 * connect helper taps the first row of the scan dialog. That tap runs connection, discovery,
 * notification setup and authentication against the device. BleCommonInstance is one shared
 * object, so tearDown disconnects and closes it to keep any link out of the next test. setUp saves
 * language 1 so the screen starts without a language restart.
 */
package com.peldelix.massager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.MassagerDevice;
import stubs.Phone;
import zff.ble.bluetoothlegatt.BleCommonInstance;

/** The massager screen with the stand-in massager: scan, connect, authenticate, control, loss. */
@RunWith(RobolectricTestRunner.class)
public class MassagerLinkTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private Application mApp;
	private ActivityController<MassagerMainActivity> mController;
	private MassagerMainActivity mActivity;

	@Before
	public void setUp() {
		mApp = RuntimeEnvironment.getApplication();
		Phone.giveBluetoothLe();
		mApp.getSharedPreferences(MassagerMainActivity.PROFS_FILE_NAME, Context.MODE_PRIVATE).edit()
				.putInt(MassagerMainActivity.ProfileKey_Language, 1).commit();
	}

	@After
	public void tearDown() {
		if (mController != null) {
			// Runs pause, stop and destroy in order, so the activity goes through its full
			// shutdown before the shared link is torn down.
			mController.pause().stop().destroy();
		}
		// disconnect comes first so no MSG_DISCONNECTED is broadcast; close then releases the GATT
		// and the characteristic.
		BleCommonInstance.getInstance().disconnect();
		BleCommonInstance.getInstance().close();
	}

	private void idle() {
		// Runs every task now due on the main looper; delayed tasks, such as the ten-second scan
		// stop, need idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startScreen() {
		mController = Robolectric.buildActivity(MassagerMainActivity.class).setup();
		mActivity = mController.get();
		idle();
	}

	private String scanTitle() {
		return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getCustomTitleView()
				.findViewById(R.id.ble_scan_title)).getText().toString();
	}

	private ListView deviceList() {
		return (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private MassagerDevice connect(MassagerDevice device) {
		startScreen();
		device.advertise();
		idle();
		// Row 0 is the only device advertised, so this connects to it.
		deviceList().performItemClick(null, 0, 0);
		idle();
		return device;
	}

	private int shown(int id) {
		return shadowOf(((ImageView) mActivity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	/**
	 * The most recent frame the device received, as the assertions on controls expect.
	 */
	private byte[] lastFrame(MassagerDevice device) {
		List<byte[]> received = device.getReceived();
		return received.get(received.size() - 1);
	}

	@Test
	public void scanConnectAndAuthenticate() {
		MassagerDevice device = new MassagerDevice(ADDRESS, "Massager");
		startScreen();
		AlertDialog scanDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(scanDialog.isShowing());
		assertEquals(mActivity.getString(R.string.ble_scanning), scanTitle());

		// Two advertisements of the same device give a single row, because the list adds each
		// address only once.
		device.advertise();
		device.advertise();
		idle();
		assertEquals(1, deviceList().getAdapter().getCount());

		// Advancing the clock by the full ten-second scan period fires the stop runnable, so the
		// title switches to the result text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(mActivity.getString(R.string.ble_scan_result), scanTitle());

		deviceList().performItemClick(null, 0, 0);
		idle();
		// By the time the looper is idle the whole handshake has run, so the authentication dialog
		// was shown and already dismissed.
		assertFalse(scanDialog.isShowing());
		ProgressDialog authDialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(mActivity.getString(R.string.authenticating), shadowOf(authDialog).getMessage());
		assertFalse(authDialog.isShowing());

		assertTrue(BleCommonInstance.getInstance().isAuthenticated());
		assertEquals(R.drawable.ico_connect, shown(R.id.massager_link_state));
		assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.ble_connected)));
		assertEquals(R.drawable.ico_electricity_03, shown(R.id.massager_battery_state));
		// The first frame is the random-data frame written after the descriptor write. The second
		// is the confirm frame, which is sent before the battery request.
		List<byte[]> received = device.getReceived();
		assertEquals(19, received.get(0).length);
		assertEquals(5, received.get(0)[1]);
		assertEquals(13, received.get(1).length);
		assertEquals(6, received.get(1)[1]);
	}

	@Test
	public void impostorIsDroppedAndScanStartsAgain() {
		// The impostor answers the check wrongly. The screen then drops the link, shows the
		// disconnected icon and scans again instead of finishing.
		connect(new MassagerDevice(ADDRESS, "Impostor").impostor());

		assertFalse(BleCommonInstance.getInstance().isAuthenticated());
		assertFalse(BleCommonInstance.getInstance().isConnectedGatt());
		assertTrue(BleCommonInstance.getInstance().isScanning());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertFalse(mActivity.isFinishing());
		assertEquals(R.drawable.ico_disconnect, shown(R.id.massager_link_state));
	}

	@Test
	public void controlsSendFramesAndAnswersUpdateTheScreen() {
		MassagerDevice device = connect(new MassagerDevice(ADDRESS, "Massager"));
		View increase = mActivity.findViewById(R.id.btn_strength_increase);
		View reduce = mActivity.findViewById(R.id.btn_strength_reduce);

		// From 0, sixteen presses end with a frame and text of 15, so the strength stops at 15.
		// Seventeen presses down from 15 end at 0 the same way.
		for (int i = 0; i < 16; i++) {
			increase.performClick();
		}
		assertArrayEquals(new byte[] { (byte) 0xa1, 2, 15 }, lastFrame(device));
		assertEquals("15", text(R.id.massager_strength_text));
		reduce.performClick();
		assertArrayEquals(new byte[] { (byte) 0xa1, 2, 14 }, lastFrame(device));
		for (int i = 0; i < 16; i++) {
			reduce.performClick();
		}
		assertArrayEquals(new byte[] { (byte) 0xa1, 2, 0 }, lastFrame(device));
		idle();

		// Tapping compass child 3 sends three frames in this order: the mode 3, strength back to
		// 0, and time 10.
		int before = device.getReceived().size();
		((ViewGroup) mActivity.findViewById(R.id.compass_circle_layout)).getChildAt(3).performClick();
		List<byte[]> received = device.getReceived();
		assertArrayEquals(new byte[] { (byte) 0xa1, 1, 3 }, received.get(before));
		assertArrayEquals(new byte[] { (byte) 0xa1, 2, 0 }, received.get(before + 1));
		assertArrayEquals(new byte[] { (byte) 0xa1, 3, 10 }, received.get(before + 2));
		idle();

		View ring = mActivity.findViewById(R.id.massager_timer_setup_img);
		before = device.getReceived().size();
		long now = SystemClock.uptimeMillis();
		float center = ring.getWidth() / 2f;
		// Down and move only change the shown minutes. Only ACTION_UP sends a time frame, here 20
		// for the 135-degree end point.
		ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, center + 10, center + 10, 0));
		ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, center - 10, center + 10, 0));
		assertEquals(before, device.getReceived().size());
		ring.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, center - 10, center + 10, 0));
		assertEquals(before + 1, device.getReceived().size());
		assertArrayEquals(new byte[] { (byte) 0xa1, 3, 20 }, lastFrame(device));
		idle();

		// A setup result: mode 7 (compass position 7), strength 5, 16 minutes.
		device.send(new byte[] { (byte) 0xa2, 4, 7, 5, 16 });
		idle();
		// Position 7 of eight gives 7*45 = 315 degrees for the pointer.
		assertEquals(315f, mActivity.findViewById(R.id.compass_pointer_img).getRotation(), 0);
		assertEquals(R.drawable.mode_shiatsu_selected, shown(R.id.compass_center_tips_image));
		assertEquals("5", text(R.id.massager_strength_text));
		assertEquals("16", text(R.id.massager_surplus_timer_text));

		// The massager reports its values: mode 6 (compass position 4), strength 9, 4 minutes left.
		device.send(new byte[] { (byte) 0xa2, 7, 60, 6, 9, 4 });
		idle();
		// A level of 60 shows battery icon 02; the next report, at 100, shows icon 03.
		assertEquals(R.drawable.ico_electricity_02, shown(R.id.massager_battery_state));
		assertEquals(R.drawable.mode_malaxation_selected, shown(R.id.compass_center_tips_image));
		assertEquals("9", text(R.id.massager_strength_text));
		assertEquals("4", text(R.id.massager_surplus_timer_text));

		// With 0 minutes left the strength also reads 0, though the frame carries 9, so the screen
		// treats the ended countdown as stopped.
		device.send(new byte[] { (byte) 0xa2, 7, 100, 6, 9, 0 });
		idle();
		assertEquals(R.drawable.ico_electricity_03, shown(R.id.massager_battery_state));
		assertEquals("0", text(R.id.massager_strength_text));
		assertEquals("0", text(R.id.massager_surplus_timer_text));
	}

	@Test
	public void lostLinkClosesTheScreen() {
		MassagerDevice device = connect(new MassagerDevice(ADDRESS, "Massager"));

		// dropLink ends the link from the device's side while isConnected is still true, so the
		// callback broadcasts MSG_DISCONNECTED, unlike disconnect().
		device.dropLink();
		idle();
		assertTrue(ShadowToast.showedToast(mActivity.getString(R.string.ble_disconnect)));
		assertEquals(R.drawable.ico_disconnect, shown(R.id.massager_link_state));
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void missingServiceIsABluetoothError() {
		// Without the service, onServicesDiscovered reports MSG_BT_EXCEPTION and no authentication
		// starts.
		connect(new MassagerDevice(ADDRESS, "Massager").withoutService());

		assertEquals(mActivity.getString(R.string.bt_exception), ShadowToast.getTextOfLatestToast());
		assertFalse(BleCommonInstance.getInstance().isAuthenticated());
	}
}
