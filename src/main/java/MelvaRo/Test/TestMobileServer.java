/*
 * Starts a chosen number of threads, each with its own MobileTCPIPClient, that each make one
 * doHP_XML_RPC call with the given command and transaction and log the result.
 */
package MelvaRo.Test;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMobileServer extends Thread{
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";

	MobileTCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	String transaction = null;
	String Gareth = "";
	
	static final Logger logger = Logger.getLogger(TestMobileServer.class);
	
	TestMobileServer (
		String serverName,
		int portNumber, 
		String command,
		String transaction) throws Exception {
			this.serverName = serverName;
			this.portNumber = portNumber;
			this.command = command;
			this.transaction = transaction;
			tcpipClient = new MobileTCPIPClient(serverName, portNumber,-1);
			start();
	}


	public void run() {
		// Runs a single time, and a failure is printed and logged; in either case the thread then
		// pauses 20 ms and ends.
		for (int i=0; i<1; i++) {
			try {
					logger.info(new String(tcpipClient.doHP_XML_RPC(command, transaction)));
				} catch (Exception e) {
					e.printStackTrace();
					logger.error(e.toString() + "  thread ID = " + threadCounter);
				} finally {
					try {
						sleep(20);
					} catch (Exception e2) {
						logger.error(e2.getMessage());
						e2.printStackTrace();
					}

			}
		}
	}

	

	
	String usage () {
		return  "java testHP_XML_RPC "+
				"server " +
				"server_port_number " +
				"numberOfConnectionsInPool " +
				"command " +
				"threadsInTest";

	}
	public static void main(String args[]) throws Exception  {
		PropertyConfigurator.configure("logConfigfile.lcf");
		// The arguments are server, port, command, transaction and thread count, and the count is
		// parsed before any thread is created.
		int threads = Integer.parseInt(args[4]);
		for (int i = 0; i<threads; i++) {
			new TestMobileServer(
				args[0],
				Integer.parseInt(args[1]),
				args[2], 
				args[3]);
		}
	}
}
