/*
 * Wraps a Context to check for Bluetooth LE support and to fetch the adapter from the system
 * BluetoothManager, caching it after the first non-null lookup.
 */
package zff.ble.gatt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 对蓝牙低功耗功能的封装，同时对BluetoothAdapter进行维护
 *
 */
public class BleWarpper {
	private Context mContext = null;
	private BluetoothAdapter mBtAdatper = null;
	
	public BleWarpper(Context context){
		mContext = context;
	}
	/**
	 * 判断设备是否支持蓝牙低功耗功能
	 * @return
	 */
	public boolean isSupportedBLE(){
		return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	public BluetoothAdapter getBtAdapter(){
		if(mBtAdatper!=null){
			return mBtAdatper;
		}else{
			final BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
			// getAdapter returns null on devices without Bluetooth. Null is not cached, so each
			// later call queries again.
			mBtAdatper = bluetoothManager.getAdapter();
			return mBtAdatper;
		}
	}

}
