/*
 * Opens a TCP connection when constructed and then runs blocking request/reply exchanges over it.
 * Each exchange writes a header built by the shared MediscorHeader, then the payload, and flushes.
 * It then reads a reply header of the header's input length and parses it to learn the payload
 * length. Finally it reads exactly that many payload bytes. Both reads are first checked against
 * size limits held statically in InterfaceClientServer. Any failure closes the streams and socket,
 * so later calls on the same client fail.
 */
package MelvaRo.Mediscor;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

public class TCPIPClient {

	static final Logger logger =  Logger.getLogger(TCPIPClient.class);
	String configFile = "logConfigfile.lcf";
	
	final static int HEADER_LENGTH = 11;
	final static String ping = "000000000";
	
	public String server = null;
	int  port   = 0;
	long autoTimeout      = -1; // -1 = no timeout
	long lastTimeAccessed = System.currentTimeMillis();
	
	Socket  socket = null;
	DataOutputStream out = null;
	DataInputStream  in  = null;
	
	long    queueLength      = 0;
	/**
	 * One header object is reused for every exchange; it holds the request's length and then,
	 * after parsing, the reply's length.
	 */
	MediscorHeader mediscorHeader = null;
	/**
	 * Set by each doHP_XML_RPC call and read by setupHeader.
	 */
	String transaction = null;
	
	public TCPIPClient (String server, int port, long autoTimeout) throws Exception {

		this.server      = server;
		this.port        = port;
		this.autoTimeout = autoTimeout;
		
		socket = new Socket(server, port);

		out = new DataOutputStream (new BufferedOutputStream(socket.getOutputStream()));
		in  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		mediscorHeader = new MediscorHeader();

		logger.debug("Socket info = " + socket);
	}
	
	/**
	 * A length of zero, or one at or above trxAbortSizeLimit, counts an abort and throws. A length
	 * above trxSizeLimit but below the abort limit is only counted and logged, and the read goes
	 * ahead. For example, with limits 1000 and 5000, a length of 2000 is logged and 5000 throws.
	 */
	public void checkDataReadLimit(long lengthToRead) throws Exception {
		if (lengthToRead == 0) {
			String dStr = "Data to read size == 0. Aborting TRX : " + "lengthToRead = " + lengthToRead + ", " + "tradingPartner = " + InterfaceClientServer.tradingPartner;
			logger.fatal(dStr);
			InterfaceClientServer.incAbortTrxOnSize();
			throw new Exception(dStr);
		}
		if (lengthToRead >= InterfaceClientServer.trxAbortSizeLimit) {
			String dStr = "Data to read size exceed abort limit. Aborting TRX : " + "lengthToRead = " + lengthToRead + ", " + "tradingPartner = " + InterfaceClientServer.tradingPartner;
			logger.fatal(dStr);
			InterfaceClientServer.incAbortTrxOnSize();
			throw new Exception(dStr);
		}
		if (lengthToRead > InterfaceClientServer.trxSizeLimit) {
			InterfaceClientServer.incTrxOverSizeLimit();
			logger.error("Data to read size exceed limit: " + "lengthToRead = " + lengthToRead + ", " + "tradingPartner = " + InterfaceClientServer.tradingPartner);
		}
		return;
	}

	/**
	 * Same read-until-full loop as readData.
	 */
	byte[] readDataOld(int contentLength) throws Exception {
		int bytesRead, numBytes = 0;
		logger.debug("Reading data - " + contentLength + " bytes");

		byte[] buffer = new byte[contentLength];

		while ((bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
			numBytes += bytesRead;
			if (numBytes == contentLength)
				break;
		}
		
		if ((bytesRead <= 0) && (numBytes != contentLength)){
			throw new TCPIPException("Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket");
		}
		logger.debug(new String(buffer));
		return buffer;
	}
	
	/**
	 * Loops because one read may return fewer bytes than asked, and a return of -1 at end of
	 * stream ends the loop. If the stream ends before contentLength bytes arrive, a TCPIPException
	 * reports how many were read.
	 */
	byte[] readData(int contentLength) throws Exception {
		int bytesRead, numBytes = 0;
		logger.debug("Reading data - " + contentLength + " bytes");

		byte[] buffer = new byte[contentLength];

		while ((bytesRead = in.read(buffer, numBytes, contentLength - numBytes)) > 0) {
			numBytes += bytesRead;
			if (numBytes == contentLength)
				break;
		}
		
		if ((bytesRead <= 0) && (numBytes != contentLength)){
			throw new TCPIPException("Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket");
		}
		// Decodes with the platform default charset, for logging only.
		logger.debug(new String(buffer));
		return buffer;
	}
	
	/**
	 * Depends on the transaction field, so it must run after doHP_XML_RPC has assigned it; the
	 * header bytes use the platform default charset.
	 */
	public byte[] setupHeader(int dataLength) throws Exception {
		mediscorHeader.setTransActionType(transaction);
		mediscorHeader.setThreadSequenceNo("0000");
		mediscorHeader.setDataLength(dataLength);
		return mediscorHeader.getOutputHeaderString().getBytes();
	}
	
	public byte[] doHP_XML_RPC (byte[] bCommand, String transaction) throws Exception {
		this.transaction = transaction;
		try {
			byte dataRead[] = null;
			
			byte[] inHeader = setupHeader(bCommand.length);
			lastTimeAccessed = System.currentTimeMillis();
			// Header goes before the payload, and the flush is needed because the buffered stream
			// may otherwise hold the request while the read below waits for a reply.
			out.write(inHeader,    0, inHeader.length);
			out.write(bCommand, 0, bCommand.length);
			out.flush();

			logger.debug("getHeaderLength = " + mediscorHeader.getInputHeaderLength());
			// The input header length is known before any reply arrives, so the reply header is
			// read at that fixed size.
			checkDataReadLimit(mediscorHeader.getInputHeaderLength());
			// Parsing the reply header replaces the length set in setupHeader, so getDataLength
			// below returns the reply payload's size.
			mediscorHeader.setInputHeader(new String(readData(mediscorHeader.getInputHeaderLength())));
			checkDataReadLimit(mediscorHeader.getDataLength());
			dataRead = readData(mediscorHeader.getDataLength());
			return dataRead;
		} catch (Exception e) {
			closeUp();
			logger.error(e);
			throw new TCPIPException(e.toString());
		}
	}

	/**
	 * The command is converted with the platform default charset.
	 */
	public byte[] doHP_XML_RPC (String command, String transaction) throws Exception {
		return doHP_XML_RPC(command.getBytes(), transaction);
	}

	/**
	 * Each close has its own try so that a failure closing one stream does not skip the others.
	 */
	void closeUp() {
		try {
			in.close();
		} catch (Exception e1) { 
			logger.error(e1.getMessage(), e1);
		}
		try {
			out.close();
		} catch (Exception e1) { 
			logger.error(e1.getMessage(), e1);
		}
		try {
			socket.close();
		} catch (Exception e1) { 
			logger.error(e1.getMessage(), e1);
		}
	}

	public boolean socketOk() {
		return true;
	}

	
	/**
	 * Configures logging and only opens a connection; nothing is sent.
	 */
	public static void main (String[] args) throws Exception {
		PropertyConfigurator.configure("logConfigfile.lcf");
		String host = "testhost.example";
		int port  = 9002;
		long  autoTimeout = -1;

		new TCPIPClient(host, port, autoTimeout);
	}
}
