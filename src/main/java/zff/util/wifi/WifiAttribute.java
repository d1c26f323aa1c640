/*
 * Reads Wifi details from the system WifiManager, which is fetched once from the given Context,
 * and writes them to LogOutput under the tags WifiManager, WifiInfo and WifiConfiguration.
 * getWifiState returns the adapter state as well as logging it, while showWifiInfo and
 * showWifiConfig only log.
 */
package zff.util.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

import zff.util.log.LogOutput;

public class WifiAttribute {

	/**
	 * wifi管理器
	 */
	private WifiManager myWifiManager = null;

	/**
	 * wifi是否打开
	 */
	private boolean isOpen = false;

	/**
	 * wifi是否开启并连接上网络
	 */
	private boolean isConnected = false;

	/**
	 * wifi网络配置
	 */
	private WifiConfiguration myWifiConfig = null;

	/**
	 * wifi连接信息
	 */
	private WifiInfo myWifiInfo = null;

	private LogOutput myLogOutput = null;

	private static final String WIFIMANAGER = "WifiManager";
	private static final String WIFIINFO = "WifiInfo";
	private static final String WIFICONFIG = "WifiConfiguration";

	public WifiAttribute(Context context_) {
		myWifiManager = (WifiManager) context_.getSystemService(Context.WIFI_SERVICE);

		myLogOutput = new LogOutput();
	}

	/**
	 * 获取wifi连接状态
	 *
	 * @return wifi状态
	 */
	public int getWifiState() {
		// The logged state and the returned state come from two separate getWifiState calls, so
		// they can differ if the state changes in between.
		myLogOutput.i(WIFIMANAGER, "wifi.State--" + myWifiManager.getWifiState());
		return myWifiManager.getWifiState();
	}

	/**
	 * 获取wifi连接信息
	 */
	public void showWifiInfo() {
		// The connection info is kept in myWifiInfo and replaced on each call.
		myWifiInfo = myWifiManager.getConnectionInfo();

		myLogOutput.i(WIFIINFO, "macAddress--" + myWifiInfo.getMacAddress());
	}

	/**
	 * 获取wifi网络配置
	 */
	public void showWifiConfig() {
		// getConfiguredNetworks can return null, for example while Wifi is off; then nothing is
		// logged.
		List<WifiConfiguration> confgList = myWifiManager.getConfiguredNetworks();
		if (confgList == null) {
			return;
		}
		// Each configured network logs three lines: its id, priority and status.
		for (WifiConfiguration wifiConfig : confgList) {
			myLogOutput.i(WIFICONFIG, "wifiConfig.networkId--" + wifiConfig.networkId);
			myLogOutput.i(WIFICONFIG, "wifiConfig.priority--" + wifiConfig.priority);
			myLogOutput.i(WIFICONFIG, "wifiConfig.status--" + wifiConfig.status);
		}
	}
}
