/*
 * Runs the massager control screen. It shows mode, strength, remaining minutes, battery and link
 * state. User changes go to the device through the shared BleCommonInstance, and the screen
 * redraws when that instance posts messages to MyHandler. On creation it either copies the state
 * of an already authenticated connection or starts the Bluetooth enable and scan flow, whose
 * dialog lets the user pick a device that is then connected and authenticated. The compass layout
 * picks a mode, the strength buttons step by one, and dragging on the timer ring sets minutes on
 * screen and sends them when the finger lifts; the language choice is stored in shared preferences
 * and applied by restarting the activity.
 */
package com.peldelix.massager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.peldelix.circlemenu.CircleImageView;
import com.peldelix.compassmenu.CompassCircleLayout;
import com.peldelix.compassmenu.CompassPointerImageView;
import com.peldelix.massager.db.MySQLiteHelper;

import java.util.Locale;

import zff.ble.bluetoothlegatt.BleClient;
import zff.ble.bluetoothlegatt.BleCommonInstance;
import zff.ble.gatt.BleWarpper;
import zff.ble.gatt.LeDeviceListAdapter;
import zff.util.log.LogOutput;

public class MassagerMainActivity extends Activity {

	private ImageView mImgNavBack = null;

	private ImageView mImgBatteryState = null;
	private ImageView mImgLinkState = null;
	private ImageView mImgLogo = null;
	private ImageView mImgLanguageState = null;

	private ImageView mImgStrengthState = null;
	private ImageView mImgStrengthDuce = null;
	private ImageView mImgStrengthIncrease = null;
	private TextView mTextviewMassagerStrength = null;

	private TextView mTextviewMassagerSurplusTimer = null;
	private ImageView mImgMassagerTimerSetup = null;
	private ImageView mImgCurrentMassagerMode = null;
	private TextView mTextviewCurrentMassagerMode = null;
	
	private CompassPointerImageView mCompassView = null;
	private CompassCircleLayout mCompassCircleLayout = null;
	private CompassCircleLayout.OnItemClickListener mCompassCircleOnItemClickListener = null;
	private ImageView mImgModeSelected = null;
	private TextView mTextviewModeName = null;

	private OnClickListener mOnClickListener = null;
	private MyOnTouchListener mTimeSetupViewOnTouchListener = null;

	private static final int LANGUAGE_ENGLISH = 1;
	private static final int LANGUAGE_CHINESE = 2;
	private int mCurrentLanguage = LANGUAGE_ENGLISH;

	/**
	 * Device mode code 0..7 as understood by updateModeSelectorUI and BleCommonInstance, not the
	 * compass position; the initial 4 is always replaced in onCreate.
	 */
	private int mModeSelected = 4;
	/**
	 * Strength level kept within 0..15, which is also the index range of STRENGTH_RES_ID.
	 */
	private int mCurrentStrength = 0;
	/**
	 * Remaining minutes; the ring drag clamps it to 0..30, while device messages store whatever
	 * arg1 carries.
	 */
	private int mSurplusTime = 0;

	// 标识是否已经同步硬件
	private boolean isSyncHardware = false;

	/**
	 * Values carried in msg.what by messages that reach MyHandler through the handler registered
	 * with BleCommonInstance; the last two are derived as offsets from the battery code.
	 */
	public static final int MSG_SCANNING = 0x7D1;
	public static final int MSG_SCAN_DEVICE = 0x7D2;
	public static final int MSG_SCAN_FINISH = 0x7D3;
	public static final int MSG_SCAN_STOP = 0x7D4;
	public static final int MSG_AUTHENTICATE_START = 0x7DB;
	public static final int MSG_AUTHENTICATE_END = 0x7DC;
	public static final int MSG_DISCONNECTED = 0x7E5;
	public static final int MSG_CONNECTED = 0x7E6;
	public static final int MSG_CONNECTING = 0x7E7;
	public static final int MSG_COUNTDOWN = 0x7EF;
	public static final int MSG_UPDATE_MODE = 0x7F0;
	public static final int MSG_UPDATE_STRENGTH = 0x7F1;
	public static final int MSG_UPDATE_TIME = 0x7F2;
	public static final int MSG_UPDATE_BATTERY = 0x7F9;
	public static final int MSG_TURNOFF_MASSAGER = MSG_UPDATE_BATTERY + 10;
	public static final int MSG_BT_EXCEPTION = MSG_UPDATE_BATTERY + 20;

	private BleWarpper bw = null;
	private boolean isSupportBLE = false;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Request code passed to startActivityForResult in enableBt and matched again in
	 * onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;

	/**
	 * Gates the strength buttons; set true only when onCreate finds an authenticated connection or
	 * MSG_AUTHENTICATE_END reports success, and set false on MSG_DISCONNECTED.
	 */
	private boolean isConnected = false;
	private boolean hasValidCharacteristic = false;

	private MyHandler mHandler;

	private MySQLiteHelper mDBHelper = null;

	private SharedPreferences mSharedPreferences = null;
	public static final String PROFS_FILE_NAME = "massage_prefs";
	public static final String ProfileKey_MassagerMode = "myMassagerMode";
	public static final String ProfileKey_MassagerStrength = "myMassagerStrength";
	public static final String ProfileKey_MassagerTime = "myMassagerTime";
	public static final String ProfileKey_Language = "myLanguage";
	public static final String ProfileKey_BleAddress = "myBleAddress";

	private MassagerApp mApp = null;

	private BleClient mBleClient = null;
	private BleCommonInstance mBleCommonInstance = null;

