/*
 * Runs an echo test in which each thread splits its command into an 8-character prefix and the
 * remaining text. It builds a string of a random number of tagged copies of that text and sends
 * the prefix plus the string through doHP_XML_RPC. The reply must equal the string without the
 * prefix. RANDOM, set from args[5], bounds the number of copies.
 */
package MelvaRo.Test;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestHpUXServer extends Thread {
	static final Logger logger = Logger.getLogger(TestHpUXServer.class);
	static int counter=0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	String env = null;
	static int loopCount = -1;
	
	/**
	 * Exclusive upper bound on the number of copies genCommand builds; main replaces it with
	 * args[5].
	 */
	static int RANDOM = 20;
	
	TestHpUXServer(String serverName, int portNumber, String command, int threadCounter) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;
		// The command must have at least 8 characters, or substring throws and construction fails.
		env = command.substring(0,8);
		this.command = command.substring(8,command.length());
		this.threadCounter = threadCounter;
		
		tcpipClient = new TCPIPClient(serverName,portNumber,-1);
		start();
	}
	
	public void run() {
		// With loopCount -1 the loop never ends. Otherwise i runs from 0 while i <= loopCount, so
		// loopCount 2 gives three passes.
		int i = loopCount == -1 ? -1 : 0;
		
		while (i<=loopCount) {

			if (loopCount != -1) {
				i++;
			}
			
			try {
				
				String inStr = genCommand(command,threadCounter);
				
				String outStr = new String(tcpipClient.doHP_XML_RPC(env + inStr));
				// The reply is compared with the string sent without the 8-character prefix.
				if (outStr.equals(inStr)) {
				} else {
					System.err.println("intStr = "+inStr+"\noutStr" + outStr);
					throw new Exception("Input and output String not equal for thread "+threadCounter);
				}

			} catch (Exception e) {
				logger.error(e.toString()+"  thread ID = "+ threadCounter);
			} finally {
				try {
					Thread.sleep(50);
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
   	
   	public String genCommand(String command, int threadCnt) {
   		/* Create a random string */
		
		StringBuffer sb = new StringBuffer("");
		
		// Gives 1 to RANDOM-1 copies, so RANDOM 20 yields 1–19. A RANDOM of 1 or less always gives
		// 1.
		int rnd = (int) (Math.random()*RANDOM);
		rnd = rnd < 1 ? 1: rnd;
		
		// For command "AB", thread 2 and rnd 2, the result is "AB|2|0|AB|2|1|".
		for (int i=0;i<rnd; i++) {
			sb.append(command);
			sb.append("|"+threadCnt+"|"+i+"|");
		}
		
		return sb.toString();
	}

   	
	String usage() {
		return "java testHP_XML_RPC server server_port_number numberOfConnectionsInPool command threadsInTest";
	}
	
	
	public static void main(String[] args) throws Exception {

		int i;
		
		String configFile = "logConfigfile.lcf";							
		PropertyConfigurator.configure( configFile );

		/* args[0] = server name */
		/* args[1] = portnumber */
		/* args[2] = command to run */
		/* args[3] = Number of threads */
		/* args[4] = Number of loops through each */

		TestHpUXServer testInterFaceServer = null;
		int threads = Integer.parseInt(args[3]);
		loopCount = Integer.parseInt(args[4]);

		/* Additional arg to amend the maximum string size */
		RANDOM = Integer.parseInt(args[5]);
		
		for (i=0; i<threads; i++) {
			testInterFaceServer = new TestHpUXServer(args[0],Integer.parseInt(args[1]),args[2], i);
		}
	}
}
