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

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.WifiModule;

@RunWith(RobolectricTestRunner.class)
public class WifiConnectTest {

	private final List<Integer> mStates = new ArrayList<Integer>();
	private final List<byte[]> mFrames = new ArrayList<byte[]>();

	private void waitFor(List<?> list, int size) throws InterruptedException {
		for (int i = 0; i < 100 && list.size() < size; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("waited for " + size + " messages", list.size() >= size);
	}

	@Test
	public void connectsSendsReceivesTheEchoAndDisconnects() throws Exception {
		WifiModule module = new WifiModule();
		WifiConnect wifi = WifiConnect.getInstance();
		wifi.setHandler(new ContextHandler(RuntimeEnvironment.getApplication()) {
			@Override
			public void receiverConnectState(Message msg) {
				super.receiverConnectState(msg);
				mStates.add(msg.arg1);
			}

			@Override
			public void receiverCommunicationMessage(Message msg) {
				mFrames.add((byte[]) msg.obj);
			}
		});

		wifi.connect();
		waitFor(mStates, 1);
		assertEquals(WifiConstant.ConnectState_Connected, (int) mStates.get(0));
		assertEquals("Successfull Connection", ShadowToast.getTextOfLatestToast());
		assertTrue(wifi.getSocketConnected());

		byte[] frame = new byte[21];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) (0xa0 + i);
		}
		wifi.writeData(frame);
		waitFor(mFrames, 1);
		assertEquals(1, mFrames.size());
		assertArrayEquals(frame, mFrames.get(0));

		wifi.disconnect();
		waitFor(mStates, 2);
		assertTrue(mStates.contains(WifiConstant.ConnectState_Disconnect));
		module.close();
	}

	@Test
	public void wifiAttributeLogsStateInfoAndNetworks() {
		Context app = RuntimeEnvironment.getApplication();
		WifiManager manager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		manager.setWifiEnabled(true);
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = "\"massager\"";
		manager.addNetwork(config);

		WifiAttribute attribute = new WifiAttribute(app);
		assertEquals(WifiManager.WIFI_STATE_ENABLED, attribute.getWifiState());
		attribute.showWifiInfo();
		attribute.showWifiConfig();

		assertEquals("wifi.State--" + WifiManager.WIFI_STATE_ENABLED,
				ShadowLog.getLogsForTag("WifiManager").get(0).msg);
		assertTrue(ShadowLog.getLogsForTag("WifiInfo").get(0).msg.startsWith("macAddress--"));
		assertEquals(3, ShadowLog.getLogsForTag("WifiConfiguration").size());
	}
}