	/**
	 * Holds the result of removeHandler in onDestroy; once true, handleMessage drops any message
	 * that still arrives for this instance.
	 */
	private boolean isRemoveHandler = false;

	private final String TAG = MassagerMainActivity.class.getSimpleName();
	private LogOutput mLog = new LogOutput(false);

	/**
	 * Indexed directly by strength, so its 16 entries cover levels 0 through 15.
	 */
	private final int[] STRENGTH_RES_ID = { R.drawable.strength,
			R.drawable.strength_01, R.drawable.strength_02,
			R.drawable.strength_03, R.drawable.strength_04,
			R.drawable.strength_05, R.drawable.strength_06,
			R.drawable.strength_07, R.drawable.strength_08,
			R.drawable.strength_09, R.drawable.strength_10,
			R.drawable.strength_11, R.drawable.strength_12,
			R.drawable.strength_13, R.drawable.strength_14,
			R.drawable.strength_15 };

	/**
	 * Minutes applied on a fresh start without a connection and after every mode pick on the
	 * compass.
	 */
	public static final int MASSAGER_TIME_PREBUILT = 10; // 预设工作时间

	/**
	 * Indexed by the ring step (minutes + 1) / 2, so 16 images cover 0 to 30 minutes in two-minute
	 * steps.
	 */
	private final int[] TIMER_SETUP_ROTATION_RES = { R.drawable.progress_light_blue,
			R.drawable.progress_light_blue_01, R.drawable.progress_light_blue_02,
			R.drawable.progress_light_blue_03, R.drawable.progress_light_blue_04,
			R.drawable.progress_light_blue_05, R.drawable.progress_light_blue_06,
			R.drawable.progress_light_blue_07, R.drawable.progress_light_blue_08,
			R.drawable.progress_light_blue_09, R.drawable.progress_light_blue_10,
			R.drawable.progress_light_blue_11, R.drawable.progress_light_blue_12,
			R.drawable.progress_light_blue_13, R.drawable.progress_light_blue_14,
			R.drawable.progress_light_blue_15  };

	/** timer setup ring part */
	/** last rotation angle */
	private float mLastAngle = 0.0f;
	/** rotation view init Width */
	private int mRotationWidth = 0;
	/** rotation view init Height */
	private int mRotationHeight = 0;
	/**
	 * Radius in pixels beyond which ring touches are ignored; set to half the view width on the
	 * first touch.
	 */
	private float mActionradius = 0.0f;
	private float mLastDownX = 0.0f;
	private float mLastDownY = 0.0f;
	/**
	 * Stays true until the first touch; the ring view's size is read then because a view has no
	 * size before layout, and later size changes are not picked up.
	 */
	boolean readOnce = true;

	private final int[] MASSAGER_MODE_RES_ID = {
			R.drawable.mode_manipulation_selected, // 正骨
			R.drawable.mode_scraping_selected, // 刮痧
			R.drawable.mode_acupuncture_selected, // 针灸
			R.drawable.mode_cupping_selected, // 拔罐
			R.drawable.mode_malaxation_selected, // 揉捏
			R.drawable.mode_massager_selected, // 按摩
			R.drawable.mode_stroke_selected, // 敲击
			R.drawable.mode_shiatsu_selected // 指压
	};

	/** BLE Device Scan Dialog */
	private AlertDialog mLeScanDialog = null;
	private TextView mLeScanTitle = null;
	private ProgressBar mLeScanProgressBar = null;
	private ListView mLeDeviceListview = null;
	private LeDeviceListAdapter mLeDeviceListAdapter = null;
	private MyBleDeviceListOnItemClickListener mLeDeviceOnItemClickLitener = null;
	View titleView;

	/** BLE Authenticate Dialog */
	private ProgressDialog mAuthenticateDialog = null;

	/**
	 * Preferences must be opened before loadPreferencesLanguage reads them. That call may finish
	 * and restart the activity when the stored language differs from the current locale; the rest
	 * of onCreate still runs on the instance being finished.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLog.i(TAG, "onCreate-->");
		
		setContentView(R.layout.activity_layout_test);

		mSharedPreferences = getSharedPreferences(PROFS_FILE_NAME,
				Context.MODE_PRIVATE);

		loadPreferencesLanguage();

		// 声明UI对象
		findview();

		mApp = (MassagerApp) getApplication();

		/** BLE connection */
		bw = new BleWarpper(this);
		isSupportBLE = bw.isSupportedBLE();
		mBluetoothAdapter = bw.getBtAdapter();
		// Without an adapter there is no Bluetooth at all, so the screen shows a message and
		// closes.
		if (mBluetoothAdapter == null) {
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
		}

		mHandler = new MyHandler();
		mBleCommonInstance = BleCommonInstance.getInstance();
		// Registering the handler lets scan, connection and device-state events reach this screen;
		// onDestroy removes it again.
		mBleCommonInstance.addHandler(mHandler);

		// A connection that is already open and authenticated is reused, so the device's current
		// mode, minutes and strength are copied instead of the defaults.
		if (mBleCommonInstance.isConnectedGatt()
				&& mBleCommonInstance.isAuthenticated()) {
			mModeSelected = mBleCommonInstance.getMassagerMode();
			mSurplusTime = mBleCommonInstance.getMassagerTime();
			mCurrentStrength = mBleCommonInstance.getMassagerStrength();

			isConnected = true;
		} else {
			// Default mode 2 is massage, drawn at compass position 5.
			mModeSelected = 2;
			mSurplusTime = MASSAGER_TIME_PREBUILT;
			mCurrentStrength = 0;

			isConnected = false;

			// Scans only when Bluetooth is already on. Otherwise the system enable request opens;
			// in onActivityResult, accepting it starts the scan and cancelling it finishes this screen.
			if (enableBt() == true) {
				findBLE();
			}
		}

