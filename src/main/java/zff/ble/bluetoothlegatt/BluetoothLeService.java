/*
 * Keeps an adapter-status receiver registered for exactly the service's lifetime, from onCreate to
 * onDestroy. onBind returns a plain Binder with no methods of its own, so binding only keeps the
 * service running.
 */
package zff.ble.bluetoothlegatt;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import zff.util.log.LogOutput;

/**
 * The BLE service that BleClient starts and binds; while it runs it listens to the adapter's
 * status broadcasts.
 */
public class BluetoothLeService extends Service {

	private final String TAG = "BluetoothLeService";
	private LogOutput mLog = new LogOutput();

	private final IBinder mBinder = new Binder();
	private BluetoothAdapterStatusBroadcastReceiver mAdapterStatusReceiver = null;

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.i(TAG, "onCreate-->");

		mAdapterStatusReceiver = new BluetoothAdapterStatusBroadcastReceiver();
		registerReceiver(mAdapterStatusReceiver, mAdapterStatusReceiver.makeBTadapterStatusFilter());
	}

	@Override
	public IBinder onBind(Intent intent) {
		mLog.i(TAG, "onBind-->");
		return mBinder;
	}

	@Override
	public void onDestroy() {
		mLog.i(TAG, "onDestroy-->");
		// Unregistering here matches the registration in onCreate; without it the receiver would
		// outlive the service.
		unregisterReceiver(mAdapterStatusReceiver);
		super.onDestroy();
	}
}
