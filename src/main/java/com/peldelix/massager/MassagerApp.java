package com.peldelix.massager;

import android.app.Application;

import zff.ble.bluetoothlegatt.BleClient;
import zff.ble.bluetoothlegatt.BleCommonInstance;
import zff.util.log.LogOutput;

/**
 * The application: hands its context to BleCommonInstance and starts the BLE service.
 */
public class MassagerApp extends Application {

	private final String TAG = "MassagerApp";
	private LogOutput mLog = new LogOutput(false);

	@Override
	public void onCreate() {
		super.onCreate();
		mLog.i(TAG, "onCreate-->");

		BleCommonInstance.getInstance().init(this);
		BleClient.getInstance().startService(this);
	}
}
