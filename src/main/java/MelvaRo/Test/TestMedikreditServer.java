/*
 * Starts a chosen number of threads, each with its own TCPIPClient, that keep sending one fixed
 * command to a server and log each reply. The loop count is static and shared by every thread, so
 * main sets it before creating any of them. Each constructor starts its thread at once.
 */
package MelvaRo.Test;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMedikreditServer extends Thread{
	static final Logger logger = Logger.getLogger(TestMedikreditServer.class);
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";

	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	/**
	 * Read by every thread's run loop: -1 repeats forever, N of zero or more gives N+1 rounds, and
	 * values below -1 give none.
	 */
	static int loopCount = -1; // -1 infinit loop

	TestMedikreditServer (
		String serverName,
		int portNumber, 
		String command) throws Exception {
			this.serverName = serverName;
			this.portNumber = portNumber;
			this.command = command;
			tcpipClient = new TCPIPClient(serverName, portNumber,-1);
			start();
	}


	public void run() {
		// With -1 the index starts at -1 and steps by 0, so i<=-1 always holds; with loopCount 2
		// the index runs 0, 1, 2 for three rounds.
		for (int i=(loopCount == -1)?-1:0; i<=loopCount; i += (loopCount != -1)?1:0) {
			try {
				tcpipClient.writeMK__DATA(command.getBytes());
				byte[] dataRead = tcpipClient.getMK__DATA();
				logger.info(new String(dataRead));
			} catch (Exception e) {
				// A failed send or read is only logged, and the loop goes on to the next round
				// after the pause.
				logger.error(e.toString() + "  thread ID = " + threadCounter);
			} finally {
				try {
					sleep(50);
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
		// The arguments are server, port, command, thread count and loop count, and both counts
		// are parsed before any thread starts.
		int threads = Integer.parseInt(args[3]);
		loopCount = Integer.parseInt(args[4]);
		for (int i = 0; i<threads; i++) {
			new TestMedikreditServer(
				args[0],
				Integer.parseInt(args[1]),
				args[2]);
		}
	}
}
