/*
 * Starts a given number of threads that each open a connection and send one request. The request
 * is the thread number, a colon and the command, cut or space-padded to a fixed length. Each
 * thread then logs the reply.
 */
package MelvaRo.Test;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestInterFaceServer extends Thread {
	static final Logger logger = Logger.getLogger(TestInterFaceServer.class);
	static int counter=0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	int dataLength = -1;
	
	TestInterFaceServer(String serverName, int portNumber, String command, int dataLength, int threadCntr) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;
		// The thread-number prefix makes each thread's request differ from the others.
		this.command = threadCntr+":"+command;
		this.dataLength = dataLength;
		this.threadCounter = threadCntr;
		
		tcpipClient = new TCPIPClient(serverName,portNumber,-1);
		start();
	}
	
	public void run() {
		// Forces the request to exactly dataLength characters. For example, "3:ABC" with length 8
		// becomes "3:ABC   ". A negative length makes substring throw.
		if (command.length() > dataLength) {
			command = command.substring(0,dataLength);
		} else {
			while (command.length() < dataLength) {
				command = command + " ";
			}
		}
		// This loop body runs exactly once.
		for (int i =0;i<1; i++){
		try {
			byte[] dataRead = tcpipClient.doHP_XML_RPC(command);
			logger.info(new String(dataRead));
		} catch (Exception e) {
			logger.error(e.toString()+"  thread ID = "+ threadCounter);
		} finally {
			try {
				Thread.sleep(100);
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}
		}
	}
	
	String usage() {
		return "java testHP_XML_RPC server server_port_number numberOfConnectionsInPool command threadsInTest";
	}
	
	
	public static void main(String[] args) throws Exception {

		String configFile = "logConfigfile.lcf";							
		PropertyConfigurator.configure( configFile );

		/* args[0] = server name */
		/* args[1] = portnumber */
		/* args[2] = command to run */
		/* args[3] = Size of Data */
		/* args[4] = Number of threads */

		TestInterFaceServer testHPInterFaceServer = null;
		// args[3] gives the request length and args[4] the number of threads.
		int threads = Integer.parseInt(args[4]);

		for (int i=0; i<threads; i++) {
			testHPInterFaceServer = new TestInterFaceServer(args[0],Integer.parseInt(args[1]),args[2],Integer.parseInt(args[3]), i);
		}
	}
	
}
