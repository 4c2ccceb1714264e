/*
 * Runs one thread that reads request lines from a data file, pads each to the length in its own
 * header, sends them in file order over a TCPIPClient and logs every reply. Optional start and end
 * bounds are checked in the constructor, and getSleepTime uses them to pick a random value between
 * them.
 */
package MelvaRo.Test;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMedikreditServerBatch extends Thread {
	static final Logger logger = Logger.getLogger(TestMedikreditServerBatch.class.getName());
	
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";

	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String command = null;
	String dataFileName = null;
 
 	long startRandom;
 	long endRandom;

	TestMedikreditServerBatch (
		String serverName,
		int portNumber, 
		String dataFileName) throws Exception {
			this(serverName,portNumber, dataFileName, -1L, -1L);
	}

	TestMedikreditServerBatch (
		String serverName,
		int portNumber, 
		String dataFileName, 
		long startRandom, 
		long endRandom) throws Exception {
			this.serverName = serverName;
			this.portNumber = portNumber;
			this.dataFileName = dataFileName;
			this.startRandom = startRandom;
			this.endRandom = endRandom;

			// Checked before the client is made and the thread started, so bad bounds leave no
			// running thread; the defaults -1 and -1 pass.
			if (startRandom>endRandom) {
				throw new IllegalArgumentException("Start Random cannot be greater than end Random");
			}
			tcpipClient = new TCPIPClient(serverName, portNumber,-1);
			start();
	}

	String[] getCommands(String fileName) throws Exception {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(fileName));
			List arList = new ArrayList();
			String inLine = null;
			while ((inLine = br.readLine()) != null) {
				// Skips blank lines and any line holding a NUL character or a double quote.
				if (inLine.equals("") || inLine.indexOf(((char)0))!=-1 || inLine.indexOf("\"")!=-1) {
					continue;
				}
				// add padding
				String lengthStr = inLine.substring(5, 9);
				// Characters 5 to 8 hold the declared length as a decimal number: with "0020"
				// there and a 14-character line, six spaces are appended. Longer lines stay as
				// they are, and a line under 9 characters or with non-digits there throws and
				// aborts the whole read.
				int length = Integer.parseInt(lengthStr);
				while (inLine.length() < length) {
					inLine += " ";
				}
				arList.add(inLine);
			}
			String[] arr = new String[arList.size()];
			return (String[]) arList.toArray(arr);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("could not close bufferedReader",e);
				}
			}
		}
	}

	public void run() {
			try {
				String[] commands = getCommands(dataFileName);

				// i walks forward from 0 while j counts down from the array length, so each
				// command is sent once, in file order.
				for (int i = 0, j =commands.length; j>0; j--) {
					if (startRandom != -1 && endRandom == -1) {
					}
					command = commands[i];
					System.out.println(i);
					// Any failure here leaves the loop, so the rest of the batch is not sent; the
					// error is logged below.
					tcpipClient.writeMK__DATA(command.getBytes());
					byte[] dataRead = tcpipClient.getMK__DATA();
					logger.info(new String(dataRead));
					i++;
				}

			} catch (Exception e) {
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
	
	public long getSleepTime()  {
		// Adding 1 makes endRandom reachable: with bounds 100 and 200 the range is 101, the scaled
		// random value lies in 0..100, and the result lies in 100..200.
		long range = endRandom-startRandom+1;
		long rnd = (long) (range * Math.random());
		return (startRandom + rnd);
	}
	
	String usage () {
		return  "java TestMedikreditServerBatch "+
				"server " +
				"server_port_number " +
				"dataFileName" ;
	}
	public static void main(String args[]) throws Exception  {
		PropertyConfigurator.configure("logConfigfile.lcf");
		// Three arguments use the -1 bounds, and otherwise args[3] and args[4] are read as longs.
		if (args.length == 3) {
			new TestMedikreditServerBatch(args[0],Integer.parseInt(args[1]), args[2]);			
		} else {
			new TestMedikreditServerBatch(args[0],Integer.parseInt(args[1]), args[2],Long.parseLong(args[3]),Long.parseLong(args[4]));
		}
	}
}
