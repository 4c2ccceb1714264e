/*
 * Sends a request over the output stream inherited from TCPIPClient, prefixed by a header from
 * setupHeader. It then reads a fixed-size reply header, parses it as a decimal byte count and
 * reads that many bytes as the reply. A TCPIPException closes the connection and is rethrown to
 * the caller.
 */
package MelvaRo.TcpPool.Connectors.Cobol;

import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.TcpPool.TCPIPException;

import java.util.List;

import org.apache.log4j.Logger;

public class CobolConnector extends TCPIPClient {

	static final Logger logger = Logger.getLogger(CobolConnector.class);

	public CobolConnector() {
	}

	public CobolConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
		super(server, port, connectionTimeout, additionalArguments);
		logger.debug("Creating CobolConnector Instance");

	}

	public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {

		try {
			byte[] dataRead = null;
			byte[] dataLength = setupHeader(bCommand.length);

			// Stamped before writing so the error path can report how long the failed exchange
			// took.
			lastTimeAccessed = System.currentTimeMillis();
			out.write(dataLength, 0, dataLength.length);
			out.write(bCommand, 0, bCommand.length);

			out.flush();
			logger.debug("Done Flush: 9");

			// The reply starts with a 9-character length header
			byte[] dataReadLength = readData(HEADER_LENGTH);
			logger.debug("Header Length >> " + new String(dataReadLength));
			// A header that Integer.parseInt rejects, such as one padded with spaces, raises
			// NumberFormatException, which the catch below does not take.
			int bytesToRead = Integer.parseInt(new String(dataReadLength));

			dataRead = readData(bytesToRead);

			logger.debug("DataRead >> " + new String(dataRead));
			return dataRead;
		} catch (TCPIPException tcpe) {
			long hpTime = (System.currentTimeMillis() - lastTimeAccessed);
			closeUp();
			logger.error("RPC Error. Time spent on transaction = " + hpTime + " ms.");
			throw tcpe;

		}
	}

}
