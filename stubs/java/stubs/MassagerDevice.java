/*
 * A plain stand-in for the massager hardware, not its firmware: it plays the device on
 * Robolectric's Bluetooth shadows, so that the app can scan for it, connect, authenticate and
 * control it. It answers each frame the app writes from what it has received.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

public class MassagerDevice {

	private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private static final UUID CHARACTERISTIC = UUID
			.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID
			.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID OTHER_SERVICE = UUID
			.fromString("0000180f-0000-1000-8000-00805f9b34fb");

	private final BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
	private final BluetoothDevice mDevice;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final List<byte[]> mReceived = new ArrayList<byte[]>();

	private boolean mImpostor = false;
	private boolean mHasService = true;

	private BluetoothGatt mGatt = null;
	private BluetoothGattCallback mAppCallback = null;
	private BluetoothGattCharacteristic mCharacteristic = null;

	private int mMode = 2, mStrength = 0, mTime = 10, mBattery = 80;

	public MassagerDevice(String address, String name) {
		mDevice = mAdapter.getRemoteDevice(address);
		shadowOf(mDevice).setName(name);
		shadowOf(mDevice).setGattConnectionInterceptor(
				new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
					@Override
					public void onNewGattConnection(BluetoothGatt gatt) {
						attach(gatt);
					}
				});
	}

	/** Answers the authentication with wrong check bytes. */
	public MassagerDevice impostor() {
		mImpostor = true;
		return this;
	}

	/** Offers another service instead of the massager's. */
	public MassagerDevice withoutService() {
		mHasService = false;
		return this;
	}

	/** Every frame the app wrote, in order. */
	public List<byte[]> getReceived() {
		return mReceived;
	}

	/** Hands itself to every LE scan that is running. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : new ArrayList<BluetoothAdapter.LeScanCallback>(
				shadowOf(mAdapter).getLeScanCallbacks())) {
			callback.onLeScan(mDevice, -50, new byte[0]);
		}
	}

	/** The massager goes away. */
	public void dropLink() {
		shadowOf(mGatt).notifyDisconnection(mDevice.getAddress());
	}

	/** Sends a frame of its own, as the massager does when its values change. */
	public void send(final byte[] frame) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mCharacteristic.setValue(frame);
				mAppCallback.onCharacteristicChanged(mGatt, mCharacteristic);
			}
		});
	}

	private void attach(BluetoothGatt gatt) {
		mGatt = gatt;
		final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
		mAppCallback = shadowGatt.getGattCallback();

		BluetoothGattService service = new BluetoothGattService(mHasService ? SERVICE
				: OTHER_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		mCharacteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		mCharacteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
				BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(mCharacteristic);
		shadowGatt.addDiscoverableService(service);
		shadowGatt.allowCharacteristicNotification(mCharacteristic);

		shadowGatt.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
				mAppCallback.onConnectionStateChange(gatt, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt gatt, int status) {
				mAppCallback.onServicesDiscovered(gatt, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
					int status) {
				mAppCallback.onDescriptorWrite(gatt, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic, int status) {
				mAppCallback.onCharacteristicWrite(gatt, characteristic, status);
				receive(characteristic.getValue().clone());
			}

			@Override
			public void onCharacteristicChanged(BluetoothGatt gatt,
					BluetoothGattCharacteristic characteristic) {
				mAppCallback.onCharacteristicChanged(gatt, characteristic);
			}
		});

		mHandler.post(new Runnable() {
			@Override
			public void run() {
				shadowGatt.notifyConnection(mDevice.getAddress());
			}
		});
	}

	private void receive(byte[] frame) {
		mReceived.add(frame);
		if (frame.length < 2 || (frame[0] & 0xff) != 0xa1) {
			return;
		}

		switch (frame[1]) {
		case 1:
			mMode = frame[2];
			send(values(4));
			break;
		case 2:
			mStrength = frame[2];
			send(values(4));
			break;
		case 3:
			mTime = frame[2];
			send(values(4));
			break;
		case 4:
			if (frame.length >= 5) {
				mMode = frame[2];
				mStrength = frame[3];
				mTime = frame[4];
				send(values(4));
			}
			break;
		case 5:
			send(authAnswer(frame));
			break;
		case 7:
			byte[] battery = new byte[6];
			battery[0] = (byte) 0xa2;
			battery[1] = 7;
			battery[2] = (byte) mBattery;
			System.arraycopy(values(7), 2, battery, 3, 3);
			send(battery);
			break;
		case 8:
			send(new byte[] { (byte) 0xa2, 8, 0 });
			break;
		}
	}

	private byte[] values(int message) {
		return new byte[] { (byte) 0xa2, (byte) message, (byte) mMode, (byte) mStrength,
				(byte) mTime };
	}

	/**
	 * The challenge is a1 05, two header bytes and 14 payload bytes: each nibble of the header
	 * names a seed byte, counted from the first header byte. The other ten payload bytes each give
	 * one check byte, the low byte of the CRC-16 (0x1021, from 0) of that byte and the four seeds.
	 */
	private byte[] authAnswer(byte[] frame) {
		int[] seedIndex = { (frame[2] >> 4) & 0xf, frame[2] & 0xf, (frame[3] >> 4) & 0xf,
				frame[3] & 0xf };
		byte[] payload = new byte[14];
		System.arraycopy(frame, 4, payload, 0, 14);

		byte[] answer = new byte[12];
		answer[0] = (byte) 0xa2;
		answer[1] = 5;
		int k = 2;
		for (int i = 0; i < payload.length; i++) {
			boolean isSeed = false;
			for (int index : seedIndex) {
				isSeed |= index - 2 == i;
			}
			if (isSeed) {
				continue;
			}
			int crc = crc16(0, payload[i]);
			for (int index : seedIndex) {
				crc = crc16(crc, payload[index - 2]);
			}
			answer[k++] = (byte) (mImpostor ? ~crc : crc);
		}
		return answer;
	}

	private static int crc16(int crc, byte b) {
		crc ^= (b & 0xff) << 8;
		for (int bit = 0; bit < 8; bit++) {
			crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xffff;
	}
}
