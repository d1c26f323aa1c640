/*
 * Checks the frames HandlerSendData builds, HandlerReceiverData's parsing of device frames, and
 * AuthData's challenge and check bytes. Frames the app sends start with 0xa1 and frames it parses
 * start with 0xa2, and the second byte names the message. The authentication tests share the
 * AuthData singleton, so each one resets or sets its seed data before asserting.
 */
package com.peldelix.massager.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The frames the app sends, the frames it parses and the authentication's check bytes. */
public class FramesTest {

	/**
	 * Expected generate10NonSeedDataCheck output for the four seeds and ten non-seeds set in
	 * theCheckIsTheCrcOfEachNonSeedWithTheSeeds, one byte per non-seed.
	 */
	private static final byte[] CHECK = { (byte) 0xd5, 0x03, (byte) 0x8c, 0x1f, (byte) 0xb9,
			(byte) 0xf5, (byte) 0x9f, 0x47, (byte) 0x89, (byte) 0xa6 };

	/**
	 * The cast narrows values above 127 to signed bytes, so the tests can write bytes as hex
	 * literals such as 0xa1.
	 */
	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}

	/**
	 * Adds the bytes as unsigned values modulo 256, so a frame that ends in a checksum sums to 0;
	 * for example 0xa1 + 0x5f = 0x100, which gives 0.
	 */
	private static int sum(byte[] frame) {
		int sum = 0;
		for (byte b : frame) {
			sum += b & 0xff;
		}
		return sum & 0xff;
	}

	@Test
	public void controlFrames() {
		assertArrayEquals(bytes(0xa1, 4, 3, 5, 20), HandlerSendData.generateSetupData(3, 5, 20));
		assertArrayEquals(bytes(0xa1, 1, 6), HandlerSendData.generateModeDate(6));
		assertArrayEquals(bytes(0xa1, 2, 15), HandlerSendData.generateStrengthData(15));
		assertArrayEquals(bytes(0xa1, 3, 30), HandlerSendData.generateTimeData(30));
		assertArrayEquals(bytes(0xa1, 7), HandlerSendData.requestBattery());
		assertArrayEquals(bytes(0xa1, 8), HandlerSendData.generateTurnoffMassagerData());
		// The power frames reuse message 4 but carry one byte, 1 for on and 0 for off.
		assertArrayEquals(bytes(0xa1, 4, 1), HandlerSendData.generatePowerDate(true));
		assertArrayEquals(bytes(0xa1, 4, 0), HandlerSendData.generatePowerDate(false));
	}

	@Test
	public void authFramesCarryAFreshChallengeAndTheCheckAndSumToZero() {
		AuthData auth = AuthData.getInstance();
		auth.resetRandomDatas();
		byte[] challenge = HandlerSendData.generateAuthRandomData(auth);
		// 19 = a1 05, two header bytes, 14 payload bytes and one trailing checksum byte.
		assertEquals(19, challenge.length);
		assertArrayEquals(bytes(0xa1, 5, 0x85, 0x2a), Arrays.copyOf(challenge, 4));
		assertEquals(0, sum(challenge));

		// The header 85 2a names payload bytes 6, 3, 0 and 8 as the seeds.
		byte[] payload = Arrays.copyOfRange(challenge, 4, 18);
		// The nibbles of 0x85 and 0x2a are 8, 5, 2 and 10; counted from the first header byte they
		// are payload indexes 6, 3, 0 and 8, in that order.
		assertArrayEquals(new byte[] { payload[6], payload[3], payload[0], payload[8] },
				auth.getSeedData());
		// The other ten payload bytes, in ascending order, are the non-seeds.
		assertArrayEquals(new byte[] { payload[1], payload[2], payload[4], payload[5], payload[7],
				payload[9], payload[10], payload[11], payload[12], payload[13] },
				auth.getNonSeedData());

		byte[] confirm = HandlerSendData.genearteAuthConfirm(auth);
		// 13 = a1 06, ten check bytes and one checksum byte.
		assertEquals(13, confirm.length);
		assertEquals(6, confirm[1]);
		assertArrayEquals(auth.generate10NonSeedDataCheck(), Arrays.copyOfRange(confirm, 2, 12));
		assertEquals(0, sum(confirm));

		auth.resetRandomDatas();
		// After a new draw the challenge must differ; two equal random draws are too unlikely to
		// matter.
		assertFalse(Arrays.equals(challenge, HandlerSendData.generateAuthRandomData(auth)));
	}

	@Test
	public void theCheckIsTheCrcOfEachNonSeedWithTheSeeds() {
		AuthData auth = AuthData.getInstance();
		// Fixed seeds and non-seeds replace the random ones, so the check bytes can be compared
		// with CHECK.
		auth.setSeedData(bytes(0x23, 0x89, 0x17, 0xf2));
		auth.setNonSeedData(bytes(0xa1, 0x25, 0xc7, 0x0b, 0x66, 0xbc, 0x7f, 0x98, 0xb5, 0x3e));

		assertArrayEquals(CHECK, auth.generate10NonSeedDataCheck());
		assertTrue(auth.compare10NonSeedDataCheck(CHECK.clone()));
		byte[] wrong = CHECK.clone();
		// Flipping the lowest bit of the last byte must be enough to fail the comparison.
		wrong[9] ^= 1;
		assertFalse(auth.compare10NonSeedDataCheck(wrong));
		assertFalse(auth.compareArrayData(CHECK, wrong));
		// An array one byte short must fail rather than be compared as a prefix.
		assertFalse(auth.compare10NonSeedDataCheck(new byte[9]));
	}

	@Test
	public void setupResultAndPowerOffAreParsed() {
		HandlerReceiverData setup = new HandlerReceiverData();
		// The reply to a setup frame echoes mode, strength and time and is reported as MSG_POWER.
		setup.handlerData(bytes(0xa2, 4, 3, 5, 20));
		assertEquals(HandlerReceiverData.MSG_POWER, setup.msg);
		assertEquals(3, setup.mArgsResult.mode);
		assertEquals(5, setup.mArgsResult.strength);
		assertEquals(20, setup.mArgsResult.time);

		HandlerReceiverData off = new HandlerReceiverData();
		// A third byte of 0 means the massager is off, and 1 means it is on.
		off.handlerData(bytes(0xa2, 8, 0));
		assertTrue(off.mTurnoffData.isTurnoffMassager);
		HandlerReceiverData on = new HandlerReceiverData();
		on.handlerData(bytes(0xa2, 8, 1));
		assertFalse(on.mTurnoffData.isTurnoffMassager);
	}

	@Test
	public void batteryIsParsedWithAndWithoutTheMassagersValues() {
		HandlerReceiverData batteryOnly = new HandlerReceiverData();
		// 200 is stored as the signed byte -56, so reading back 200 shows the battery is read
		// unsigned.
		batteryOnly.handlerData(bytes(0xa2, 7, 200));
		assertEquals(200, batteryOnly.mBatteryData.battery);
		assertFalse(batteryOnly.mBatteryData.isHasMassagerArgs);

		HandlerReceiverData withValues = new HandlerReceiverData();
		// Three bytes after the battery level carry mode, strength and time and set
		// isHasMassagerArgs.
		withValues.handlerData(bytes(0xa2, 7, 80, 6, 9, 4));
		assertEquals(80, withValues.mBatteryData.battery);
		assertTrue(withValues.mBatteryData.isHasMassagerArgs);
		assertEquals(6, withValues.mBatteryData.mode);
		assertEquals(9, withValues.mBatteryData.strength);
		assertEquals(4, withValues.mBatteryData.time);
	}

	@Test
	public void wrongStartByteOrShortFrameLeavesNothingParsed() {
		HandlerReceiverData wrongStart = new HandlerReceiverData();
		// An a1 start byte marks an app frame, so msg stays 0 and nothing is parsed.
		wrongStart.handlerData(bytes(0xa1, 4, 3, 5, 20));
		assertEquals(0, wrongStart.msg);
		assertNull(wrongStart.mArgsResult);

		HandlerReceiverData shortSetup = new HandlerReceiverData();
		// A setup reply needs all five bytes and a battery reply at least three; shorter frames
		// leave the result null.
		shortSetup.handlerData(bytes(0xa2, 4, 3, 5));
		assertNull(shortSetup.mArgsResult);
		HandlerReceiverData shortBattery = new HandlerReceiverData();
		shortBattery.handlerData(bytes(0xa2, 7));
		assertNull(shortBattery.mBatteryData);
	}
}
