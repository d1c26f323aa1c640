package zff.util.wifi;

import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import zff.util.log.LogOutput;

/**
 * Process-wide singleton holding one socket. connect() runs run() on a new thread, and results
 * reach the UI only through the Handler set by setHandler.
 */
public class WifiConnect implements Runnable {

	/**
	 * Socket通信
	 */
	private Socket socket = null;
	private SocketAddress socketAddress = null;
	private OutputStream os = null;
	private InputStream is = null;

	private WifiCommunReadThread communReadThread = null;

	/**
	 * 断网消息
	 */
	private final String MESSAGE_NETWORK_DISCONNECT = "Network disconnetion";
	private String TAG = "WifiConnect";

	private LogOutput myLog = null;

	/**
	 * 接收呼叫类窗口
	 */
	private Handler handler = null;

	/**
	 * 单例
	 */
	private static WifiConnect wifiConnect = new WifiConnect();

	/**
	 * 获取单例
	 *
	 * @return WifiConnect
	 */
	public static WifiConnect getInstance() {
		return wifiConnect;
	}

	/**
	 * 构造函数
	 */
	private WifiConnect() {
		myLog = new LogOutput();
		myLog.setOpen(true);
	}

	/**
	 * 设置Handler
	 *
	 * @param handler Handler
	 */
	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * 获取socket连接状态
	 *
	 * @return boolean
	 */
	public boolean getSocketConnected() {
		// A socket stays "connected" after close, so isClosed must also be checked.
		boolean isConnected = false;
		if (socket != null) {
			isConnected = socket.isConnected();
			if (isConnected) {
				isConnected = !socket.isClosed();
			}
		}
		return isConnected;
	}

	/**
	 * 获取socket绑定状态
	 *
	 * @return boolean
	 */
	public boolean getSocketBound() {
		if (socket == null) {
			return false;
		}
		return socket.isBound();
	}

	/**
	 * 重载：运行
	 */
	@Override
	public void run() {
		try {
			// 创建Socket
			socket = new Socket();
			// The host is the system property wifi.server, by default the module's address in
			// WifiConstant; the port is fixed there. Connect_timeout bounds only the connect, not later reads.
			socketAddress = new InetSocketAddress(System.getProperty("wifi.server", WifiConstant.serverIpAddress), WifiConstant.serverPort);
			socket.connect(socketAddress, WifiConstant.Connect_timeout);
			if (socket.isConnected()) {
				sendMessage(WifiConstant.ConnectState_Connected);

				// 打开Socket的输入(读)和输出(写)流
				try {
					os = socket.getOutputStream();
				} catch (IOException e) {
					e.printStackTrace();
					sendMessage(WifiConstant.IOException_Write);
				}
				try {
					is = socket.getInputStream();
				} catch (IOException e) {
					e.printStackTrace();
					sendMessage(WifiConstant.IOException_Read);
				}

				// If getInputStream failed, is is null and the read thread will throw on its first
				// read.
				communReadThread = new WifiCommunReadThread(is);
				communReadThread.start();

			} else {
				sendMessage(WifiConstant.ConnectState_Connect_Fail);
			}
		} catch (SocketTimeoutException e) {
			sendMessage(WifiConstant.ConnectState_ConnectTimeout);
			e.printStackTrace();
		} catch (UnknownHostException e) {
			sendMessage(WifiConstant.ConnectState_UnknownHost);
			e.printStackTrace();
		} catch (IOException e) {
			// Any other IOException, such as a refused connection, is a failed connect.
			sendMessage(WifiConstant.ConnectState_Connect_Fail);
			e.printStackTrace();
		}
	}

	/**
	 * 连接Server
	 */
	public void connect() {
		new Thread(this).start();
	}

	/**
	 * 发送连接状态消息
	 * 
	 */
	private void sendMessage(int arg1_) {
		// Without a handler, state codes are dropped silently.
		if (handler != null) {
			Message msg = handler.obtainMessage(WifiConstant.Wifi_ConnectState);
			msg.arg1 = arg1_;
			msg.sendToTarget();
		}
	}

	/**
	 * 发送Socket接收到消息
	 *
	 * @param msg 数据
	 */
	private void sendMessage(byte[] msg) {
		if (handler != null) {
			// 返回数据
			Message msgBack = handler.obtainMessage(WifiConstant.Wifi_Communication);
			msgBack.obj = msg;
			msgBack.sendToTarget();
		}
	}

	/**
	 * 写入数据
	 *
	 * @param buffer byte[]
	 */
	public void writeData(byte[] buffer) {
		if (os != null) {
			try {
				// socket is non-null whenever os is set, since os comes from it.
				if (!socket.isClosed()) {
					myLog.i("WifiComm", "sendBuffer-->" + this.bytesToHexString(buffer, buffer.length));
					os.write(buffer);
				} else {
					// 传入断网信息让APK执行断网消息处理
					sendMessage(MESSAGE_NETWORK_DISCONNECT.getBytes());
				}

			} catch (IOException e) {
				e.printStackTrace();
				sendMessage(WifiConstant.IOException_Write);
			}
		}
	}

