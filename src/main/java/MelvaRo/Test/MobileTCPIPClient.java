package MelvaRo.Test;

import MelvaRo.Utils.FixedLengthConversion;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class MobileTCPIPClient {

	String configFile = "logConfigfile.lcf";

	/**
	 * The header is DATA_LEN length digits followed by TRX_LEN transaction characters: 5 + 3 = 8.
	 */
	static final int HEADER_LENGTH = 8;

	static final int DATA_LEN = 5;

	static final int TRX_LEN = 3;

	static final Logger logger = Logger.getLogger(MobileTCPIPClient.class);

	public String server = null;

	int port = 0;

	long autoTimeout = -1;

	long lastTimeAccessed = System.currentTimeMillis();

	Socket socket = null;

	DataOutputStream out = null;

	DataInputStream in = null;

	long queueLength = 0;

	String transaction=null;//transaction code
	

	/*
	 * Constructor for connection - opens up a sockets
	 */
	public MobileTCPIPClient(String server, int port, long autoTimeout)
			throws Exception {
		this.server = server;
		this.port = port;
		this.autoTimeout = autoTimeout;
		socket = new Socket(server, port);
		out =
		        new DataOutputStream(
                new BufferedOutputStream(
                    socket.getOutputStream()));
		in = 
			        new DataInputStream(
		                    new BufferedInputStream(
		                        socket.getInputStream()));
		logger.debug("Socket info = " + socket);
	}


	/*
	 * Function to read data from the client. The communications MUST give the
	 * length of the data before any data is passed. That means, once this route
	 * is called, data is exected to stream in.
	 */
	byte[] readData(int contentLength) throws Exception {
		int bytesRead;
		int numBytes = 0;

		logger.debug("Reading data - " + contentLength + " bytes");
		byte[] buffer = new byte[contentLength]; // Used to chunk the data in
		// A read may return fewer bytes than asked for, so keep reading into the remaining space
		// until contentLength bytes have arrived.
		while ((bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
			numBytes += bytesRead;
			if (numBytes == contentLength) {
				break;
			}

		}
		// Only a short stream throws. A contentLength of 0 reads nothing and returns an empty
		// array, because the counts already match.
		if (bytesRead <= 0 && numBytes != contentLength)
			throw new Exception("Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket");
		logger.debug(new String(buffer));
    return buffer;
	}


  /*
   * Function to build header for the XML_SP.
   */
    public byte[] setupHeader(int dataLength) throws Exception {
       String length = FixedLengthConversion.paddWithZeros(dataLength+"",DATA_LEN);
       String trans = FixedLengthConversion.fillString(transaction,TRX_LEN);
       return (length+trans).getBytes();
    }

	
	/*
	 * Sends the command behind a length and transaction header, then reads the
	 * response header and the response data it announces.
	 */
	public byte[] doHP_XML_RPC(byte [] bCommand,String transaction)
			throws Exception {
           // This is kept in a field because setupHeader reads it, so it must be set before the
           // header is built.
           this.transaction = transaction;
			try {
				byte [] dataRead = null;
				byte [] inHeader = setupHeader(bCommand.length);
			lastTimeAccessed = System.currentTimeMillis();		
			out.write(inHeader, 0, inHeader.length);
			out.write(bCommand, 0, bCommand.length);
			out.flush();
	        byte [] outHead = readData(HEADER_LENGTH);
	        // Only the first DATA_LEN characters of the response header hold the body length. The
	        // TRX_LEN transaction characters are read and dropped. A non-numeric length throws and
	        // closes the connection.
	        dataRead = readData(Integer.parseInt(new String(outHead,0,DATA_LEN)));
					return dataRead;
			} catch (Exception e) {
				// Any failure closes the socket, so this instance cannot be reused. The new
				// exception carries only the original's text.
				closeUp();
				e.printStackTrace();
				throw new Exception(e.toString());
			}
	}
	
		public byte[] doHP_XML_RPC(String command,String transaction) throws Exception {
	        // getBytes uses the platform default charset, and the header counts these bytes, not
	        // characters.
	        return doHP_XML_RPC(command.getBytes(),transaction);
		}

	/*
	 * Close the sockets
	 */
	void closeUp() {
		try {
			in.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		try {
			out.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
		try {
			socket.close();
		} catch (Exception e) {
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/*
	 * Always reports the socket as ok; no check is done.
	 */
	public boolean socketOk() {
		return true;
	}

	public static void main(String[] args) throws Exception {
		PropertyConfigurator.configure("logConfigfile.lcf"); // Initialise the
		// config file for log4j
		TCPIPClient tcpipClient = new TCPIPClient("mobile-host.example", 9002, -1);
	}
}
