/*
 * Load-tests a server over TCP by starting one thread per requested connection. Each thread sends
 * a message framed as a length header followed by the body. It then either reads the reply itself
 * (synchronous mode) or leaves reading to a companion ReadResults thread that shares its
 * TCPIPClient. In asynchronous mode the sender stores each message's DATA content in the shared
 * transRecord map under its ID tag, and the reader looks up, removes and compares that entry for
 * every reply. main must set the static flags before creating any thread, because each constructor
 * starts its thread at once.
 */
package MelvaRo.Test;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestGenericServer extends Thread {
	static final Logger logger = Logger.getLogger(TestGenericServer.class);
	static int counter=0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	static int loopCount = -1;

	static String DATA_STR = "The quick brown fox jumps over the lazy sleeping dog";
	static boolean synchronous = false;

	static boolean synchronousWithMultipleConnections = false;
	static boolean logToFile = false;

	/**
	 * Starts at -1 so that the first genCommand call produces transaction number 0.
	 */
	static volatile long transCounter = -1;
	/**
	 * Maps the text inside a sent message's ID tag to the DATA content sent with it. Entries are
	 * added before sending and removed by ReadResults when the reply arrives.
	 */
	static volatile Map<String,String> transRecord = Collections.synchronizedMap(new HashMap<String,String>());
	
	TestGenericServer(String serverName, int portNumber, String command, int threadCounter) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;
		this.command = command;
		this.threadCounter = threadCounter;
		
		tcpipClient = new TCPIPClient(serverName,portNumber,-1);

		// The reader thread starts itself in its constructor and reads from the same connection
		// while this thread keeps writing.
		if (!synchronous)
			new ReadResults(this,tcpipClient);
		
		// The thread starts as soon as it is constructed, so every field must be assigned above
		// this call.
		start();
	}
	
	/**
	 * Returns the trimmed text between the first <tag> and the first </tag>, so getContent("ID",
	 * "<ID> 0 t 5 </ID>") gives "0 t 5". It throws if either tag is missing. If the end tag comes
	 * before the start tag, substring throws instead.
	 */
	String getContent(String tag, String xmlData) throws Exception {
		String startTag = "<"+tag+">";
		String endTag = "</"+tag+">";

		int start = xmlData.indexOf(startTag);
		if (start == -1)
			throw new Exception("Start tag for "+tag+" not found");

		start = start + startTag.length();

		int stop = xmlData.indexOf(endTag);
		if (stop == -1)
			throw new Exception("End tag for "+tag+" not found");

		return xmlData.substring(start,stop).trim();
	}
	
	/**
	 * Opens results.csv in append mode on every call and writes one line, closing the writer even
	 * when the write fails.
	 */
	synchronized void updateFile(String data){
		Writer output = null;
		try {
			output = new BufferedWriter(new FileWriter(new File("results.csv"), true));
			output.write(data+"\n");
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public void run() {
		
		/* Set the priority low. */
		setPriority (MIN_PRIORITY);
		
		// With loopCount -1, i stays at -1 and the loop never ends. Otherwise i starts at 1 and is
		// raised at the top of each pass, so loopCount 3 gives exactly 3 passes and 0 gives none.
		int i = loopCount == -1 ? -1 : 1;
		
		while (i<=loopCount) {

			if (loopCount != -1) {
				i++;
			}
			
			try {
				
				long t1,t2,t3;
				byte[] bCommand, dataLength,dataRead;
				
				// Synchronous mode sends the command unchanged, while asynchronous mode sends a
				// generated message. The message must contain a DATA tag, or getContent throws and
				// the pass is skipped.
				String inStr = synchronous ? command : genCommand(command, threadCounter);
				String inData = getContent("DATA",inStr);
				
				if (synchronous) {		
					try {
						
						logger.info("Data to TRAF: \n"+inStr);
						
						bCommand = inStr.getBytes();
						// The header is written before the body. The reply's header is parsed with
						// Integer.parseInt, so it must hold only decimal digits.
						dataLength = TCPIPClient.setupHeader(bCommand.length);
				        
						t1 = System.nanoTime();
						
						tcpipClient.out.write(dataLength,0,dataLength.length);
						
						tcpipClient.out.write(bCommand,0,bCommand.length);
						
						tcpipClient.out.flush();

						t2 = System.nanoTime();
						byte[] dataReadLength = tcpipClient.readData(TCPIPClient.HEADER_LENGTH);
						String dStr2 = new String(dataReadLength);
			            int bytesToRead = Integer.parseInt(dStr2); 

						dataRead = tcpipClient.readData(bytesToRead);

						t3 = System.nanoTime();
						
						// Nanosecond differences are divided down to whole milliseconds, dropping
						// any fraction; 2,500,000 ns becomes 2 ms.
						long timeWrite = (t2 - t1) / 1000000;
						long timeRead = (t3 - t2) / 1000000;
						
						logger.error(counter++ +", timeWrite:"+timeWrite+", timeRead:"+timeRead+", ReadSize: "+dStr2);
						
						if (logToFile)
							updateFile(timeWrite+", "+timeRead+", "+bytesToRead);
				            
				        String dataReadStr = new String(dataRead);
				        // The result is discarded; the call only makes a reply with no DATA tags
				        // throw into the catch below.
				        getContent("DATA",dataReadStr);

				        logger.info("Data read:\n"+dataReadStr);
					}

					catch (Exception dde) {
						logger.error(dde.getMessage());
						dde.printStackTrace();
					} 

					// When this flag is set, each pass closes the connection and opens a fresh
					// one, then waits 250 ms plus the 100 ms below.
					if (synchronousWithMultipleConnections) {
						/* Open a new connection. */
						try {
							tcpipClient.closeUp();
						} catch (Exception dde) {
							logger.error(dde.getMessage());
							dde.printStackTrace();
						}
						
						tcpipClient = new TCPIPClient(serverName, portNumber, -1);						

						sleep(250);
					}
					Thread.sleep(100);
				} else {
					/* Send and then Read asynchronously */
					String inId = getContent("ID",inStr); 
					transRecord.put(inId, inData);

					bCommand = inStr.getBytes();
					dataLength = TCPIPClient.setupHeader(bCommand.length);
			        
					tcpipClient.out.write(dataLength,0,dataLength.length);
					tcpipClient.out.write(bCommand,0,bCommand.length);
					tcpipClient.out.flush();
			        
					sleep(250);
					
				}
			} catch (Exception e) {
				// A failed pass is logged and the loop goes on with the next one.
				logger.error(InterfaceClientServer.exceptionDetails(e)+"  thread ID = "+ threadCounter);
			} 

		}
	}
   	
   	/**
   	 * Builds a message by inserting text at an offset 13 characters past the start of the first
   	 * case-insensitive "<data>". An ID tag is inserted first, e.g. "<ID>0 name 5</ID>". Then rnd
   	 * pairs of "-thread-i-" and DATA_STR are inserted at the same spot, each in front of the last.
   	 * With rnd 2 the result is "-t-1-…-t-0-…<ID>…</ID>". rnd ranges from 1 to 99, because a 0 is
   	 * raised to 1.
   	 */
   	public String genCommand(String command, int threadCnt) {
   		/* Create a random string */
   		
   		transCounter++;
   		
		StringBuffer sb = new StringBuffer(command);
		
		/* Find position of string <DATA> */		
		int dataPos = command.toLowerCase().indexOf("<data>") + 13;
		int rnd = (int) (Math.random()*100);
		rnd = rnd < 1 ? 1: rnd;
		
		String dStr = "<ID>" + transCounter
			+ " " + this.getName()
			+ " " + rnd
			+ "</ID>";
		
		/* Insert the ID with transaction number and thread name */
		sb.insert(dataPos, dStr);
		
		for (int i=0;i<rnd; i++) {
			sb.insert(dataPos,DATA_STR);
			sb.insert(dataPos,"-"+threadCnt+"-"+i+"-");
		}
		
		
		return sb.toString();
	}

   	
	String usage() {
		return "java TestGenericServer server server_port_number command threadsInTest loopcount ";
	}
	
	
	/**
	 * args[5] is required, and an absent value makes main throw. args[6] and args[7] are optional:
	 * a missing one is caught and logged, and the flags not yet set stay false.
	 */
	public static void main(String[] args) throws Exception {

		int i;
		Logger logger = Logger.getLogger(TestGenericServer.class);
		
		String configFile = "logConfigfile.lcf";							
		PropertyConfigurator.configure( configFile );

		/* args[0] = server name */
		/* args[1] = portnumber */
		/* args[2] = command to run */
		/* args[3] = Number of threads */
		/* args[4] = Number of loops through each */

		TestGenericServer testInterFaceServer = null;
		int threads = Integer.parseInt(args[3]);

		loopCount = Integer.parseInt(args[4]);
		
		synchronous = args[5].equals("true");
		
		try {
			synchronousWithMultipleConnections = args[6].equals("true");
			logToFile = args[7].equals("true");
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		
		// The loop index becomes the thread's number, which appears in generated messages and in
		// error logs.
		for (i=0; i<threads; i++) {
			testInterFaceServer = new TestGenericServer(args[0],Integer.parseInt(args[1]),args[2], i);
		}
	}
	
	/**
	 * Reads framed replies forever. Any exception, whether a read failure or a mismatch, is logged
	 * and ends the thread.
	 */
	class ReadResults extends Thread {

		Logger logger = Logger.getLogger(ReadResults.class);
		TestGenericServer parent = null;
		TCPIPClient tcpipClient = null;
		
		ReadResults(TestGenericServer parent, TCPIPClient tcpipClient) {
			this.parent = parent;
			this.tcpipClient = tcpipClient;
			start();
		}
		
		public void run() {
			try {
				/* Keep waiting for a response */				
				while (true) {
			        byte[] dataReadLength = tcpipClient.readData(TCPIPClient.HEADER_LENGTH);
			        String dStr = new String(dataReadLength);
		            int bytesToRead = Integer.parseInt(dStr);
	
			        byte[] dataRead = tcpipClient.readData(bytesToRead);
			        String dataReadStr = new String(dataRead);
			        
			        String dataReadContent = parent.getContent("DATA",dataReadStr);
			        
			        // Keeps only the text after the first "</TQ-FUNCTION>", which is 14 characters
			        // long. If that tag is absent, indexOf gives -1 and the text is cut from
			        // position 13.
			        int index = dataReadContent.indexOf("</TQ-FUNCTION>") + 14;
			        dataReadContent = dataReadContent.substring(index);
			        
			        String inId = getContent("ID",dataReadContent);
			        String dataSend = transRecord.get(inId);
			        // The entry is removed so the map does not grow. An unknown ID yields null,
			        // which never equals the content and raises the data error.
			        transRecord.remove(inId);
	
			        if (dataReadContent.equals(dataSend)) {
			        } else {
			        	// The remaining reply content must match the sent DATA content exactly,
			        	// including the ID tag.
			        	throw new Exception("DATA ERROR: \n\nIn = "+dataReadContent+", \n\nout = "+dataSend);
			        }
				}
			} catch (Exception e){
				logger.error(InterfaceClientServer.exceptionDetails(e));
			}
		}
	}
}
