/*
 * Turns messages from WifiConnect into UI reactions on the handler's thread. A message whose what
 * is Wifi_ConnectState shows a short Toast chosen by its arg1 code. A message whose what is
 * Wifi_Communication is passed to receiverCommunicationMessage, which each subclass must implement
 * to handle received data.
 */
package zff.util.wifi;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

public abstract class ContextHandler extends Handler {

	/**
	 * Wifi连接状态变化context
	 */
	private Context context;

	public ContextHandler(Context context_) {
		context = context_;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		// Wifi_ConnectState and Wifi_Communication differ, so at most one branch runs, and any
		// other what is ignored.
		if (msg.what == WifiConstant.Wifi_ConnectState) {
			receiverConnectState(msg);
		}
		if (msg.what == WifiConstant.Wifi_Communication) {
			receiverCommunicationMessage(msg);
		}
	}

	/* 通信连接状态 */
	public void receiverConnectState(Message msg) {
		// arg1 carries the state code; IOException_Read and IOException_Socket_close have no case,
		// so they show nothing.
		int state_ = msg.arg1;
		switch (state_) {
		case WifiConstant.ConnectState_Connected:
			Toast.makeText(context, "Successfull Connection", Toast.LENGTH_SHORT).show();
			break;
		case WifiConstant.ConnectState_Disconnect:
			Toast.makeText(context, "Disconnected", Toast.LENGTH_SHORT).show();
			break;
		case WifiConstant.ConnectState_Connect_Fail:
			Toast.makeText(context, "Connect Fail", Toast.LENGTH_SHORT).show();
			break;
		case WifiConstant.ConnectState_ConnectTimeout:
			Toast.makeText(context, "Connect Timeout", Toast.LENGTH_SHORT).show();
			break;
		case WifiConstant.ConnectState_UnknownHost:
			Toast.makeText(context, "UnknownHost", Toast.LENGTH_SHORT).show();
			break;
		case WifiConstant.IOException_Write:
			Toast.makeText(context, "WriteBuffer Exception!", Toast.LENGTH_SHORT).show();
			break;
		default:
			break;
		}
	}

	/* 处理通信命令返回数据 */
	public abstract void receiverCommunicationMessage(Message msg);

}
