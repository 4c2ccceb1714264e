/*
 * Declares a TCPIPClient subclass whose constructor and doHP_XML_RPC each throw a plain Exception
 * at once, so creating or calling it always fails.
 */
package MelvaRo.TcpPool.Connectors.CardHolder;

import MelvaRo.TcpPool.TCPIPClient;

import java.util.List;

import org.apache.log4j.Logger;

public class StandinConnector extends TCPIPClient {

	static final Logger logger = Logger.getLogger(StandinConnector.class);

	public StandinConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
		// super() runs TCPIPClient's no-argument constructor before the exception is raised.
		super();
		throw new Exception("Not Implemented");
	}

	public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {

		throw new Exception("Not Implemented");
	}
}
