/*
 * Values shared by WifiConnect and ContextHandler: the default server address, used unless the
 * wifi.server property is set, the port, the connect timeout in milliseconds, two Handler message
 * what codes, and the arg1 state codes sent with Wifi_ConnectState.
 */
package zff.util.wifi;

public interface WifiConstant {

	/* 服务器信息 */
	public static final String serverIpAddress = "192.168.11.123";
	public static final int serverPort = 2001;
	public static final int Connect_timeout = 2000;

	public static final int Wifi_ConnectState = 218;
	public static final int Wifi_Communication = 219;

	public static final int ConnectState_Connected = 1;
	public static final int ConnectState_Disconnect = 2;
	public static final int ConnectState_Connect_Fail = 3;
	public static final int ConnectState_ConnectTimeout = 4;
	public static final int ConnectState_UnknownHost = 5;
	public static final int IOException_Read = 6;
	public static final int IOException_Write = 7;
	public static final int IOException_Socket_close = 8;

}
