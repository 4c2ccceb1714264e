/*
 * Tests a server that uses length-prefixed frames written with writeMK__DATA. In single mode each
 * thread sends one header and body, then reads one reply. In stress mode, set by args[5], main
 * also creates an MK_SendDataThread for each client. Each client thread checks every reply's
 * header sequence number against the one inside its data and records the reply in dataInByHeader.
 * main then logs each client's record count every second, forever.
 */
package MelvaRo.Test;

import MelvaRo.Utils.FixedLengthConversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMKInterface extends Thread {
	static final Logger logger = Logger.getLogger(TestInterFaceServer.class);
	static int counter=0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	int dataLength = -1;
	boolean addThreadInfo = false;
	String strThreadID = null;
	/**
	 * Filled only by stressTest, keyed by the 9-character reply header. main reads its size to
	 * report progress.
	 */
	Map<String, String> dataInByHeader=new HashMap<String, String>();
	
	TestMKInterface(String serverName, int portNumber, String command, int dataLength, int threadCntr, boolean addThreadInfo) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;
		this.command = command;
		this.dataLength = dataLength;
		this.threadCounter = threadCntr;
		this.addThreadInfo = addThreadInfo;
		// The thread number in text form is the first part of every sequence number sendData
		// builds.
		this.strThreadID = threadCntr+"";
		
		tcpipClient = new TCPIPClient(serverName,portNumber,-1);
		start();
	}
	
	/**
	 * Left-pads with '0' up to finalLength; ("7", 3) gives "007", and longer strings come back
	 * unchanged.
	 */
	static String paddWithZeros(String s, int finalLength) {
		StringBuffer sb = new StringBuffer(s);
		while (sb.length() < finalLength) {
			sb.insert(0,"0");	
		}
		return sb.toString();
	}
	
	
	public void singleTest() {
		try {
			String newcommand = null;
			newcommand = command;
			int newdataLength;
			// A dataLength of -1 means the command is sent at its own length.
			if (dataLength == -1) {
				newdataLength = newcommand.length();
			} else {
				newdataLength = dataLength;
			}
			if (newcommand.length() > newdataLength) {
				newcommand = newcommand.substring(0,newdataLength);
			} else {
				while (newcommand.length() < newdataLength) {
					newcommand = newcommand + " ";
				}
			}
			
			// The length value is the body length plus 9, the combined size of "M0001" and a
			// 4-character length field. A 20-character body gives 29.
			String header = "M0001"+FixedLengthConversion.paddWithZeros((newdataLength+9)+"",4);
			tcpipClient.writeMK__DATA(header.getBytes());

			tcpipClient.writeMK__DATA(newcommand.getBytes());

			// Reply frames start with a 4-character length that counts the 9-character header plus
			// the data. Only length-9 bytes of data remain after the header.
			String dataInLength = new String(tcpipClient.readData(4));
			/* Skip the header */
			new String(tcpipClient.readData(9));
			String dataIn = new String(tcpipClient.readData(Integer.parseInt(dataInLength)-9));
			
			logger.info("Length = "+dataInLength+", data = "+dataIn);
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
	
	/**
	 * Each message's sequence number is the thread number followed by i padded to 3 digits; thread
	 * 2 and i 5 give "2005". The 14-character "HEALTHNT010200", the sequence number and a
	 * 14-character tail form a 32-character body. The header is then "M20050041". The sequence
	 * sits at header characters 1–4 and body characters 14–17 only for thread numbers 0–9 and
	 * fewer than 1000 messages.
	 */
	public void sendData(int numOfMsgs) {
		for (int i=0; i <numOfMsgs; i++) {
			try {
				String header = "M";
				String seqNum = i+"";
				seqNum = paddWithZeros(seqNum,3);
				seqNum = strThreadID+seqNum;
				String handShake = "HEALTHNT010200"+seqNum+"CCYYMMDDHHMMSS";
				String length = (handShake.length() + 9)+"";
				length = paddWithZeros(length,4);
				String headerOut = header+seqNum+length;
				tcpipClient.writeMK__DATA(headerOut.getBytes());
				tcpipClient.writeMK__DATA(handShake.getBytes());
			} catch (Exception e) {
				logger.error(e.toString()+"  thread ID = "+ threadCounter);
			} finally {
				try {
					Thread.sleep(10);
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Loops until a read fails. The reading flag separates read and length-parsing failures, which
	 * end the method, from sequence or duplicate errors, which are logged before the next reply is
	 * read.
	 */
	public void stressTest() {
		boolean reading = true;
		while (true) {
		try {
			
			reading = true;
			String dataInLength = new String(tcpipClient.readData(4));
			String headerIn = new String(tcpipClient.readData(9));
			String dataIn = new String(tcpipClient.readData(Integer.parseInt(dataInLength)-9));
			reading = false;
			// Compares header characters 1–4 with data characters 14–17; header "M20050041" and
			// data "HEALTHNT0102002005…" both give "2005".
			String headerSequence = headerIn.substring(1,5);
			String dataSequence = dataIn.substring(14,18);
			if (headerSequence.equals(dataSequence)) {
				// A repeated header is reported as an error and the first stored reply is kept.
				if (dataInByHeader.containsKey(headerIn)) {
					throw new Exception("Duplicate data received: "+dataIn);
				} else {
					logger.debug(dataIn);
					dataInByHeader.put(headerIn,dataIn);
				}
			} else {
				throw new Exception("Squence numbers differ: Header = "+headerIn+", data = "+dataIn);
			}
			
		} catch (Exception e) {
			logger.error(e.toString());
			if (reading) {
				/* The connection is closed or broken: nothing more can be read */
				return;
			}
		}
		}
	}
	
	/**
	 * main passes its stress-test flag as addThreadInfo, which chooses between the two modes.
	 */
	public void run() {
		if (addThreadInfo) {
			stressTest();
		} else {
			singleTest();
		}
	}
	
	String usage() {
		return "java testHP_XML_RPC server server_port_number numberOfConnectionsInPool command threadsInTest";
	}
	
	
	public static void main(String[] args) throws Exception {
		List<TestMKInterface> clients=new ArrayList<TestMKInterface>();

		String configFile = "logConfigfile.lcf";							
		PropertyConfigurator.configure( configFile );

		/* args[0] = server name */
		/* args[1] = portnumber */
		/* args[2] = command to run */
		/* args[3] = Size of Data */
		/* args[4] = Number of threads */
		/* args[5] = Stress test */

		boolean stressTest = new Boolean(args[5]);
		
		TestMKInterface client = null;
		int threads = Integer.parseInt(args[4]);
		for (int i=0; i<threads; i++) {
			client = new TestMKInterface(args[0],Integer.parseInt(args[1]),args[2],Integer.parseInt(args[3]), i, stressTest);
			clients.add(client);
			// Each client's thread is already running when its MK_SendDataThread is created.
			if (stressTest) {
				new MK_SendDataThread(client);
			}
		}
		// In stress mode main never returns; it logs each client's count of stored replies once a
		// second.
		if (stressTest) {
			while (true) {
				for (int i=0; i<threads; i++) {
					client=clients.get(i);
					logger.info(i+": "+client.dataInByHeader.size());
				}
				Thread.sleep(1000);
			}
		}
	}
}
