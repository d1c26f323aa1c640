/*
 * Checks the Bluetooth LE plumbing under Robolectric. Starting the application launches
 * BluetoothLeService, which BleClient can bind and unbind. While it runs, the service keeps
 * exactly one BluetoothAdapterStatusBroadcastReceiver registered that logs adapter state changes,
 * and it removes that receiver when destroyed. BleWarpper follows the package manager's LE feature
 * flag.
 */
package zff.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import zff.ble.bluetoothlegatt.BleClient;
import zff.ble.bluetoothlegatt.BluetoothAdapterStatusBroadcastReceiver;
import zff.ble.bluetoothlegatt.BluetoothLeService;
import zff.ble.gatt.BleWarpper;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

	/**
	 * Counts only receivers of that class, so a doubled or leaked registration shows up as a count
	 * other than 1 or 0.
	 */
	private int adapterReceivers(Application app) {
		int count = 0;
		for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
			if (wrapper.getBroadcastReceiver() instanceof BluetoothAdapterStatusBroadcastReceiver) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void appStartsTheServiceAndBleClientBindsIt() {
		Application app = RuntimeEnvironment.getApplication();
		// The service intent was recorded while the application was created, before the test body
		// ran.
		assertEquals(BluetoothLeService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());

		BleClient client = BleClient.getInstance();
		assertTrue(client.bindService(app));
		assertTrue(client.isBoundService());
		client.unbindService(app);
		assertFalse(client.isBoundService());
	}

	@Test
	public void runningServiceLogsTheAdapterTurningOn() {
		Application app = RuntimeEnvironment.getApplication();
		// Only create() is run; that alone must register the adapter receiver.
		ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class)
				.create();
		assertEquals(1, adapterReceivers(app));

		app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(
				BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		// Idling delivers the broadcast, which is dispatched on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		boolean loggedOn = false;
		// Both the tag and the message are matched exactly, so changing either text breaks this
		// test.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BTadapterBroadcastReceiver")) {
			loggedOn |= item.msg.equals("state_on-->");
		}
		assertTrue(loggedOn);

		service.destroy();
		assertEquals(0, adapterReceivers(app));
	}

	@Test
	public void bleWarpperReportsSupportAndTheAdapter() {
		Application app = RuntimeEnvironment.getApplication();
		BleWarpper warpper = new BleWarpper(app);
		// Robolectric reports no LE feature until it is set, and the second check shows
		// isSupportedBLE reads the flag on every call rather than when the object is constructed.
		assertFalse(warpper.isSupportedBLE());
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		assertTrue(warpper.isSupportedBLE());
		assertSame(BluetoothAdapter.getDefaultAdapter(), warpper.getBtAdapter());
	}
}
