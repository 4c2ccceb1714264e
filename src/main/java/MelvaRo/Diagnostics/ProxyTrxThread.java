/*
 * Serves one proxied exchange on its own thread: it reads a length-prefixed request from the
 * accepted client socket, forwards the request text through a CobolConnector to the configured
 * server and port, and writes the reply back with the same kind of length header. The constructor
 * stores the socket and destination and starts the thread at once, so callers get a running
 * handler. Length checks use limits and counters held statically in InterfaceClientServer, shared
 * with the rest of the program.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.Connectors.Cobol.CobolConnector;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.TcpPool.TCPIPException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
 *	Handler for a proxied transaction
 *	One is started for each client which connects to the proxy server 
 */
public class ProxyTrxThread implements Runnable 
{
	/**
	 * Logger for this class
	 */
	static final Logger logger = Logger.getLogger(ProxyTrxThread.class);
	
	// socket data
	String server = null;
	int port = -1;
	public long autoTimeout = -1;
	String command = null;
	public String result = null;
	
	public Thread thread = null;
	
	Socket 				serverSocket = null;
	public DataOutputStream 	serverOut 	= null;
	public DataInputStream 	serverIn 	= null;
	
	/**
	 * Constructor - initialise vars and startup thread
	 */
	public ProxyTrxThread(	Socket s, 
							String server, 
							int port, 
							long autoTimeout )
	throws Exception
	{	
		serverSocket 		= s;
		this.server					= server;
		this.port					= port;
		this.autoTimeout 	= autoTimeout;
		thread 						= new Thread(this);
		thread.start();
	}
	
	public void checkDataReadLimit(long lengthToRead) throws Exception
	{
		// A zero length means an empty request, so it is counted as aborted on size and refused
		// like an oversize one.
		if (lengthToRead == 0)
		{
			String dStr = "Data to read size == 0. Aborting TRX : "
				+ "lengthToRead = " + lengthToRead
				+ ", tradingPartner = " + InterfaceClientServer.tradingPartner;
			logger.fatal(dStr);
			InterfaceClientServer.incAbortTrxOnSize();
			throw new Exception(dStr);
		}
		
		if (lengthToRead >= InterfaceClientServer.trxAbortSizeLimit)
		{
			String dStr = "Data to read size exceed abort limit. Aborting TRX : "
				+ "lengthToRead = " + lengthToRead
				+ ", tradingPartner = " + InterfaceClientServer.tradingPartner;
			logger.fatal(dStr);
			InterfaceClientServer.incAbortTrxOnSize();
			throw new Exception(dStr);
		}
		
		// Unlike the abort limit this one only counts and logs: with a size limit of 1000 and an
		// abort limit of 5000, a length of 1200 is logged and still read, while 5000 throws above.
		if (lengthToRead > InterfaceClientServer.trxSizeLimit)
		{
			InterfaceClientServer.incTrxOverSizeLimit();
			logger.error("Data to read size exceed limit: "
				+ "lengthToRead = " + lengthToRead
				+ ", tradingPartner = " + InterfaceClientServer.tradingPartner);
		}
	}

	
	// read the requested amount of data from in
	public byte[] readData(	int contentLength, 
							DataInputStream in ) throws Exception
	{
		int		numBytes	= 0;	// bytes read so far 

		logger.debug("Reading data - " + contentLength + " bytes");
		
		// read the message from client
		byte[]	buffer 	= new byte[contentLength];
  		int 		n 			= 0;
		
		// One read may return fewer bytes than asked, so it loops; once the buffer is full the
		// next call asks for zero bytes and returns 0, ending the loop, and a -1 at end of stream
		// ends it early.
		while ((n = in.read(buffer, numBytes, contentLength-numBytes)) > 0)
		{
			numBytes += n;
		}
		if (n <= 0) 
		{
			if (numBytes != contentLength) 
			{
				// The peer stopped before sending the full length, so the partial buffer is
				// rejected.
				throw(new TCPIPException("Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket"));
			}
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug(new String(buffer));
		}
		return(buffer);
	}
	
	/**
	 * Read a command from the client and prosses it
	 */
	public void run() 
	{
		
		byte[] dataRead = null;
		CobolConnector cobolConnector 	= null;
		
		try
		{
			serverOut = new DataOutputStream(new BufferedOutputStream(serverSocket.getOutputStream()));
			serverIn 	= new DataInputStream(new BufferedInputStream(serverSocket.getInputStream()));
			byte[] dataReadLength = readData(TCPIPClient.HEADER_LENGTH,serverIn);
			// The header is HEADER_LENGTH bytes of decimal digits giving the body size; a
			// non-numeric header throws here and the exchange is logged as failed.
			long bytesToRead = Long.parseLong(new String(dataReadLength));
			checkDataReadLimit(bytesToRead);
			dataRead = readData((int)bytesToRead,serverIn);
			command = new String(dataRead);
			cobolConnector = new CobolConnector(server, new Integer(port), new Long(autoTimeout), null);
			dataRead = cobolConnector.doHP_XML_RPC(command);
			result = new String(dataRead);
			cobolConnector.closeUp();
			// Cleared after closing so the finally block does not close the connector a second
			// time.
			cobolConnector = null;
			logger.error("Closed remote connection");
			// The reply is framed like the request, a length header from setupHeader followed by
			// the reply bytes, and flushed because the stream is buffered.
			byte[] dataLength = TCPIPClient.setupHeader(dataRead.length);
			serverOut.write(dataLength,0,dataLength.length);
			serverOut.write(dataRead,0,dataRead.length);
			serverOut.flush();
			logger.info("Transaction (" + command + ") to "+ server + ":" + port + " succeeded: " + result);
		}
		catch (Exception e)
		{
			logger.error("Transaction (" + command + ") to "+ server + ":" + port + "failed: " + InterfaceClientServer.exceptionDetails(e), e);
		}
		finally
		{
			// Reached only when an exception came before the normal close; the client socket is
			// closed on every path.
			if (cobolConnector != null)
				cobolConnector.closeUp();
			try {serverSocket.close();}
			catch (Exception e) {logger.error(e.getMessage(), e);}
		}
	}
	
}
