/*
 * Load-test driver: main starts one thread per count in args[4], and each opens its own
 * TCPIPClient connection. Each thread starts itself from its constructor. It reads the command
 * file into non-blank lines, stripping a fixed-width prefix when the log-format flag is set. It
 * then sends each line in turn and logs the reply. An exception skips the rest of that thread's
 * commands, and the connection is closed at the end either way.
 */
package MelvaRo.Mediscor;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TestMediscorServer extends Thread{

	static final Logger logger =  Logger.getLogger(TestMediscorServer.class);
	static int counter = 0;
	int threadCounter = 0;
	String configFile = "logConfigfile.lcf";
	TCPIPClient tcpipClient = null;
	String serverName = null;
	int portNumber = 0;
	String fileName = null;
	String transaction = null;
	boolean logFileFormat = false;
	
	/**
	 * Connects before start(), so a failed connection throws from the constructor and no thread
	 * runs. Only a trimmed, case-insensitive "true" enables log-file format.
	 */
	TestMediscorServer(String serverName, int portNumber, String fileName, String logFileFormat) throws Exception {
		this.serverName = serverName;
		this.portNumber = portNumber;
		this.fileName   = fileName;
		transaction = "MC.";
		this.logFileFormat = logFileFormat.trim().toLowerCase().equals("true");
		tcpipClient = new TCPIPClient(serverName, portNumber, -1);
		start();
	}
	
	/**
	 * Count of leading characters removed from each line in log-file format.
	 */
	private static int KEY_STRING_LEN = 28;
	public void run() {
		// Single pass; the sleep in finally runs after the commands finish or after a failure.
		for (int i = 0; i < 1; i++) {
			try {
				String[] commands = getCommands(fileName);
				for (String command : commands) {
					byte[] dataRead = tcpipClient.doHP_XML_RPC(command, transaction);
					logger.info(new String(dataRead));
	            }
			} catch (Exception e) {
				logger.error(e.toString() + "  thread ID = " + threadCounter, e);
			} finally {
				try {Thread.sleep(20);} catch (Exception Ex) {logger.error(Ex.getMessage(), Ex);}
			}
		}
		tcpipClient.closeUp();
	}

	String[] getCommands(String fileName) throws IOException {
		List<String> arList = new ArrayList<String>();
		BufferedReader br   = null;
		try {
			br = new BufferedReader(new FileReader(fileName));
			String inLine = null;
			while((inLine = br.readLine()) != null) {
				inLine = inLine.trim();
				// Plain format keeps every non-blank trimmed line. In log format, a 30-character
				// line keeps its last 2 characters and a 20-character line is dropped.
				if (!inLine.equals("") && (!logFileFormat || inLine.length() >= KEY_STRING_LEN)) {
					if (logFileFormat)
						inLine = inLine.substring(KEY_STRING_LEN);
					arList.add(inLine);
				}
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					logger.error("could not close bufferedReader", e);
				}
			}
		}
		String[] arr = new String[arList.size()];
		return arList.toArray(arr);
	}

	String usage() {
		return "java testHP_XML_RPC " +
		"server server_port_number numberOfConnectionsInPool command threadsInTest";
	}

	/**
	 * Arguments by position: server, port, command file, log-format flag, thread count.
	 */
	public static void main (String[] args) throws Exception {
		PropertyConfigurator.configure("logConfigfile.lcf");
		int threads = Integer.parseInt(args[4]);
		for (int i = 0; i < threads; i++)
			new TestMediscorServer(args[0], Integer.parseInt(args[1]), args[2], args[3]);
	}
}
