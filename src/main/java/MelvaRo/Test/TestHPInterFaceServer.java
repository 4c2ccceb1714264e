/*
 * Sends requests through TCPIPClient.doHP_XML_RPC from several threads, each with its own
 * connection. The command argument is either a literal request or, when it ends in ".txt", a file
 * whose every line is sent as its own request, reread on each pass. The elapsed time of each
 * successful call is added to the shared static TimingInfo. When a thread finishes, it logs the
 * time since main began and the timing summary.
 */
package MelvaRo.Test;

import MelvaRo.Utils.TimingInfo;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestHPInterFaceServer extends Thread {
	static int counter=0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	boolean isFile=false;
	int portNumber = 0;
	String command = null;
	String fileName = null;
	static int loopCount = -1;
	BufferedReader br = null;
	DataInputStream in = null;
	/**
	 * main sets this before creating any thread, so each thread's final log measures from the
	 * start of the whole test.
	 */
	public static long time1 = -1;
	static TimingInfo timingInfo = new TimingInfo();
	
	final static Logger logger = Logger.getLogger(TestHPInterFaceServer.class);
	
	TestHPInterFaceServer(String serverName, int portNumber, String command) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;

		/* see if file */
		if (command.endsWith(".txt")) {
			/* Open the file */
			fileName = command;
			FileInputStream fstream = new FileInputStream(command);
		    in = new DataInputStream(fstream);
		    br = new BufferedReader(new InputStreamReader(in));
		} else {
			this.command = command;
		}



		tcpipClient = new TCPIPClient(serverName,portNumber,-1);
		start();
	}
	
	public void run() {
		
		// With loopCount -1 the loop runs forever; otherwise i counts passes, so loopCount 2 gives
		// two passes and 0 gives none.
		int i = loopCount == -1 ? -1 : 0;
		
		try {
			while (loopCount == -1 || i<loopCount) {
	
				logger.debug("#### loop Count is: " + loopCount);
				
				if (loopCount != -1) {
					i++;
				}
				
				String strLine = null;
				if (command != null && !command.equals("")) {
					executeCommand(command);
				} else {
					// After the first pass the stream has been closed and set to null, so each
					// later pass reopens the file from its start.
					if (in == null) {
						/* Open the file again for the next pass */
						in = new DataInputStream(new FileInputStream(fileName));
						br = new BufferedReader(new InputStreamReader(in));
					}
					while ((strLine = br.readLine()) != null)   {
						executeCommand(strLine);
					}  
					if (in != null) {
						in.close();
						in = null;
					}
				}
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
		
		logger.info("Time = "+(System.currentTimeMillis()-time1)+" ms, timingInfo = "+timingInfo.toXmlString());
	}
	
	/**
	 * Times only the doHP_XML_RPC call and records it in timingInfo. A failed call is logged and
	 * not recorded, and the thread always sleeps 10 ms afterwards.
	 */
	public void executeCommand(String transaction) {
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();

		try {
			
			t1 = System.currentTimeMillis();
			byte[] dataRead = tcpipClient.doHP_XML_RPC(transaction);
			t2 = System.currentTimeMillis();
			
			timingInfo.setTimes(t2-t1);				
			
			logger.info(new String(dataRead));
		} catch (Exception e) {
			logger.error(e.toString()+"  thread ID = "+ threadCounter);
		} finally {
			try {
				logger.info("## Thread about to sleep in finaly block!");
				sleep(10);
				logger.info("## Thread awake");
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}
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

		TestHPInterFaceServer testHPInterFaceServer = null;
		int threads = Integer.parseInt(args[3]);
		// args[4] is the number of passes per thread, where -1 means loop forever.
		loopCount = Integer.parseInt(args[4]);
		
		time1 = System.currentTimeMillis();
		for (i=0; i<threads; i++) {
			testHPInterFaceServer = new TestHPInterFaceServer(args[0],Integer.parseInt(args[1]),args[2]);
		}
	}
}
