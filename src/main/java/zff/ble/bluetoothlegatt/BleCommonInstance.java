/*
 * Drives one GATT link through a fixed order. scanLeDevice reports the devices it finds, and
 * connect opens the GATT. The callback then discovers services and enables notifications on one
 * characteristic through its config descriptor. The completed descriptor write starts the
 * authentication by sending a random-data frame. Notified frames go to onMassagerData, which
 * checks the authentication answer, stores mode, strength and time, and broadcasts updates. Every
 * event reaches the screens through sendMessage. init must run before any scan or connect, because
 * the adapter and context stay null until then.
 */
package zff.ble.bluetoothlegatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.peldelix.massager.MassagerMainActivity;
import com.peldelix.massager.comm.AuthData;
import com.peldelix.massager.comm.HandlerReceiverData;
import com.peldelix.massager.comm.HandlerSendData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import zff.util.lang.TypeConvert;
import zff.util.log.LogOutput;

/**
 * The one BLE link to the massager, shared by every screen: scans, connects, authenticates,
 * writes the control frames and parses the massager's frames. Each event goes to every registered
 * Handler as a message whose what is one of MassagerMainActivity's MSG_ codes.
 */
public class BleCommonInstance {

	private LogOutput mLog = new LogOutput(false);
	private final String TAG = "BleCommonInstance";

	/**
	 * Created eagerly with the class, so getInstance never returns null and every screen shares
	 * this one object's state.
	 */
	private static BleCommonInstance mInstance = new BleCommonInstance();

	/** Stops a scan after 10 seconds. */
	private static final long SCAN_PERIOD = 10000;

	private static final UUID UUID_MASSAGER_SERVICE = UUID
			.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_MASSAGER_CHARACTERISTIC = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set only by init; scanLeDevice, connect and the stop runnable dereference them, so init must
	 * come first.
	 */
	private Context mContext = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private BluetoothGatt mBluetoothGatt = null;
	/**
	 * Found in onServicesDiscovered and cleared by close; writeCharacteristic drops frames while
	 * it is null.
	 */
	private BluetoothGattCharacteristic mCharacteristic = null;

	/**
	 * Guarded by its own monitor for add and remove; sendMessage only iterates a copy taken under
	 * that lock.
	 */
	private final List<Handler> mHandlers = new ArrayList<Handler>();
	private final Handler mScanHandler = new Handler(Looper.getMainLooper());

	/**
	 * Written from the scan and GATT callbacks and read by the screens on the main thread, hence
	 * volatile.
	 */
	private volatile boolean mScanning = false;
	private volatile boolean isConnected = false;
	private volatile boolean isAuthenticated = false;

	/**
	 * The last values sent or reported. They start at mode 2, strength 0 and the prebuilt time,
	 * and each report from the massager replaces all three together.
	 */
	private int mMassagerMode = 2;
	private int mMassagerStrength = 0;
	private int mMassagerTime = MassagerMainActivity.MASSAGER_TIME_PREBUILT;

	private AuthData mAuthData = AuthData.getInstance();

	private BleCommonInstance() {

	}

	public static BleCommonInstance getInstance() {
		return mInstance;
	}

