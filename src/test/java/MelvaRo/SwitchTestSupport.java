package MelvaRo;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.Test.EchoTestServer;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Starts the back-end stand-in and the switch in this JVM, and talks the switch's framings. */
public class SwitchTestSupport {

	public static void startEcho(final String... args) throws Exception {
		Thread echo = new Thread(() -> {
			try {
				EchoTestServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		echo.setDaemon(true);
		echo.start();
		Thread.sleep(300);
	}

	public static void startSwitch(String config) throws Exception {
		InterfaceClientServer.main(new String[] { config });
		Thread.sleep(500);
	}

	/** Sends a request under the 9-digit length header and returns the reply without its 9-digit header. */
	public static String send(Socket socket, String request) throws Exception {
		OutputStream out = socket.getOutputStream();
		out.write((String.format("%09d", request.length()) + request).getBytes("ISO-8859-1"));
		out.flush();
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] header = new byte[9];
		in.readFully(header);
		byte[] body = new byte[Integer.parseInt(new String(header, "ISO-8859-1"))];
		in.readFully(body);
		return new String(body, "ISO-8859-1");
	}

	public static String tag(String xml, String tag) {
		int start = xml.indexOf("<" + tag + ">");
		int end = xml.indexOf("</" + tag + ">");
		return start < 0 || end < 0 ? null : xml.substring(start + tag.length() + 2, end);
	}
}
