/*
 * Serves one accepted socket on its own thread, answering each request with the same body plus
 * status markup. Requests and replies both use a 9-digit zero padded byte count followed by the
 * body. The reply length has to be recomputed because text is appended to the body. The loop runs
 * until a read, parse or write throws, and then the socket is closed.
 */
package MelvaRo.Test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

class ServeOneMKClient extends Thread {

	static final Logger logger = Logger.getLogger(ServeOneMKClient.class);

	private final Socket socket;

	DataOutputStream out = null;

	DataInputStream in = null;

	int dataLength = -1;

	public byte[] readData(int contentLength) throws Exception {
		int bytesRead;
		int numBytes = 0;
		byte[] buffer = new byte[contentLength]; // Used to chunk the data in
		while ((bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
			numBytes += bytesRead;
			if (numBytes == contentLength)
				break;

		}
		if (bytesRead <= 0 && numBytes != contentLength)
			throw new Exception("Socket read error: read " + numBytes + " i.o "
					+ contentLength + " bytes from socket");
		return buffer;
	}

	public ServeOneMKClient(Socket s) throws IOException {
		socket = s;
      logger.debug(s);
		out = 
		new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		start(); // Calls run()
	}
  /**
   * Prepends zeros until the string reaches finalLength, e.g. "42" with 9 becomes "000000042". A
   * string that is already that long or longer is returned unchanged.
   */
  static String paddWithZeros(String s, int finalLength) {
    StringBuffer sb = new StringBuffer(s);

    while (sb.length() < finalLength)
      sb.insert(0, "0");
    return sb.toString();
  }

	public void run() {
		try {
			while (true) {
				String dataLengthStr = new String(readData(9));
				dataLength = Integer.parseInt(dataLengthStr);
				byte[] dataIn = readData(dataLength);
				String strDataIn = new String(dataIn);
				// A DATA2 element holding one space is added only when the body has none, while
				// the status element is appended every time.
				if (strDataIn.indexOf("<DATA2>") == -1) {
				   strDataIn = strDataIn + "<DATA2> </DATA2>";	
				}
				strDataIn = strDataIn + "<SST-STATUS>000</SST-STATUS>";	
				// Counts encoded bytes, not characters, because the header gives a byte count. For
				// example, body "abc" gains 16 plus 28 bytes, so the header becomes 000000047.
				dataLength = strDataIn.getBytes().length;
				dataLengthStr = dataLength + "";
				dataLengthStr = paddWithZeros(dataLengthStr, 9);
				String dataOut = dataLengthStr + strDataIn;
				logger.debug(dataOut);
				out.write(dataOut.getBytes());
				out.flush();

			}
		} catch (Exception e) {
			System.err.println("IO Exception");
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
				System.err.println("Socket not closed");
			}
		}
	}
}
