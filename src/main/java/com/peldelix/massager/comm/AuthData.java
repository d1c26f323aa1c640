/*
 * Builds and checks a two-step authentication exchange. resetRandomDatas fills a 14-byte random
 * payload and splits it into 4 seed bytes and 10 non-seed bytes at positions taken from the
 * nibbles of the two-byte head. getRandomDatas returns head plus payload, and
 * generate10NonSeedDataCheck derives 10 check bytes with a nibble-table CRC-16 over each non-seed
 * byte followed by the seed. All state sits in one shared instance, so calls must follow that
 * order, and a new reset overwrites the previous exchange.
 */
package com.peldelix.massager.comm;

import java.security.SecureRandom;
import java.util.Arrays;

import zff.util.log.LogOutput;

public class AuthData {
	private static AuthData mInstance = new AuthData();
	private final byte[] PAYLOAD_TEST = {
		(byte)0x17, (byte)0xa1, (byte)0x25, (byte)0x89, (byte)0xc7,
		(byte)0x0b, (byte)0x23, (byte)0x66, (byte)0xf2, (byte)0xbc, 
		(byte)0x7f, (byte)0x98, (byte)0xb5, (byte)0x3e
	};
	
	/**
	 * mCheckData is refilled in place and returned by reference, so an array obtained from an
	 * earlier generate call changes on the next one.
	 */
	private byte[]
			mHeadData = {
		(byte)0x85, (byte)0x2a	
	},
			mPayloadData = new byte[14],
			mSeedData = new byte[4],
			mNonSeedData = new byte[10],
			mCheckData = new byte[10];
	
	private int
			mLocate1 = -1,
			mLocate2 = -1,
			mLocate3 = -1,
			mLocate4 = -1;
	
	private AuthData() {
		
	}
	
	public static AuthData getInstance() {
		return mInstance;
	}
	
	/**
	 * Order matters: the locate positions must be computed before separatePayloadDatas indexes the
	 * fresh payload with them.
	 */
	public void resetRandomDatas() {
		generateRandomPayload();
		generateLocateData();
		separatePayloadDatas();
	}
	
	/**
	 * Returns 16 bytes: the two head bytes, then the 14 payload bytes.
	 */
	public byte[] getRandomDatas() {
		byte[] data = new byte[2 + PAYLOAD_TEST.length];
		
		data[0] = mHeadData[0];
		data[1] = mHeadData[1];
		
		for (int i = 0, k = 2; i < PAYLOAD_TEST.length; i++ , k++) {
			data[k] = mPayloadData[i];
		}
		
		return data;
	}
	
	/**
	 * Compares only the first 10 bytes of data against the last generated check, so extra trailing
	 * bytes are ignored and a shorter array fails. It means nothing until
	 * generate10NonSeedDataCheck has run.
	 */
	public boolean compare10NonSeedDataCheck(byte[] data) {
		if (data.length >= mCheckData.length) {
			for (int i = 0; i < mCheckData.length; i++) {
				if (mCheckData[i] != data[i]) {
					return false;
				}
			}
		
			return true;
		}
		else 
			return false;
	}
	
	public boolean compareArrayData(byte[] data1, byte[] data2) {
		return Arrays.equals(data1, data2);
	}
	
	/**
	 * Both setters store the given array itself, not a copy. generate10NonSeedDataCheck reads at
	 * least 10 non-seed bytes, while the seed may be any length.
	 */
	public void setSeedData(byte[] seed) {
		mSeedData = seed;
	}
	
	public void setNonSeedData(byte[] nonseed) {
		mNonSeedData = nonseed;
	}
	
	public byte[] getSeedData() {
		return mSeedData;
	}
	
	public byte[] getNonSeedData() {
		return mNonSeedData;
	}
	