	/**
	 * 中断Socket连接
	 */
	public void disconnect() {
		myLog.i(TAG, "disconnect-->");
		// The reader is stopped first, closing its stream, before the output stream and socket are
		// closed.
		if (communReadThread != null) {
			communReadThread.stopRead();
		}
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage(WifiConstant.IOException_Write);
			}
		}
		if (socket != null) {
			try {
				if (socket.isConnected()) {
					socket.close();
					myLog.i(TAG, "sockect.close-->");
				}
			} catch (IOException e) {
				e.printStackTrace();
				sendMessage(WifiConstant.IOException_Socket_close);
			}
		}
		// Disconnect is reported even when no connection was ever made.
		sendMessage(WifiConstant.ConnectState_Disconnect);
	}

	/**
	 * Socket数据接收
	 * 
	 *
	 */
	private class WifiCommunReadThread extends Thread {
		/**
		 * 参数
		 */
		private InputStream is = null;
		private boolean isRun = false;// 线程运行中

		/**
		 * 中转缓冲区
		 */
		private byte[] readBuffer = new byte[1024];
		private int validLength = 0;// 有效数据长度

		/**
		 * 构造函数
		 * 
		 * @param is_
		 *            输入流
		 */
		public WifiCommunReadThread(InputStream is_) {
			is = is_;
			isRun = true;
		}

		public void run() {
			super.run();
			int length = 0;
			// Loops until end of stream, a failed read or stopRead. After stopRead closes the stream,
			// the blocked read throws and one IOException_Read is sent.
			while (length != -1 && isRun) {
				try {

					length = is.read(readBuffer, validLength, readBuffer.length - validLength);
					myLog.i("WifiCommun", "read.length-->" + length);
					myLog.i("WifiComm", "readBuffer-->" + bytesToHexString(readBuffer, length));
					if (length != -1) {
						validLength += length;

						// Messages are fixed 21-byte frames. Each complete frame is sent in order,
						// and the bytes after the last one move to the start of the buffer for the
						// next read; for example, reading 30 bytes sends 0..20 and keeps 21..29.
						while(validLength >= 21){
							byte[] buffer = new byte[21];
							System.arraycopy(readBuffer, 0, buffer, 0, 21);
							
							myLog.i("WifiComm", "readBuffer-->" + bytesToHexString(buffer, 21));
							sendMessage(buffer);		
							
							validLength -= 21;
							System.arraycopy(readBuffer, 21, readBuffer, 0, validLength);
						}
					} else {
						// 传入断网信息让APK执行断网消息处理
						sendMessage(MESSAGE_NETWORK_DISCONNECT.getBytes());
					}
				} catch (IOException e) {
					e.printStackTrace();
					sendMessage(WifiConstant.IOException_Read);
					isRun = false;
				}
			}
		}

		/**
		 * 丢弃过期数据，移动到下一个0xAA处
		 */
		void MoveToNextAA() {
			// Scans from index 1 for the next 0xAA. If none is found, nNextAA stays 1, so only the
			// first byte is dropped.
			int nNextAA = 1;
			for (int i = 1; i < validLength; i++) {

				if (readBuffer[i] == (byte) 0xAA) {
					nNextAA = i;
					break;
				}
			}
			int nRemain = validLength - nNextAA;
			for (int j = 0; j < nRemain; j++) {
				readBuffer[j] = (byte) ((readBuffer[nNextAA + j]) & 0xff);
			}
			validLength -= nNextAA;
		}

		/**
		 * 算出检验码
		 * 
		 * @param buffer
		 *            buffer
		 * @param nStart
		 *            --检验开始下标
		 * @param nEnd
		 *            --检验结束下标
		 * @return 返回检验结果：前面数据之和取反+1
		 */
		byte CalcChecksum(byte[] buffer, int nStart, int nEnd) {
			byte cs = 0;
			for (int i = nStart; i < nEnd; i++) {
				cs += buffer[i];
			}
			// Two's-complement negation of the byte sum. For a sum of 0x10, the result is
			// 0x100-0x10 = 0xF0, so the data plus the checksum sums to 0 mod 256.
			return (byte) ((1 << 8) - cs);
		}

		/**
		 * 处理命令
		 */
		void DoBTCommand() {
			// Frame length is 4 plus the length byte at index 1. It assumes validLength already
			// covers nUsed bytes.
			int nUsed = (4 + (readBuffer[1] & 0xff));
			byte[] tmpBuf = new byte[nUsed];
			for (int b = 0; b < nUsed; b++) {
				tmpBuf[b] = readBuffer[b];
			}

			sendMessage(tmpBuf);
			int nRemain = validLength - nUsed;
			for (int j = 0; j < nRemain; j++) {
				readBuffer[j] = readBuffer[nUsed + j];
			}
			validLength -= nUsed;
		}

		public void stopRead() {
			isRun = false;
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
					sendMessage(WifiConstant.IOException_Read);
				}
			}
		}
	}

	public String bytesToHexString(byte[] src, int length) {

		String stringBuilder = " ";

		// The length is clamped to the array size. A negative length, such as a read of -1, yields
		// an empty result.
		int len = length < src.length ? length : src.length;

		for (int i = 0; i < len; i++) {
			stringBuilder += String.format("%1$02x ", src[i]);
		}
		return stringBuilder;
	}
}
