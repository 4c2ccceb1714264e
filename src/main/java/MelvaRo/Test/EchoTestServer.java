package MelvaRo.Test;

import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Stand-in for the COBOL application server behind the switch's pools:
 * EchoTestServer PORT [DELAY_MS] [MK]. Each connection is served by a ServeOneJabber
 * (9-digit framed echo after DELAY_MS) or, with MK, by a ServeOneMKClient (the Medikredit back end).
 */
public class EchoTestServer {

	static final Logger logger = Logger.getLogger(EchoTestServer.class);

	static volatile long delay = 0;

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("logConfigfile.lcf");
		int port = Integer.parseInt(args[0]);
		if (args.length > 1)
			delay = Long.parseLong(args[1]);
		boolean mk = args.length > 2 && args[2].equalsIgnoreCase("MK");
		ServerSocket serverSocket = new ServerSocket(port);
		logger.info("EchoTestServer listening on port " + port + ", delay = " + delay + " ms" + (mk ? ", Medikredit back end" : ""));
		try {
			while (true) {
				Socket socket = serverSocket.accept();
				if (mk)
					new ServeOneMKClient(socket);
				else
					new ServeOneJabber(socket);
			}
		} finally {
			serverSocket.close();
		}
	}
}