	/**
	 * Called once by the application with its context.
	 */
	public void init(Context context) {
		mContext = context;
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	public void addHandler(Handler handler) {
		synchronized (mHandlers) {
			mHandlers.add(handler);
		}
	}

	public boolean removeHandler(Handler handler) {
		synchronized (mHandlers) {
			return mHandlers.remove(handler);
		}
	}

	/**
	 * Copying under the lock lets a handler remove itself while a broadcast runs without
	 * disturbing the loop. Each handler gets its own Message, because one Message can be sent only
	 * once.
	 */
	private void sendMessage(int what, int arg1, Object obj) {
		List<Handler> handlers;
		synchronized (mHandlers) {
			handlers = new ArrayList<Handler>(mHandlers);
		}
		for (Handler handler : handlers) {
			handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
		}
	}

	private void sendMessage(int what) {
		sendMessage(what, 0, null);
	}

	public boolean isScanning() {
		return mScanning;
	}

	public boolean isConnectedGatt() {
		return isConnected;
	}

	public boolean isAuthenticated() {
		return isAuthenticated;
	}

	public int getMassagerMode() {
		return mMassagerMode;
	}

	public int getMassagerStrength() {
		return mMassagerStrength;
	}

	public int getMassagerTime() {
		return mMassagerTime;
	}

	/**
	 * Posted by scanLeDevice(true) on the main looper. It ends a scan that ran its full period and
	 * reports MSG_SCAN_FINISH, which is kept apart from MSG_SCAN_STOP for an early stop.
	 */
	private final Runnable mStopScanRunnable = new Runnable() {
		@Override
		public void run() {
			mLog.i(TAG, "scan period over-->");
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			sendMessage(MassagerMainActivity.MSG_SCAN_FINISH);
		}
	};

	/**
	 * Reports every advertisement, repeats included; duplicates are filtered by whoever lists the
	 * devices.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			mLog.i(TAG, "onLeScan-->" + device.getAddress());
			sendMessage(MassagerMainActivity.MSG_SCAN_DEVICE, 0, device);
		}
	};

	/**
	 * true starts a scan that stops by itself after SCAN_PERIOD; false stops a running scan early.
	 */
	public void scanLeDevice(boolean enable) {
		if (enable) {
			mLog.i(TAG, "scanLeDevice-->start");
			sendMessage(MassagerMainActivity.MSG_SCANNING);
			// The timeout is posted before the scan starts, so even a scan that finds nothing ends
			// after SCAN_PERIOD.
			mScanHandler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
			mScanning = true;
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else if (mScanning) {
			mLog.i(TAG, "scanLeDevice-->stop");
			mScanHandler.removeCallbacks(mStopScanRunnable);
			mScanning = false;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			sendMessage(MassagerMainActivity.MSG_SCAN_STOP);
		}
	}

	public void connect(String address) {
		mLog.i(TAG, "connect-->" + address);
		sendMessage(MassagerMainActivity.MSG_CONNECTING);

		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// autoConnect false asks for one direct connection; its outcome arrives in
		// onConnectionStateChange of mGattCallback.
		mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
	}

	/**
	 * The app's own disconnect: the flags are cleared first, so it sends no MSG_DISCONNECTED.
	 */
	public void disconnect() {
		mLog.i(TAG, "disconnect-->");
		// Clearing both flags before the GATT disconnect makes the later STATE_DISCONNECTED
		// callback skip its branch, and makes writeCharacteristic drop any frame sent in between.
		isConnected = false;
		isAuthenticated = false;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		mLog.i(TAG, "close-->");
		if (mBluetoothGatt != null) {
			// Releases the GATT client; clearing mCharacteristic as well means no later write can
			// reach the old link before a new connect and discovery.
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mCharacteristic = null;
	}

	/**
	 * The stored value changes even when writeCharacteristic drops the frame for lack of a link.
	 */
	public void setMassagerMode(int mode) {
		mMassagerMode = mode;
		writeCharacteristic(HandlerSendData.generateModeDate(mode));
	}

	public void setMassagerStrength(int strength) {
		mMassagerStrength = strength;
		writeCharacteristic(HandlerSendData.generateStrengthData(strength));
	}

	public void setMassagerTime(int time) {
		mMassagerTime = time;
		writeCharacteristic(HandlerSendData.generateTimeData(time));
	}

	public void writeTurnoffMassager() {
		writeCharacteristic(HandlerSendData.generateTurnoffMassagerData());
	}

	private void writeCharacteristic(byte[] data) {
		// If the link flag, the GATT or the characteristic is missing, the frame is dropped with
		// only a log line and the screens hear nothing. A write the stack refuses does report
		// MSG_BT_EXCEPTION.
		if (!isConnected || mBluetoothGatt == null || mCharacteristic == null) {
			mLog.i(TAG, "no link, write dropped-->" + TypeConvert.bytesToHexString(data));
			return;
		}

		mLog.i(TAG, "write-->" + TypeConvert.bytesToHexString(data));
		mCharacteristic.setValue(data);
		if (!mBluetoothGatt.writeCharacteristic(mCharacteristic)) {
			sendMessage(MassagerMainActivity.MSG_BT_EXCEPTION);
		}
	}

	private void onMassagerData(byte[] data) {
		mLog.i(TAG, "onMassagerData-->" + TypeConvert.bytesToHexString(data));

		// A fresh parser per frame, so nothing carries over from earlier frames; receiver.msg
		// picks the branch, and any other kind is ignored.
		HandlerReceiverData receiver = new HandlerReceiverData();
		receiver.handlerData(data);

		switch (receiver.msg) {
		case HandlerReceiverData.MSG_AUTH_1:
			mAuthData.generate10NonSeedDataCheck();
			// copyOfRange from 2 to the end skips the first two bytes: a 10-byte frame yields the
			// 8 bytes compared against the locally generated check.
			isAuthenticated = mAuthData.compare10NonSeedDataCheck(Arrays.copyOfRange(data, 2,
					data.length));
			mLog.i(TAG, "isAuthenticated-->" + isAuthenticated);
			// On success the confirm frame is written first, then MSG_AUTHENTICATE_END goes out,
			// then the battery request. On failure only MSG_AUTHENTICATE_END is sent and
			// isAuthenticated stays false.
			if (isAuthenticated) {
				writeCharacteristic(HandlerSendData.genearteAuthConfirm(mAuthData));
				sendMessage(MassagerMainActivity.MSG_AUTHENTICATE_END);
				writeCharacteristic(HandlerSendData.requestBattery());
			} else {
				sendMessage(MassagerMainActivity.MSG_AUTHENTICATE_END);
			}
			break;
		case HandlerReceiverData.MSG_POWER:
			// A null result leaves the stored values and the screens unchanged.
			if (receiver.mArgsResult != null) {
				updateMassagerValues(receiver.mArgsResult.mode, receiver.mArgsResult.strength,
						receiver.mArgsResult.time, MassagerMainActivity.MSG_UPDATE_TIME);
			}
			break;
		case HandlerReceiverData.MSG_BATTERY:
			// The battery level travels in arg1. Mode, strength and time follow only when the
			// frame carries them, with the time sent as MSG_COUNTDOWN rather than MSG_UPDATE_TIME.
			if (receiver.mBatteryData != null) {
				sendMessage(MassagerMainActivity.MSG_UPDATE_BATTERY, receiver.mBatteryData.battery,
						null);
				if (receiver.mBatteryData.isHasMassagerArgs) {
					updateMassagerValues(receiver.mBatteryData.mode, receiver.mBatteryData.strength,
							receiver.mBatteryData.time, MassagerMainActivity.MSG_COUNTDOWN);
				}
			}
			break;
		case HandlerReceiverData.MSG_TURNOFF_MASSAGER:
			if (receiver.mTurnoffData != null && receiver.mTurnoffData.isTurnoffMassager) {
				sendMessage(MassagerMainActivity.MSG_TURNOFF_MASSAGER);
			}
			break;
		}
	}

	/**
	 * Stores the massager's values and tells the screens; the time goes as timeMessage.
	 */
	private void updateMassagerValues(int mode, int strength, int time, int timeMessage) {
		// All three fields are set before any message goes out, so a handler that reads the
		// getters sees the new values.
		mMassagerMode = mode;
		mMassagerStrength = strength;
		mMassagerTime = time;
		sendMessage(MassagerMainActivity.MSG_UPDATE_MODE, mode, null);
		sendMessage(MassagerMainActivity.MSG_UPDATE_STRENGTH, strength, null);
		sendMessage(timeMessage, time, null);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			mLog.i(TAG, "onConnectionStateChange-->" + newState);
			// The screens hear MSG_CONNECTED before discovery begins; authentication starts only
			// after discovery and the descriptor write succeed.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				isConnected = true;
				sendMessage(MassagerMainActivity.MSG_CONNECTED);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED && isConnected) {
				// Only a link lost on the massager's side gets here: disconnect() clears the flag.
				isConnected = false;
				isAuthenticated = false;
				sendMessage(MassagerMainActivity.MSG_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID_MASSAGER_SERVICE);
			// A missing service and a missing characteristic both end as MSG_BT_EXCEPTION.
			// mCharacteristic stays null, so every later write is dropped.
			mCharacteristic = service == null ? null : service
					.getCharacteristic(UUID_MASSAGER_CHARACTERISTIC);
			if (mCharacteristic == null) {
				mLog.i(TAG, "no massager service-->");
				sendMessage(MassagerMainActivity.MSG_BT_EXCEPTION);
				return;
			}

			// Enabling notifications locally is not enough on its own. Writing
			// ENABLE_NOTIFICATION_VALUE to the config descriptor switches them on at the massager,
			// and the completion of that write calls onDescriptorWrite.
			gatt.setCharacteristicNotification(mCharacteristic, true);
			BluetoothGattDescriptor descriptor = mCharacteristic
					.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIG);
			if (descriptor == null) {
				sendMessage(MassagerMainActivity.MSG_BT_EXCEPTION);
				return;
			}
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
			if (!gatt.writeDescriptor(descriptor)) {
				sendMessage(MassagerMainActivity.MSG_BT_EXCEPTION);
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
				int status) {
			// Notifications are on: the authentication starts.
			sendMessage(MassagerMainActivity.MSG_AUTHENTICATE_START);
			// Fresh random data for each link, so the answer checked under MSG_AUTH_1 belongs to
			// this attempt.
			mAuthData.resetRandomDatas();
			writeCharacteristic(HandlerSendData.generateAuthRandomData(mAuthData));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
			// Every notification on the characteristic goes to the parser, whatever its kind.
			onMassagerData(characteristic.getValue());
		}
	};
}
