/*
 * Runs WifiConnect against a TCP peer on the loopback address. A ContextHandler subclass records
 * each connect state's arg1 in mStates and each received frame in mFrames. These messages arrive
 * through the main looper, so waitFor sleeps and idles the looper until the expected count is
 * reached. The tests cover a good connection whose stream is cut into frames, a refused connect
 * and a reset link. They also check WifiAttribute's logging, both with Wi-Fi on and with no
 * configured networks list.
 */
package zff.util.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

import stubs.WifiModule;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

	private final List<Integer> mStates = new ArrayList<Integer>();
	private final List<byte[]> mFrames = new ArrayList<byte[]>();

	private void waitFor(List<?> list, int size) throws InterruptedException {
		// Waits at most 100 rounds of 50 ms, about 5 s, idling the main looper each round so that
		// posted messages are handled.
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited for " + size + " messages", list.size() >= size);
	}

	private WifiConnect listen() {
		// WifiConnect comes from getInstance, so each test installs a fresh handler that records
		// into this test's lists.
		WifiConnect wifi = WifiConnect.getInstance();
		wifi.setHandler(new ContextHandler(RuntimeEnvironment.getApplication()) {
			@Override
			public void receiverConnectState(Message msg) {
				// Calling super keeps the toasts that the tests assert on.
				super.receiverConnectState(msg);
				mStates.add(msg.arg1);
			}

			@Override
			public void receiverCommunicationMessage(Message msg) {
				// No super call here: received frames are only recorded.
				mFrames.add((byte[]) msg.obj);
			}
		});
		return wifi;
	}

	@Test
	public void connectsAndGetsBackEachFrameOfOneWrite() throws Exception {
		WifiModule module = new WifiModule();
		WifiConnect wifi = listen();
		wifi.connect();
		waitFor(mStates, 1);
		assertEquals(WifiConstant.ConnectState_Connected, (int) mStates.get(0));
		assertEquals("Successfull Connection", ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getSocketConnected());

		// two 21-byte frames in one write arrive as 42 bytes on the stream
		byte[] frames = new byte[42];
		for (int i = 0; i < frames.length; i++) {
			// Bytes 0xa0 to 0xc9 are all distinct, so a split at the wrong offset would fail the
			// comparison.
			frames[i] = (byte) (0xa0 + i);
		}
		wifi.writeData(frames);
		waitFor(mFrames, 2);
		assertEquals(2, mFrames.size());
		// The 42 bytes must come back as exactly two 21-byte frames, in stream order.
		assertArrayEquals(Arrays.copyOfRange(frames, 0, 21), mFrames.get(0));
		assertArrayEquals(Arrays.copyOfRange(frames, 21, 42), mFrames.get(1));

		wifi.disconnect();
		waitFor(mStates, 2);
		assertTrue(mStates.contains(WifiConstant.ConnectState_Disconnect));
		module.close();
	}

	@Test
	public void aRefusedConnectIsReportedAsAFailedConnect() throws Exception {
		// With nothing listening on the port, the connect is refused.
		listen().connect();
		waitFor(mStates, 1);
		assertEquals(WifiConstant.ConnectState_Connect_Fail, (int) mStates.get(0));
		assertEquals("Connect Fail", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aResetLinkIsReportedOnceAndTheReaderStops() throws Exception {
		ServerSocket server = new ServerSocket();
		// Address reuse lets this test bind the fixed serverPort even if an earlier test's socket
		// on that port is still closing.
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiConstant.serverPort));
		listen().connect();
		Socket peer = server.accept();
		waitFor(mStates, 1);
		// the peer resets the link
		peer.setSoLinger(true, 0);
		// With SO_LINGER set to 0, close sends a reset instead of a normal close, so the app's
		// read fails with an IOException rather than reaching end of stream.
		peer.close();
		server.close();
		waitFor(mStates, 2);
		// The extra wait gives the reader time to report again; the size check then proves it
		// reported the error only once.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(WifiConstant.IOException_Read, (int) mStates.get(1));
		assertEquals(2, mStates.size());
	}

	@Test
	public void wifiAttributeLogsStateInfoAndNetworks() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(true);
		WifiConfiguration config = new WifiConfiguration();
		// The SSID is wrapped in double quotes, the form WifiConfiguration uses for a plain-text
		// network name.
		config.SSID = "\"massager\"";
		manager.addNetwork(config);

		WifiAttribute attribute = new WifiAttribute(app);
		assertEquals(WifiManager.WIFI_STATE_ENABLED, attribute.getWifiState());
		attribute.showWifiInfo();
		attribute.showWifiConfig();

		assertEquals("wifi.State--" + WifiManager.WIFI_STATE_ENABLED,
				ShadowLog.getLogsForTag("WifiManager").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("WifiInfo").get(0).msg.startsWith("macAddress--"));
		// The one added network produces three log lines under WifiConfiguration.
		assertEquals(3, ShadowLog.getLogsForTag("WifiConfiguration").size());
	}

	/** Wifi off: no configured networks, not even an empty list. */
	@Implements(WifiManager.class)
	public static class ShadowWifiOff extends ShadowWifiManager {
		@Implementation
		protected List<WifiConfiguration> getConfiguredNetworks() {
			// Returning null rather than an empty list; showWifiConfig must accept it and log
			// nothing.
			return null;
		}
	}

	@Test
	@Config(shadows = ShadowWifiOff.class)
	public void wifiAttributeLogsNoNetworksWhileWifiIsOff() {
		new WifiAttribute(RuntimeEnvironment.getApplication()).showWifiConfig();
		assertTrue(ShadowLog.getLogsForTag("WifiConfiguration").isEmpty());
	}
}
