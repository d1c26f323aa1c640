/*
 * A plain stand-in for the massager's Wifi module: a TCP server on the loopback address at
 * WifiConstant.serverPort that sends back each byte it receives, until it is closed.
 */
package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import zff.util.wifi.WifiConstant;

public class WifiModule implements Closeable {

	private final ServerSocket mServer = new ServerSocket();

	public WifiModule() throws IOException {
		mServer.setReuseAddress(true);
		mServer.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), WifiConstant.serverPort));
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						echo(mServer.accept());
					}
				} catch (IOException e) {
					// closed
				}
			}
		}).start();
	}

	private void echo(final Socket socket) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					int length;
					while ((length = in.read(buffer)) != -1) {
						out.write(buffer, 0, length);
					}
					socket.close();
				} catch (IOException e) {
					// the app closed the link
				}
			}
		}).start();
	}

	@Override
	public void close() throws IOException {
		mServer.close();
	}
}
