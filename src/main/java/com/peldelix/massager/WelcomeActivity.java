/*
 * Entry screen that checks BLE support and the Bluetooth adapter, shows whether the shared BLE
 * link is both GATT-connected and authenticated, and lets the user open MassagerMainActivity or
 * send a turn-off command. Connection state lives in the BleCommonInstance singleton. A
 * MyUIHandler is registered with it in onCreate and removed in onDestroy, and the state is re-read
 * in onResume and on each connect or disconnect message. The fuselage image and the back button's
 * visibility mirror isConnected.
 */
package com.peldelix.massager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import zff.ble.bluetoothlegatt.BleClient;
import zff.ble.bluetoothlegatt.BleCommonInstance;
import zff.ble.gatt.BleWarpper;
import zff.util.log.LogOutput;

public class WelcomeActivity extends Activity {
	private static final int requestCodeEnableBt = 10;
	private static final int REQUEST_CODE_INTO_MASSAGER = 11;
	private ImageView mBtnIntoMainActivity = null;
	private ImageView mBtnFuselage = null;
	private MassagerApp mApp = null;
	private BleClient mBleClient = null;
	private BleCommonInstance mBleCommonInstance = null;
	/**
	 * Cached connected-and-authenticated flag read by the touch listener; updateConnectViewState
	 * refreshes it and a turn-off message clears it.
	 */
	private boolean isConnected = false;
	private BluetoothAdapter mBtAdapter = null;
	private BleWarpper bw = null;
	private ImageView mBtnBack = null;
	private MyUIHandler mHandler = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_welcome_1);
		
		mLog.i(TAG, "onCreate-->");
		
		bw = new BleWarpper(this);
		boolean isSupportBLE = bw.isSupportedBLE();
		
		if (!isSupportBLE) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		mApp = (MassagerApp) getApplication();
		
		mBleCommonInstance = BleCommonInstance.getInstance();
		
		isConnected = mBleCommonInstance.isConnectedGatt() && mBleCommonInstance.isAuthenticated();

		
		mHandler = new MyUIHandler();
		
		// Stays paired with removeHandler in onDestroy; this handler is how connect, disconnect
		// and turn-off events reach the screen.
		mBleCommonInstance.addHandler(mHandler);
		
		mBtnIntoMainActivity = (ImageView) findViewById(R.id.welcome_into_main_activity);
		mBtnFuselage = (ImageView) findViewById(R.id.welcome_fuselage_img);
		// Acts only on ACTION_DOWN. When connected it writes a turn-off command and leaves the
		// view to the handler; otherwise it shows the pressed image and opens the main screen.
		// Returning false leaves the event unconsumed.
		mBtnIntoMainActivity.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_DOWN) {
					mLog.i(TAG, "onTuch.action_down-->" +
							"isConnected=" + isConnected + ", mBleCommonInstance=" + mBleCommonInstance);
					
					if (isConnected) {
						if (mBleCommonInstance != null) {
							mBleCommonInstance.writeTurnoffMassager();
						}
					}
					else {
						mBtnFuselage.setImageResource(R.drawable.welcome_fuselage_press);
						intoMainActivity(false);
					}
				}
				
				return false;
			}
		});
		
		mBtnBack = (ImageView) findViewById(R.id.welcome_nav_back);
		// The back button is visible only while connected (see updateConnectViewState), so this
		// opens the main screen without writing anything to the device.
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				intoMainActivity(true);
			}
		});
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	@Override
	protected void onDestroy() {
		mLog.i(TAG, "onDestroy-->");
		mBleCommonInstance.removeHandler(mHandler);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		mLog.i(TAG, "onPause-->");
		
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		mLog.i(TAG, "onRestart-->");
	}

	@Override
	protected void onResume() {
		super.onResume();
		mLog.i(TAG, "onResume-->");
		
		// Re-reads the shared state on every resume, since the connection may have changed while
		// another activity was in front.
		updateConnectViewState();
		
		// With no adapter the screen closes. A disabled adapter triggers the system enable prompt,
		// whose answer arrives in onActivityResult.
		if (mBtAdapter != null) {
			if (!mBtAdapter.isEnabled()) {
				Intent intentEnableBt = new Intent();
				intentEnableBt.setAction(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(intentEnableBt, requestCodeEnableBt);
			}
		}
		else {
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		mLog.i(TAG, "onStart-->");
	}

	@Override
	protected void onStop() {
		mLog.i(TAG, "onStop-->");
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Declining the enable prompt closes the screen; on acceptance this falls through and
		// onResume runs again with the adapter on.
		if (requestCode == requestCodeEnableBt && resultCode == RESULT_CANCELED) {
			finish();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void intoMainActivity(boolean isRestoreMassager) {
		Intent intent = new Intent();		
		intent.setClass(this, MassagerMainActivity.class);
		startActivity(intent);
	}
	
	
	private void updateConnectViewState() {
		// Connected needs both a GATT link and finished authentication, so a linked but
		// unauthenticated device shows as disconnected.
		isConnected = mBleCommonInstance.isConnectedGatt() && mBleCommonInstance.isAuthenticated();
		
		if (isConnected) {
			mBtnFuselage.setImageResource(R.drawable.welcome_fuselage_press);
			mBtnBack.setVisibility(View.VISIBLE);
		}
		else {
			mBtnFuselage.setImageResource(R.drawable.welcome_fuselage_normal);
			mBtnBack.setVisibility(View.INVISIBLE);
		}
		
	}
	
	private LogOutput mLog = new LogOutput(false);
	private final String TAG = "WelcomeActivity";
	
	/**
	 * Built in onCreate on the main thread with the no-argument constructor, so it is bound to the
	 * main looper and handleMessage can touch views directly.
	 */
	private class MyUIHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			int what = msg.what;
			mLog.i(TAG, "MyUiHandler.handlerMessage-->what=" + what);
			switch (what) {
			case MassagerMainActivity.MSG_TURNOFF_MASSAGER:
				// disconnected: reset the view and release the GATT connection
				isConnected = false;
				mBtnFuselage.setImageResource(R.drawable.welcome_fuselage_normal);
				mBtnBack.setVisibility(View.INVISIBLE);
				
				if (mBleCommonInstance != null) {
					mBleCommonInstance.disconnect();
					mBleCommonInstance.close();
				}
				break;
			case MassagerMainActivity.MSG_CONNECTED:
				mLog.i(TAG, "MyUIHandler.handleMessage-->what=connected");
				// Connect and disconnect messages only trigger a re-read of the shared state
				// rather than setting isConnected from the message, so authentication is still
				// required before the screen shows connected.
				updateConnectViewState();
				break;
			
			case MassagerMainActivity.MSG_DISCONNECTED:
				updateConnectViewState();
				break;
			}
		}
	}
}
