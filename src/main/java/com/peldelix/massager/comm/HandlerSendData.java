/*
 * Builds command frames for the device. Each frame starts with 0xa1 and a command byte, then its
 * arguments, each cast to a byte so values above 255 keep only their low 8 bits. Only the two
 * authentication frames end with a checkSum byte, and they take their contents from AuthData, so
 * resetRandomDatas must run before generateAuthRandomData.
 */
package com.peldelix.massager.comm;

public class HandlerSendData {
	private static final int
				STX = 0xa1,
				CMD_MODE = 1,
				CMD_STRENGTH = 2,
				CMD_TIME = 3,
				CMD_POWER = 4,
				CMD_AUTH_1 = 5,
				CMD_AUTH_2 = 6,
				CMD_REQUEST_BATTERY = 7,
				CMD_TURN_OFF_MASSAGER = 8,
				
				POWER_OFF = 0,
				POWER_ON = 1;
	
	
	
	/**
	 * Shares CMD_POWER with generatePowerDate; only the length, 5 bytes versus 3, differs.
	 */
	public static byte[] generateSetupData(int mode, int strength, int time) {
		byte[] buffer = {
				(byte)STX, (byte)CMD_POWER, (byte)mode, (byte)strength, (byte)time
		};
		
		return buffer;
	}
	
	public static byte[] generateModeDate(int mode) {
		byte[] buffer = {(byte)STX, (byte)CMD_MODE, (byte)mode };
		
		return buffer;
	}
	
	
	public static byte[] generateTimeData(int time) {
		byte[] buffer = {(byte)STX, (byte)CMD_TIME, (byte)time };
		
		return buffer;
	}
	
	public static byte[] generateStrengthData(int strength) {
		byte[] buffer = {(byte)STX, (byte)CMD_STRENGTH, (byte)strength };
		
		return buffer;
	}
	
	public static byte[] requestBattery() {
		byte[] buffer = {(byte)STX, (byte)CMD_REQUEST_BATTERY};
		
		return buffer;
	}
	
	public static byte[] generateTurnoffMassagerData() {
		byte[] buffer = {(byte)STX, (byte)CMD_TURN_OFF_MASSAGER};
		return buffer;
	}
	
	
	public static byte[] generatePowerDate(boolean isPowerOn) {
		byte[] buffer = new byte[3];
		
		buffer[0] = (byte) STX;
		buffer[1] = (byte) CMD_POWER;
		
		if (isPowerOn) {
			buffer[2] = (byte)POWER_ON; /* 0-->power off;   1-->power on */
		}
		else {
			buffer[2] = (byte)POWER_OFF; /* 0-->power off;   1-->power on */
		}
		
		return buffer;
	}
	
	public static byte[] generateAuthRandomData(AuthData auth) {
		// 19 bytes: 2 header, 16 from getRandomDatas, 1 checksum. The last byte is still 0 when
		// checkSum runs, so it adds nothing to the sum.
		byte[] buffer = new byte[19];
	
		buffer[0] = (byte) STX;
		buffer[1] = (byte) CMD_AUTH_1;
		
		byte[] rd = auth.getRandomDatas();
		System.arraycopy(rd, 0, buffer, 2, rd.length);
			
		buffer[buffer.length - 1] = checkSum(buffer);
		
		return buffer;
	}
	
	public static byte[] genearteAuthConfirm(AuthData auth) {
		// 13 bytes: 2 header, 10 check bytes, 1 checksum. Generating here also refreshes the
		// stored check that compare10NonSeedDataCheck uses.
		byte[] buffer = new byte[13];
		
		buffer[0] = (byte) STX;
		buffer[1] = (byte) CMD_AUTH_2;
		
		byte[] cd = auth.generate10NonSeedDataCheck();
		System.arraycopy(cd, 0, buffer, 2, cd.length);
		
		buffer[buffer.length - 1] = checkSum(buffer);
		
		return buffer;
	}
	
	
	
	public static byte checkSum(byte[] data) {
		byte bt = 0;
		
		for (int i = 0; i < data.length; i++) {
			bt += data[i];
		}
		
		// The byte sum wraps mod 256, and 0x100 minus it makes all bytes plus the checksum total 0
		// mod 256. For example, a sum of 0x30 gives 0xD0, and 0x30+0xD0=0x100.
		return (byte) (0x100 - bt);
	}
}