		// Draws every selector from the values just chosen, whichever branch set them.
		updateModeSelectorUI(mModeSelected);
		updateTimeSelectorUI(mSurplusTime);
		updateStrengthSelectorUI(mCurrentStrength);

		updateLinkStateUI(isConnected);		
	}

	@Override
	protected void onDestroy() {
		mLog.i(TAG, "onDestroy-->");
		
		// Stops a running scan and closes both dialogs before the window goes away, so neither
		// outlives the activity.
		if (mBleCommonInstance.isScanning()) {
			mBleCommonInstance.scanLeDevice(false);
		}
		destroyScanDialog();
		destroyAuthenticateDialog();

		isRemoveHandler = mBleCommonInstance.removeHandler(mHandler);
		mLog.i(TAG, "isRemoveHandler-->" + isRemoveHandler);
		// Clearing the field drops this screen's reference to the handler after it has been
		// unregistered.
		mHandler = null;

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
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
			finish();
		}
		if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
			findBLE();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The stored language defaults to Chinese. When it differs from the language implied by the
	 * current locale, switchLanguage applies it and restarts the screen. For example, on an en_US
	 * device with nothing stored, stored = 2 and system = 1, so the locale becomes zh_CN; once the
	 * resources carry that locale the comparison matches and no further restart follows.
	 */
	private void loadPreferencesLanguage() {
		mCurrentLanguage = mSharedPreferences.getInt(ProfileKey_Language,
				LANGUAGE_CHINESE);

		Configuration config = getResources().getConfiguration();
		Locale locale = config.locale;

		int systemLanguage = LANGUAGE_CHINESE;
		// Locale.equals compares language and country exactly, so only zh_CN counts as Chinese
		// here; zh_TW or a bare zh locale falls into the English branch.
		if (Locale.CHINA.equals(locale) == true) {
			systemLanguage = LANGUAGE_CHINESE;
		} else {
			systemLanguage = LANGUAGE_ENGLISH;
		}

		if (systemLanguage != mCurrentLanguage) {
			switchLanguage(mCurrentLanguage);
		}
	}

	/**
	 * Each loader falls back to the same defaults used in onCreate when nothing is stored: mode 2,
	 * strength 0 and MASSAGER_TIME_PREBUILT minutes.
	 */
	private int loadPrefsMassagerMode() {
		return mSharedPreferences.getInt(ProfileKey_MassagerMode, 2);
	}

	private int loadPrefsMassagerStrength() {
		return mSharedPreferences.getInt(ProfileKey_MassagerStrength, 0);
	}

	private int loadPrefsMassagerTime() {
		return mSharedPreferences.getInt(ProfileKey_MassagerTime,
				MASSAGER_TIME_PREBUILT);
	}

	/**
	 * commit writes synchronously and returns whether the write succeeded.
	 */
	private boolean savePrefMassageMode() {
		boolean isCommitSuccess = true;
		isCommitSuccess = mSharedPreferences.edit()
				.putInt(ProfileKey_MassagerMode, mModeSelected).commit();

		return isCommitSuccess;
	}

	/**
	 * Strength is reset to 0 before the write, so the stored strength is always 0 while mode and
	 * minutes keep their current values.
	 */
	private boolean savePrefsMassagerArgs() {
		boolean isCommitSuccess = true;
		
		mCurrentStrength = 0;
		
		isCommitSuccess = mSharedPreferences.edit()
				.putInt(ProfileKey_MassagerMode, mModeSelected)
				.putInt(ProfileKey_MassagerStrength, mCurrentStrength)
				.putInt(ProfileKey_MassagerTime, mSurplusTime).commit();
		return isCommitSuccess;
	}

	/**
	 * Binds the layout views and attaches the listeners. One click listener serves the back, link,
	 * language and strength buttons and switches on the view id; the timer ring gets the touch
	 * listener and the compass the item listener.
	 */
	private void findview() {
		mImgNavBack = (ImageView) findViewById(R.id.nav_back);

		mImgBatteryState = (ImageView) findViewById(R.id.massager_battery_state);
		mImgLinkState = (ImageView) findViewById(R.id.massager_link_state);
		mImgLogo = (ImageView) findViewById(R.id.massager_logo);
		mImgLanguageState = (ImageView) findViewById(R.id.language_switcher);

		mImgMassagerTimerSetup = (ImageView) findViewById(R.id.massager_timer_setup_img);
		mTextviewMassagerSurplusTimer = (TextView) findViewById(R.id.massager_surplus_timer_text);
		mImgStrengthState = (ImageView) findViewById(R.id.massager_strength_img);
		mTextviewMassagerStrength = (TextView) findViewById(R.id.massager_strength_text);
		mImgStrengthDuce = (ImageView) findViewById(R.id.btn_strength_reduce);
		mImgStrengthIncrease = (ImageView) findViewById(R.id.btn_strength_increase);	

		mOnClickListener = new MyOnClickListener();
		mImgNavBack.setOnClickListener(mOnClickListener);
		mImgLinkState.setOnClickListener(mOnClickListener);
		mImgLanguageState.setOnClickListener(mOnClickListener);
		mImgStrengthDuce.setOnClickListener(mOnClickListener);
		mImgStrengthIncrease.setOnClickListener(mOnClickListener);

		mTextviewMassagerSurplusTimer.setClickable(true);
		mTimeSetupViewOnTouchListener = new MyOnTouchListener();
		mImgMassagerTimerSetup.setOnTouchListener(mTimeSetupViewOnTouchListener);

		mCompassView = (CompassPointerImageView) findViewById(R.id.compass_pointer_img);
		mCompassCircleLayout = (CompassCircleLayout) findViewById(R.id.compass_circle_layout);
		mCompassCircleOnItemClickListener = new MyOnItemClickListener();
		mCompassCircleLayout.setOnItemClickListener(mCompassCircleOnItemClickListener);
		mImgModeSelected = (ImageView) findViewById(R.id.compass_center_tips_image);
		mTextviewModeName = (TextView) findViewById(R.id.compass_center_tips_text);
		
		// The button shows the language it will switch to, not the one in use.
		if (mCurrentLanguage == LANGUAGE_ENGLISH) {
			mImgLanguageState.setImageResource(R.drawable.btn_china);
		} else if (mCurrentLanguage == LANGUAGE_CHINESE) {
			mImgLanguageState.setImageResource(R.drawable.btn_english);
		}
	}

	private void updateLinkStateUI(boolean isLink) {
		if (mImgLinkState != null) {
			if (isLink == true) {
				mImgLinkState.setImageResource(R.drawable.ico_connect);
			} else {
				mImgLinkState.setImageResource(R.drawable.ico_disconnect);
			}
		}
	}

	/**
	 * Converts a device mode code into a compass position. This is the inverse of the table in
	 * MyOnItemClickListener: mode 1 gives position 6, drawn at 6 * 45 = 270 degrees with
	 * MASSAGER_MODE_RES_ID[6], the stroke image, and tapping position 6 gives mode 1 back.
	 */
	private void updateModeSelectorUI(int mode) {
		// 位置即罗盘上的序号（对应 MASSAGER_MODE_RES_ID），每格 45 度
		int selectPosition = 5;
		String strModeName = getString(R.string.mode_massage);

		switch (mode) {
		case 0:
			selectPosition = 2; // 针灸
			strModeName = getString(R.string.mode_acupuncture);
			break;
		case 1:
			selectPosition = 6; // 敲击
			strModeName = getString(R.string.mode_stroke);
			break;
		case 2:
			selectPosition = 5; // 按摩
			strModeName = getString(R.string.mode_massage);
			break;
		case 3:
			selectPosition = 3; // 拔罐
			strModeName = getString(R.string.mode_cupping);
			break;
		case 4:
			selectPosition = 0; // 正骨
			strModeName = getString(R.string.mode_manipulation);
			break;
		case 5:
			selectPosition = 1; // 刮痧
			strModeName = getString(R.string.mode_scraping);
			break;
		case 6:
			selectPosition = 4; // 揉捏
			strModeName = getString(R.string.mode_malaxate);
			break;
		case 7:
			selectPosition = 7; // 指压
			strModeName = getString(R.string.mode_shiatsu);
			break;
		// An unknown mode code leaves the massage position 5 and its name in place.
		default:
			break;
		}

		float angle = selectPosition * 45;
		if (mCompassView != null) {
			mCompassView.setAngle(angle);
		}

		if (mImgModeSelected != null) {
			mImgModeSelected
					.setImageResource(MASSAGER_MODE_RES_ID[selectPosition]);
		}
		if (mTextviewModeName != null) {
			mTextviewModeName.setText(strModeName);
		}
	}

	private void updateTimeSelectorUI(int mins) {
		updateTimerSetupView(mins);
		updateSurplusTimeTextview(mins);
	}

	/**
	 * Out-of-range values are ignored so that STRENGTH_RES_ID is never indexed outside 0..15; the
	 * previous image and text stay on screen.
	 */
	private void updateStrengthSelectorUI(int strength) {
		if (strength < 0 || strength > 15) {
			return;
		}
		
		updateStrengthImg(strength);
		updateStrengthText(strength);
	}

	/**
	 * Sets the resource locale and stores the choice. A language value other than the two
	 * constants changes neither, but the screen still restarts.
	 */
	private void switchLanguage(int language) {
		Resources res = getResources();
		Configuration config = res.getConfiguration();
		DisplayMetrics dm = res.getDisplayMetrics();

		if (language == LANGUAGE_CHINESE) {
			config.setLocale(Locale.CHINA);

			mSharedPreferences.edit().putInt(ProfileKey_Language, LANGUAGE_CHINESE)
					.commit();
		} else if (language == LANGUAGE_ENGLISH) {
			config.setLocale(Locale.ENGLISH);

			mSharedPreferences.edit()
					.putInt(ProfileKey_Language, LANGUAGE_ENGLISH).commit();
		}
		res.updateConfiguration(config, dm);

		// Finishing and starting a new instance makes the layout inflate again, so every string
		// and image is reloaded in the new locale.
		finish();
		Intent intent = new Intent(this, MassagerMainActivity.class);
		startActivity(intent);
	}

	private void updateStrengthImg(int strength) {
		if (strength < 0 || strength > 15) {
			return;
		}

		if (mImgStrengthState != null) {
			mImgStrengthState.setImageResource(STRENGTH_RES_ID[strength]);
		}
	}

	private void updateStrengthText(int strength) {
		if (mTextviewMassagerStrength != null) {
			mTextviewMassagerStrength.setText("" + strength);
		}
	}

	/**
	 * Maps the ring angle to minutes, then clamps. For example, 0 degrees gives 6, 240 gives 30,
	 * 260 gives 32 and is clamped to 30, 271 gives -1 and is clamped to 0, and 300 gives 2.
	 */
	private void setSurplusTimeOnTouchAngle(float onTouchAngle) {
		mSurplusTime = convertAngleToTime_11(onTouchAngle);
		
		if (mSurplusTime < 0) {
			mSurplusTime = 0;
		}
		if (mSurplusTime > 30) {
			mSurplusTime = 30;
		}

		updateTimeSelectorUI(mSurplusTime);
	}

	/**
	 * For example, 10 minutes gives step 5, 11 gives 6 and 30 gives 15; negative minutes stay on
	 * step 0.
	 */
	private void updateTimerSetupView(int mins) {
		int min = mins;

		// (min+1)/2 取整，限制在 0-15 之间
		int rotateStep =  (min + 1) / 2;
		if (rotateStep < 0) {
			rotateStep = 0;
		}
		if (rotateStep > 15) {
			rotateStep = 15;
		}

		if (mImgMassagerTimerSetup != null) {
			mImgMassagerTimerSetup.setImageResource(TIMER_SETUP_ROTATION_RES[rotateStep]);
		}
	}

	/**
	 * Odd minutes are shown rounded up to the next even number, e.g. 7 shows 8, matching the ring
	 * image, which also advances in two-minute steps.
	 */
	private void updateSurplusTimeTextview(int mins) {
		int show_time = mins;
		if (show_time % 2 == 0) {
			if (mTextviewMassagerSurplusTimer != null) {
				mTextviewMassagerSurplusTimer.setText(show_time + "");
			}
		} else {
			show_time += 1;
			
			if (mTextviewMassagerSurplusTimer != null) {
				mTextviewMassagerSurplusTimer.setText(show_time + "");
			}
		}
	}

	/**
	 * Returns 30 minus the ring mapping, counting in the opposite direction; for example, 0
	 * degrees gives 30 - 6 = 24.
	 */
	private int convertAngleToTime(float angle) {
		int time = MASSAGER_TIME_PREBUILT;

		time = 30 - convertAngleToTime_11(angle);

		return time;
	}

	/**
	 * Angles run clockwise from the right-hand side because screen y grows downward, so 270
	 * degrees is the top. Above 270 the minutes start near zero, (angle - 280) / 10 rounded, so
	 * 300 gives 2. Up to 270 they continue from 6, so 90 gives 15 and 240 gives 30. The 270 to 280
	 * gap yields -1 or 0.
	 */
	private int convertAngleToTime_11(float angle) {
		int min = MASSAGER_TIME_PREBUILT;

		if (angle > 270) {
			min = Math.round((angle - 280) / 10);
		} else {
			min = 6 + Math.round(angle / 10);
		}

		return min;
	}

	/**
	 * Uses the view centre as the ring centre. For the quadrant that the rounded angle falls in, a
	 * touch that reaches or passes the ring point at that angle in either coordinate counts as
	 * outside the ring, and the previous angle is returned unchanged, so dragging off the ring
	 * does not move the timer. Only accepted angles are remembered.
	 */
	public float getAngle(float xTouch, float yTouch) {
		float angle = getAngle(mRotationWidth / 2, mRotationHeight / 2, xTouch, yTouch);
		// 该角度方向上半径处的点
		float[] locus = getLocus(mRotationWidth / 2, mRotationHeight / 2, angle, mActionradius);
		// 触点超出半径时保持上一个角度
		if (angle >= 0 && angle <= 90) {
			if (xTouch >= locus[0] || yTouch >= locus[1]) {
				return mLastAngle;
			}
		} else if (angle > 90 && angle <= 180) {
			if (xTouch <= locus[0] || yTouch >= locus[1]) {
				return mLastAngle;
			}
		} else if (angle > 180 && angle <= 270) {
			if (xTouch <= locus[0] || yTouch <= locus[1]) {
				return mLastAngle;
			}
		} else if (angle > 270 && angle <= 360) {
			if (xTouch >= locus[0] || yTouch <= locus[1]) {
				return mLastAngle;
			}
		}
		mLastAngle = angle;
		return mLastAngle;
	}

	/**
	 * Returns the direction from the first point to the second in whole degrees, 0 to 360, growing
	 * clockwise on screen. atan only covers -90 to 90 degrees, so points with a negative x offset
	 * get 180 added and those with a positive x and negative y get 360 added; for example, dx =
	 * -10, dy = 10 gives -45 + 180 = 135. Rounding can yield exactly 360 just below the positive x
	 * axis.
	 */
	public float getAngle(float firstX, float firstY, float twoX, float twoY) {
		float x = twoX - firstX;
		float y = twoY - firstY;
		double inRayAtan;
		if (x != 0) {
			float tan = y / x;
			inRayAtan = Math.atan(tan);
			if (x > 0 && y >= 0) {
			} else if (x > 0 && y < 0) {
				inRayAtan = Math.PI * 2 + inRayAtan;
			} else if (x < 0 && y > 0) {
				inRayAtan = Math.PI + inRayAtan;
			} else if (x < 0 && y <= 0) {
				inRayAtan = Math.PI + inRayAtan;
			}
		} else {
			// A vertical offset alone gives 90 for a point below and 270 for a point above; a
			// touch exactly on the centre also gives 270.
			if (y > 0) {
				inRayAtan = Math.PI * 0.5;
			} else {
				inRayAtan = Math.PI * 1.5;
			}
		}
		// 将原始的弧度转成角度
		double angle = Math.toDegrees(inRayAtan);
		return (float) Math.rint(angle);

	}

	/**
	 * Inverse of getAngle with the same clockwise screen convention: the point at the given radius
	 * and angle around the centre.
	 */
	public float[] getLocus(int circleX, int circleY, float angle,
			float actionradius) {
		float[] cartesian = new float[2];

		double radian = Math.toRadians(angle);

		cartesian[0] = (float) (actionradius * Math.cos(radian)) + circleX;
		cartesian[1] = (float) (actionradius * Math.sin(radian)) + circleY;
		return cartesian;
	}

	/**
	 * Returns true only when an adapter exists and is already on. When it is off, the system
	 * enable request starts and the method returns false; a missing adapter returns false without
	 * any request.
	 */
	private boolean enableBt() {
		boolean flag = false;
		if (mBluetoothAdapter != null) {
			if (!mBluetoothAdapter.isEnabled()) {
				Intent leEableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(leEableIntent, REQUEST_ENABLE_BT);
			} else {
				flag = true;
			}
		}

		return flag;
	}

	/**
	 * A scan already in progress only needs its dialog shown; otherwise a new scan starts, and the
	 * dialog is opened by the handler's MSG_SCANNING case.
	 */
	private void findBLE() {
		if (mBleCommonInstance.isScanning() == true) {
			// show BLE Scan Dialog
			startLoadScanDialog();
		} else {
			mBleCommonInstance.scanLeDevice(true);
		}
	}

	/**
	 * Only one progress dialog exists at a time, and the back key cannot dismiss it; it stays
	 * until destroyAuthenticateDialog or a handler case closes it.
	 */
	private void startAuthenticateDialog() {
		if (mAuthenticateDialog == null)
		{
			mAuthenticateDialog = new ProgressDialog(MassagerMainActivity.this);
			mAuthenticateDialog.setMessage(getString(R.string.authenticating));
			mAuthenticateDialog.setCancelable(false);
			mAuthenticateDialog.show();
		}
	}

	private void destroyAuthenticateDialog()
	{
		if (mAuthenticateDialog != null)
		{
			mAuthenticateDialog.cancel();
			mAuthenticateDialog = null;
		}
	}

	/**
	 * The scan dialog has a single cancel button, and pressing it also closes the whole screen,
	 * since there is nothing to control without a device.
	 */
	private AlertDialog createDialogBleScan(final Context context,
			View customTitleView, View customListView) {
		Builder builder = new Builder(context);
		builder.setCustomTitle(customTitleView);
		builder.setView(customListView);
		builder.setNegativeButton(getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLeDeviceListAdapter != null) {
					mLeDeviceListAdapter.clear();
				}
			}
		});
		builder.setCancelable(false); // 禁止点击后退按键取消
		
		return builder.create();
	}

	/**
	 * Builds the dialog once, with a custom title holding the status text and spinner and a list
	 * backed by a new adapter; later calls while it exists do nothing. The adapter created here is
	 * the one that MSG_SCAN_DEVICE fills.
	 */
	private void startLoadScanDialog() {
		if (mLeScanDialog == null) {
			Log.i(TAG, "startLoadScanDialog-->");
			
			titleView = LayoutInflater.from(this).inflate(
					R.layout.custom_scan_dialog_title, null);
			mLeScanTitle = (TextView) titleView
					.findViewById(R.id.ble_scan_title);
			mLeScanProgressBar = (ProgressBar) titleView
					.findViewById(R.id.ble_scan_progressbar);
			mLeDeviceListview = new ListView(this);

			mLeDeviceListAdapter = new LeDeviceListAdapter(this);
			mLeDeviceOnItemClickLitener = new MyBleDeviceListOnItemClickListener();
			mLeDeviceListview.setAdapter(mLeDeviceListAdapter); // 添加数据源
			mLeDeviceListview.setOnItemClickListener(mLeDeviceOnItemClickLitener);

			mLeScanDialog = createDialogBleScan(MassagerMainActivity.this,
					titleView, mLeDeviceListview);
			mLeScanDialog.show();
		}
	}

	/**
	 * Fields are cleared before cancelling, so by the time the dialog's cancel listener runs the
	 * adapter field is already null and the list is not cleared. The method can be called with no
	 * dialog open.
	 */
	private void destroyScanDialog() {
		Log.i(TAG, "destroyScanDialog-->");
		
		titleView = null;
		mLeScanTitle = null;
		mLeScanProgressBar = null;
		mLeDeviceListview = null;
		mLeDeviceListAdapter = null;

		if (mLeScanDialog != null) {
			mLeScanDialog.cancel();
		}
		mLeScanDialog = null;
	}

	/**
	 * Each 25 units of arg1 is one icon step: 0 to 24 shows the empty icon, 25 to 49 step one, 50
	 * to 74 step two, and 75 or more, including 100 (level 4), the full icon. The handler was
	 * created on the main thread, so runOnUiThread runs the update at once.
	 */
	private void updateBatteryUI(int battery) {
		Log.i(TAG, "updateBatteryUI--" + battery);

		int dis = battery / 25;

		final int level = dis;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mImgBatteryState != null) {
					switch (level) {
					case 0:
						mImgBatteryState
								.setImageResource(R.drawable.ico_electricity_0);
						break;
					case 1:
						mImgBatteryState
								.setImageResource(R.drawable.ico_electricity_01);
						break;
					case 2:
						mImgBatteryState
								.setImageResource(R.drawable.ico_electricity_02);
						break;
					default:
						mImgBatteryState
								.setImageResource(R.drawable.ico_electricity_03);
						break;
					}
				}
			}
		});
	}

	/**
	 * Picking a device stops the scan, asks the shared instance to connect to its address and
	 * closes the list. Progress then arrives as handler messages such as MSG_CONNECTING.
	 */
	private class MyBleDeviceListOnItemClickListener implements
			OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (mBleCommonInstance != null) {
				mBleCommonInstance.scanLeDevice(false);
			}
			
			// The list position indexes the adapter built in startLoadScanDialog, which still
			// exists here because the dialog is only destroyed afterwards.
			BluetoothDevice device = mLeDeviceListAdapter.getDevice(position);
			String address = device.getAddress();

			if (mBleCommonInstance != null) {
				mBleCommonInstance.connect(address);
			}

			destroyScanDialog();
		}
	}

	private class MyOnClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.nav_back:
				finish();
				break;
			case R.id.language_switcher:
				// The new language's button image is set before switchLanguage, which restarts the
				// screen.
				mCurrentStrength = 0;
				if (mCurrentLanguage == LANGUAGE_ENGLISH) {
					mImgLanguageState
							.setImageResource(R.drawable.btn_language_china);
					mCurrentLanguage = LANGUAGE_CHINESE;
				} else if (mCurrentLanguage == LANGUAGE_CHINESE) {
					mImgLanguageState
							.setImageResource(R.drawable.btn_language_english);
					mCurrentLanguage = LANGUAGE_ENGLISH;
				}
				switchLanguage(mCurrentLanguage);
				break;
			case R.id.btn_strength_reduce:
				// Without a connection the button only shows a message, and neither the field nor
				// the device changes.
				if (isConnected == false) {
					Toast.makeText(MassagerMainActivity.this, getString(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();
					break;
				}
				
				// The screen is updated first, then the clamped level is sent to the device;
				// pressing at 0 resends 0.
				mCurrentStrength = mCurrentStrength - 1;
				if (mCurrentStrength <= 0) {
					mCurrentStrength = 0;
				}
				updateStrengthSelectorUI(mCurrentStrength);

				mBleCommonInstance.setMassagerStrength(mCurrentStrength);
				break;
			case R.id.btn_strength_increase:
				if (isConnected == false) {
					Toast.makeText(MassagerMainActivity.this, getString(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();
					break;
				}
				
				mCurrentStrength = mCurrentStrength + 1;
				// Capped at 15, the highest index of STRENGTH_RES_ID.
				if (mCurrentStrength >= 15) {
					mCurrentStrength = 15;
				}
				updateStrengthSelectorUI(mCurrentStrength);

				mBleCommonInstance.setMassagerStrength(mCurrentStrength);
				break;
			}
		};
	};

	/**
	 * Down and move events only change the minutes on screen. The value is sent to the device
	 * once, on release, so a drag does not send a command per move; a cancelled gesture sends
	 * nothing.
	 */
	private class MyOnTouchListener implements OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (readOnce) {
				mRotationWidth = v.getWidth();
				mRotationHeight = v.getHeight();
				mActionradius = mRotationWidth / 2;
				readOnce = false;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mLastDownX = event.getX();
				mLastDownY = event.getY();
				float angleDown = getAngle(mLastDownX, mLastDownY);
				setSurplusTimeOnTouchAngle(angleDown);
				break;
			case MotionEvent.ACTION_MOVE:
				mLastDownX = event.getX();
				mLastDownY = event.getY();
				float anglemove = getAngle(mLastDownX, mLastDownY);
				setSurplusTimeOnTouchAngle(anglemove);
				break;
			case MotionEvent.ACTION_UP:
				// Sends the minutes last stored by setSurplusTimeOnTouchAngle, already clamped to
				// 0..30.
				mBleCommonInstance.setMassagerTime(mSurplusTime);
				break;
			}
			
			// Consuming every event, including the down event, keeps the following move and up
			// events coming to this listener.
			return true;
		}

	};

	/**
	 * Turns the pointer toward the tapped item's own angle and shows its image and name, then
	 * converts the compass position to a device mode code.
	 */
	private class MyOnItemClickListener implements CompassCircleLayout.OnItemClickListener{

		@Override
		public void onItemClick(View view, int position, long id, String name) {
			CircleImageView ciview = (CircleImageView) view;
			float angle = ciview.getAngle();
			if (mCompassView != null) {
				mCompassView.setAngle(angle);
			}
			
			// The position is bounds-checked because it indexes the eight-entry image array
			// directly.
			if (mImgModeSelected != null && position < MASSAGER_MODE_RES_ID.length && position >= 0) {
				mImgModeSelected.setImageResource(MASSAGER_MODE_RES_ID[position]);
			}
			if (mTextviewModeName != null && name != null) {
				mTextviewModeName.setText(name);
			}
			
			Log.i(TAG,
					"CompassCircle.angle,position,name-->" + angle + ", "
							+ position + ", " + name);
			// 罗盘位置转换为设备模式
			switch (position) {
			case 0: // 正骨
				mModeSelected = 4;
				break;
			case 1: // 刮痧
				mModeSelected = 5;
				break;
			case 2: // 针灸
				mModeSelected = 0;
				break;
			case 3: // 拔罐
				mModeSelected = 3;
				break;
			case 4: // 揉捏
				mModeSelected = 6;
				break;
			case 5: // 按摩
				mModeSelected = 2;
				break;
			case 6: // 敲击
				mModeSelected = 1;
				break;
			case 7: // 指压
				mModeSelected = 7;
				break;
			}
			
			// A valid pick restarts the session from fixed defaults, 10 minutes and strength 0, on
			// screen and on the device. Mode, strength and time are sent in that order; a position
			// outside 0..7 sends nothing and keeps the previous mode.
			if (position>=0 && position < 8) {
				mSurplusTime = MASSAGER_TIME_PREBUILT;
				mCurrentStrength = 0;
				
				updateStrengthSelectorUI(mCurrentStrength);
				updateTimeSelectorUI(mSurplusTime);
				
				mBleCommonInstance.setMassagerMode(mModeSelected);
				mBleCommonInstance.setMassagerStrength(mCurrentStrength);
				mBleCommonInstance.setMassagerTime(mSurplusTime);
			}
		}
		
	}
	
	/**
	 * Receives the event codes above from BleCommonInstance on the main thread and turns them into
	 * dialog and view changes; values travel in arg1, and scanned devices in obj.
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;

			Log.i(TAG, "MyHandler.handleMessage-->what=" + what);
			
			// Messages that arrive after this screen unregistered are ignored, so no dialog or
			// view of a destroyed activity is touched.
			if (isRemoveHandler == true){
				return;
			}
			
			switch (what) {
			// Opens the scan dialog if needed, then shows the scanning title and spinner.
			case MSG_SCANNING: {
				startLoadScanDialog();
				if (mLeScanTitle != null) {
					mLeScanTitle.setText(getString(R.string.ble_scanning));
				}
				if (mLeScanProgressBar != null) {
					mLeScanProgressBar.setVisibility(View.VISIBLE);
				}
			}
				break;

			case MSG_SCAN_DEVICE: {
				final BluetoothDevice device = (BluetoothDevice) msg.obj;
				if (mLeDeviceListAdapter != null) {
					// The list is redrawn only when addDevice reports a change; otherwise it stays
					// as it is.
					boolean isAdd = mLeDeviceListAdapter.addDevice(device);
					if (isAdd == true) {
						mLeDeviceListAdapter.notifyDataSetChanged();
					}
				}
			} 
			break;

			// Scanning has ended, but the dialog stays open with its results so the user can still
			// pick a device.
			case MSG_SCAN_FINISH: {
				if (mLeScanTitle != null) {
					mLeScanTitle.setText(getString(R.string.ble_scan_result));
				}
				if (mLeScanProgressBar != null) {
					mLeScanProgressBar.setVisibility(View.INVISIBLE);
				}
			} 
			break;

			case MSG_SCAN_STOP: {
				mBleCommonInstance.scanLeDevice(false);
				destroyScanDialog();
			}
				break;

			case MSG_AUTHENTICATE_START:
			{
				startAuthenticateDialog();
			}
				break;
				
			// Authentication has finished either way, so both dialogs close first. Success marks
			// the link as connected; failure drops the connection and starts scanning again so
			// another device can be chosen.
			case MSG_AUTHENTICATE_END:
			{
				destroyScanDialog();
				destroyAuthenticateDialog();

				if(mBleCommonInstance.isAuthenticated()) {					
					Toast.makeText(MassagerMainActivity.this, getString(R.string.ble_connected), Toast.LENGTH_SHORT).show();
					
					isConnected = true;
					updateLinkStateUI(isConnected);
				} else {
					mBleCommonInstance.disconnect();
					mBleCommonInstance.close();
					
					findBLE();
					
					break;
				}				
			}
				break;

			case MSG_CONNECTED: {
			}
				break;
			// The scan list is replaced by the authentication progress dialog while the connection
			// is set up.
			case MSG_CONNECTING: {
				destroyScanDialog();				
				startAuthenticateDialog();
			}
				break;

			// Losing the link closes the screen after the message, rather than leaving controls
			// that cannot reach the device.
			case MSG_DISCONNECTED: {
				Toast.makeText(MassagerMainActivity.this, getString(R.string.ble_disconnect), Toast.LENGTH_SHORT).show();

				isConnected = false;
				updateLinkStateUI(isConnected);
				destroyAuthenticateDialog();

				finish();
			}
				break;

			// arg1 is the remaining minutes reported by the device; at zero the strength display
			// also returns to 0.
			case MSG_COUNTDOWN: {
				int time = msg.arg1;
				mSurplusTime = time;
				updateTimeSelectorUI(mSurplusTime);
				
				if (mSurplusTime == 0) {
					mCurrentStrength = 0;
					updateStrengthSelectorUI(mCurrentStrength);
				}
			}
				break;

			case MSG_UPDATE_MODE: {
				mModeSelected = msg.arg1;
				updateModeSelectorUI(mModeSelected);
			}
				break;

			// A value outside 0..15 is stored in the field, but the strength views keep their
			// previous state.
			case MSG_UPDATE_STRENGTH: {
				mCurrentStrength = msg.arg1;
				updateStrengthSelectorUI(mCurrentStrength);
			}
				break;

			case MSG_UPDATE_TIME: {
				mSurplusTime = msg.arg1;
				updateTimeSelectorUI(mSurplusTime);
			}
				break;

			// The raw level in arg1 is mapped to an icon by updateBatteryUI.
			case MSG_UPDATE_BATTERY: {
				int battery = msg.arg1;
				updateBatteryUI(battery);
			}
				break;

			case MSG_BT_EXCEPTION: {
				Toast.makeText(MassagerMainActivity.this, getString(R.string.bt_exception), Toast.LENGTH_LONG).show();
			}
				break;

			default: {
			}
				break;
			}
		};
	}
}
