/*
 * Logs Bluetooth adapter broadcasts. makeBTadapterStatusFilter builds the filter for the eight
 * actions onReceive checks, and the caller registers this receiver with that filter. Each action
 * produces only a log line. For a state change, the new adapter state is logged as its integer
 * constant, with a second line when it is on.
 */
package zff.ble.bluetoothlegatt;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import zff.util.log.LogOutput;

/**
 * 监听蓝牙状态改变的广播接收者
 */
public class BluetoothAdapterStatusBroadcastReceiver extends BroadcastReceiver{

	
	private final String TAG = "BTadapterBroadcastReceiver";
	private LogOutput myLog = new LogOutput();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
			// When the state extra is missing, STATE_OFF is assumed, so such an intent is logged
			// as off rather than failing.
			int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
					BluetoothAdapter.STATE_OFF);// 默认是关闭状态
			myLog.i(TAG, "state-->"+state);
			// Intermediate turning-on and turning-off states are logged only by the line above.
			if (state == BluetoothAdapter.STATE_ON) {
				myLog.i(TAG, "state_on-->");
			}
		} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			myLog.i(TAG, "discovery_start-->");
		} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
			myLog.i(TAG, "discovery_finish-->");
		}else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
			myLog.i(TAG, "connetion_state_change-->");
		}else if (BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE.equals(action)) {
			myLog.i(TAG, "request_discoverable-->");
		}else if (BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(action)) {
			myLog.i(TAG, "request_enable-->");
		}
		else if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
			myLog.i(TAG, "local_name_changed-->");
		}
		else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action)) {
			myLog.i(TAG, "scan_mode_change-->");
		}
	}
	
	/**
	 * Every action added here has a matching branch in onReceive. An action added here without a
	 * branch would be received and ignored.
	 */
	public IntentFilter makeBTadapterStatusFilter(){
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intentFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
		intentFilter.addAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		intentFilter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		
		return intentFilter;
	}

}