	public byte[] generate10NonSeedDataCheck() {
		StringBuilder sb1 = new StringBuilder(mSeedData.length);
		for (byte b : mSeedData) {
			sb1.append(String.format("%02X ", b));
		}
		mLog.i(TAG , "mSeedData-->" + sb1);
		
		StringBuilder sb2 = new StringBuilder(mNonSeedData.length);
		for (byte b : mNonSeedData) {
			sb2.append(String.format("%02X ", b));
		}
		mLog.i(TAG , "mNonSeedData-->" + sb2);
		
		// Each check byte is the low byte of a CRC restarted at 0 and fed one non-seed byte, then
		// every seed byte. The 10 outputs therefore differ only in their first input byte.
		for (int i = 0; i < mCheckData.length; i++) {
			resetCRC16();
			F_CalcCRCDataValue(mNonSeedData[i]);
			
			for (int j = 0; j < mSeedData.length; j++) {
				F_CalcCRCDataValue(mSeedData[j]);
			}
			
			byte b = (byte) (crc16Value & 0xff);
			mCheckData[i] = b;
		}
		
		StringBuilder sb = new StringBuilder(mCheckData.length);
		for (byte b : mCheckData) {
			sb.append(String.format("%02X ", b));
		}
		mLog.i(TAG , "generate10CheckData-->" + sb);
		
		return mCheckData;
	}
	
	
	private void separatePayloadDatas() {
		mSeedData = new byte[4];
		mNonSeedData = new byte[10];
		
		mSeedData[0] = mPayloadData[mLocate1];
		mSeedData[1] = mPayloadData[mLocate2];
		mSeedData[2] = mPayloadData[mLocate3];
		mSeedData[3] = mPayloadData[mLocate4];
		
		int len = mPayloadData.length,
				nonLen = mNonSeedData.length;
		
		for (int i = 0, k = 0; i < len; i++) {
			// Skips the seed positions. If two positions repeat, more than 10 bytes remain, and
			// the k guard drops the excess instead of overrunning mNonSeedData.
			if (i == mLocate1 || i == mLocate2 || i == mLocate3 || i == mLocate4) {
				
			}
			else {
				if (k < nonLen) {
					mNonSeedData[k] = mPayloadData[i];
				}
				k++;
			}
		}
	}
	
	private void generateLocateData() {
		// Each head nibble minus 2 becomes a payload index, e.g. 0x85 gives 8-2=6 and 5-2=3. Every
		// nibble must lie between 2 and 15 for its index to fall inside the 14-byte payload.
		mLocate1 = (mHeadData[0] & 0xf0) >> 4;
		mLocate2 = ((mHeadData[0] & 0xf));
		mLocate3 = (mHeadData[1] & 0xf0) >> 4;
		mLocate4 = (mHeadData[1] & 0xf);
		
		// locate as array start as 0
		mLocate1 -= 2;
		mLocate2 -= 2;
		mLocate3 -= 2;
		mLocate4 -= 2;
	}
	
	private void generateRandomPayload() {
		mPayloadData = new byte[PAYLOAD_TEST.length];
		new SecureRandom().nextBytes(mPayloadData);
	}

private int crc16Value = 0;
private int[] Tab_CRCCalTable = {
		/* 0     1      2      3      4      5      6      7   */
		 0x0000, 0x1021, 0x2042, 0x3063, 0x4084, 0x50A5, 0x60C6, 0x70E7,
		0x8108, 0x9129, 0xA14A, 0xB16B, 0xC18C, 0xD1AD, 0xE1CE, 0xF1EF,
		};

private int[]testData= {
	0xa1,0x23,0x89,0x17,0xf2
};

private void  resetCRC16()
{
  crc16Value = 0;
}

// CRC-16 update, one nibble at a time via the 16-entry table
private void F_CalcCRCDataValue(byte input_crc)
{
int   con;
int  temp0;

  con = input_crc & 0xFF;
  temp0 = crc16Value >> 12;
  crc16Value <<= 4;
  crc16Value ^= Tab_CRCCalTable[(temp0 ^ (con >> 4))];
  // Masking to 16 bits keeps crc16Value >> 12 within 0 to 15, so XOR with a nibble always indexes
  // inside the table.
  crc16Value &= 0xFFFF;
  temp0 = crc16Value >> 12;
  crc16Value <<= 4;
  crc16Value ^= Tab_CRCCalTable[(temp0 ^ (con & 0x0f))];
  crc16Value &= 0xFFFF;
}

private LogOutput mLog = new LogOutput(false);
private final String TAG = "AuthData";	
}
