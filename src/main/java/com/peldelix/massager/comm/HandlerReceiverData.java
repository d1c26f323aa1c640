/*
 * Parses a notification frame from the device: byte 0 must be 0xa2, byte 1 sets msg, and the bytes
 * after it fill a new result object for power-setup, battery or turn-off messages. Each parse
 * replaces only the object for its own message type and leaves the others as they were, so callers
 * check msg before reading a result.
 */
package com.peldelix.massager.comm;

public class HandlerReceiverData {
	public static final int MSG_STX = 0xa2,
			MSG_MODE = 1,
			MSG_STRENGTH = 2,
			MSG_TIME = 3,
			MSG_POWER = 4,
			MSG_AUTH_1 = 5,
			MSG_AUTH_2 = 6,
			MSG_BATTERY = 7,
			MSG_TURNOFF_MASSAGER = 8;
	
	private final static int 
			POWER_OFF = 0,
			POWER_ON = 1;
	
	public int msg = 0;
	public byte[] payload = null;
	
	public class BatteryAndArgsData {
		public static final int DATA_LENGTH = 4;
		public boolean isHasMassagerArgs = false;
		public int battery = 0, mode = 0, strength = 0, time = 10;
	}
	
	public class TurnOffMassagerData {
		public static final int DATA_LENGTH = 1;
		public boolean isTurnoffMassager = false;
	}
	
	public class ArgsSetupResult {
		public static final int DATA_LENGTH = 3;
		public int mode = 0, strength = 0, time = 0;
		
	}
	
	public BatteryAndArgsData mBatteryData = null;
	public ArgsSetupResult mArgsResult = null;
	public TurnOffMassagerData mTurnoffData = null;
	
	public HandlerReceiverData() {
		
	}
	
	
	/**
	 * A frame shorter than 2 bytes, or with another first byte, leaves msg and all results
	 * unchanged; len counts the payload bytes after the two header bytes. Example: {0xa2, 0x07,
	 * 0x50} sets msg 7 and battery 80, with isHasMassagerArgs false and the default time of 10
	 * kept.
	 */
	public void handlerData(byte[] data) {
		int len = data.length;
		if (len >= 1) {
			if ((data[0] & 0xff) == MSG_STX) {
				--len;
				if (len >= 1) {
					msg = data[1] & 0xff;
					--len;
					switch (msg) {
					case MSG_POWER:
						if (len >= ArgsSetupResult.DATA_LENGTH ) {
							int mode = data[2] & 0xff,
									strength = data[3] & 0xff,
									time = data[4] & 0xff;
							
							mArgsResult = new ArgsSetupResult();
							
							mArgsResult.mode = mode;
							mArgsResult.strength = strength;
							mArgsResult.time = time;
						}
						break;
					case MSG_BATTERY:
						if (len >= 1) {
							// battery values
							int battery = data[2] & 0xff;
							
							mBatteryData = new BatteryAndArgsData();
							mBatteryData.battery = battery;
							
							// Mode, strength and time follow the battery only when at least 4
							// payload bytes arrived, which reading data[3] to data[5] needs.
							if (len >= BatteryAndArgsData.DATA_LENGTH) {
								mBatteryData.isHasMassagerArgs = true;
								
								//handler massager args data
								int mode = data[3] & 0xff,
										strength = data[4] & 0xff,
										time = data[5] & 0xff;
								
								mBatteryData.mode = mode;
								mBatteryData.strength = strength;
								mBatteryData.time = time;
							}
						}
						
						break;
					case MSG_TURNOFF_MASSAGER:
						if (len >= TurnOffMassagerData.DATA_LENGTH) {
							mTurnoffData = new TurnOffMassagerData();
							int turnOffValue = data[2] & 0xff;
							
							// Any value other than 0 leaves isTurnoffMassager false.
							if (turnOffValue == POWER_OFF) { //0-->power off ; 1-->power on
								mTurnoffData.isTurnoffMassager = true;
							}
						}
						break;
					}
				}
			}
		}
	}
	
	
	
	public final String TAG = "HandlerReceiverData";
}
