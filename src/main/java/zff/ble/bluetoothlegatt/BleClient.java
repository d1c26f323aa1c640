/*
 * Holds one process-wide instance that starts, stops, binds and unbinds BluetoothLeService for any
 * caller's Context. Binding uses a single connection object whose callbacks only log. isBound
 * records whether the last bindService call succeeded.
 */
package zff.ble.bluetoothlegatt;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import zff.util.log.LogOutput;

/**
 * 蓝牙Server服务连接控制，用单例模式实现
 */
public class BleClient {
	/**
	 * 日志打印类
	 */
	private LogOutput mLog = new LogOutput(true);
	/**
	 * 日志打印标签
	 */
	private final String TAG = "BleClient";
	/**
	 * 唯一实例
	 */
	private static BleClient mInstance = new BleClient();
	/**
	 * BleServer是否绑定
	 */
	private boolean isBound = false;
	
	/**
	 * Code to manage Service lifecycle.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mLog.i(TAG, "onServiceConnected-->");
		}
		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mLog.i(TAG, "onServiceDisconnected-->");
		}
	};
	
	private BleClient(){
		
	}
	public static BleClient getInstance(){
		return mInstance;
	}
	public boolean bindService(Context context){
		mLog.i(TAG, "bindService-->");
		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// BIND_AUTO_CREATE creates the service if it is not running. The result is false when the
		// system cannot bind, and isBoundService later reports that value.
		isBound = context.bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		return isBound;
	}
	public void unbindService(Context context){
		mLog.i(TAG, "unbindService-->");
		// Unbinding needs the same connection object that was used in bindService, which the
		// singleton keeps; isBound is reset either way.
		context.unbindService(mServiceConnection);
		isBound = false;
	}
	public boolean isBoundService(){
		return isBound;
	}
	public void startService(Context context){
		mLog.i(TAG, "startService-->");
		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		// Started and bound states are separate, so a started service keeps running after unbind
		// until stopService is called.
		context.startService(gattServiceIntent);
	}
	public void stopService(Context context){
		mLog.i(TAG, "stopService-->");
		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		context.stopService(gattServiceIntent);
	}
}
