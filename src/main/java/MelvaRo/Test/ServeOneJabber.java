/*
 * Serves one accepted socket on its own thread as an echo server that waits before answering. Each
 * request is a 9-digit zero padded byte count followed by that many bytes. The reply is the same
 * header and body, written back after sleeping for EchoTestServer.delay milliseconds. run relies
 * on readData for blocking reads of an exact length, and any exception ends the loop and closes
 * the socket. transNum is static, so it counts requests across all connections.
 */
package MelvaRo.Test;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

class ServeOneJabber extends Thread {

	static final Logger logger = Logger.getLogger(ServeOneJabber.class);

	private final Socket socket;

	DataOutputStream out = null;

	DataInputStream in = null;

	int dataLength = -1;

	/**
	 * Loops because a single read may return fewer bytes than asked for. It stops once
	 * contentLength bytes are in, and throws if the stream ends first. With contentLength 0 the
	 * read returns 0 at once, so an empty array comes back without error.
	 */
	public byte[] readData(int contentLength) throws Exception {
		int bytesRead;
		int numBytes = 0;
		byte[] buffer = new byte[contentLength]; // Used to chunk the data in
		while ((bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
			numBytes += bytesRead;
			if (numBytes == contentLength)
				break;
			logger.debug(new String(buffer));

		}
		if (bytesRead <= 0 && numBytes != contentLength)
			throw new Exception("Socket read error: read " + numBytes + " i.o "
					+ contentLength + " bytes from socket");
		logger.debug(new String(buffer));
		return buffer;
	}

	public ServeOneJabber(Socket s) throws IOException {
		socket = s;
      logger.debug(s);
		out =
		new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		start(); // Calls run()
	}

  static final AtomicLong transNum = new AtomicLong();
  

	public void run() {
		try {
			while (true) {
				String dataLengthStr = new String(readData(9));
				dataLength = Integer.parseInt(dataLengthStr);
				byte[] dataIn = readData(dataLength);
				// The received header is reused unchanged because the body is echoed as is, e.g.
				// header 000000005 with body hello is sent back as 000000005hello.
				String dataOut = dataLengthStr + new String(dataIn);
				logger.debug(dataOut);
				System.out.println("Transaction number: "+transNum.incrementAndGet());
				
              logger.error("SLEEPING FOR "+EchoTestServer.delay+" ms to test SO_TIMEOUT");
			  try {
                // Every reply is held back by the configured delay so that a client's read timeout
                // can be exercised, as the log line says.
                sleep(EchoTestServer.delay);
			  } catch (Exception e) {
			  	logger.error(e.getMessage());
			  	e.printStackTrace();
			  }
                
                
				out.write(dataOut.getBytes());
				out.flush();

			}
		} catch (Exception e) {
			System.err.println("IO Exception");
			e.printStackTrace();
		} finally {
			// Runs however the loop ends, including when readData throws because the client closed
			// its end.
			try {
				socket.close();
			} catch (IOException e) {
				System.err.println("Socket not closed");
			}
		}
	}
}
