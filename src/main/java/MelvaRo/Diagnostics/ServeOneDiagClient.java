/*
 * Serves one diagnostics client on a low-priority thread, reading commands in a loop until the
 * connection fails or closes. Each command arrives as a fixed-length decimal header followed by
 * that many bytes of text; run matches its leading keyword, hands it to a private handler, and
 * each handler replies through writeResult with the same length-prefixed framing. Handlers read or
 * change state held in InterfaceClientServer and DiagServer.parent, pulling ENV, POOLID and TAG
 * values out of the command text with getContent. Several commands that change pools, the server
 * state or the cache override are checked first by checkPasswd, and a failed check ends the
 * session.
 */
package MelvaRo.Diagnostics;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPClient;
import MelvaRo.Utils.FixedLengthConversion;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import org.apache.log4j.Logger;

/**
*	Handler for diagnostics client interaction
*	One is started for each client which connects on the diag port 
*/
public class ServeOneDiagClient extends Thread 
{
	private final Socket			socket;
	private final DataInputStream 	in;
	private final PrintWriter 		out;

	/**
	 * Logger for this class
	 */
	static final Logger logger = Logger.getLogger(ServeOneDiagClient.class);
	
	//client commands
	public static final String 	UNKNOWN_COMMAND 		= "UNKNOWN_COMMAND";
	public static final String	PING					= "PING";
	public static final String	STAT					= "CON_STAT";
	public static final String	TOSTRING				= "TOSTRING";
	public static final String	SUMARY					= "SUMARY";
	public static final String	CONNECTOR_STATUS		= "CONNECTOR_STATUS";
	public static final String	TRX_STAT_ON				= "TRX_STAT_ON";
	public static final String	TRX_STAT_OFF			= "TRX_STAT_OFF";
	public static final String	CACHE_OVERIDE			= "CACHE_OVERIDE";
	public static final String	CACHE_REVERSE			= "CACHE_REVERSE";
	public static final String	TEST_CONNECTOR			= "TEST_CONNECTOR";
	public static final String	TEST_ALL_CONNECTORS		= "TEST_ALL_CONNECTORS";
	public static final String	START_BACKUP_SYNC_ALL	= "START_BACKUP_SYNC_ALL";
	public static final String	STOP_BACKUP_SYNC_ALL	= "STOP_BACKUP_SYNC_ALL";
	public static final String	ENABLE_ALL_POOLS		= "ENABLE_ALL_POOLS";
	public static final String	DISABLE_ALL_POOLS		= "DISABLE_ALL_POOLS";
	public static final String	ENABLE_POOL				= "ENABLE_POOL";
	public static final String	DISABLE_POOL			= "DISABLE_POOL";
	public static final String	START_BACKUP_SYNC		= "START_BACKUP_SYNC";
	public static final String	STOP_BACKUP_SYNC		= "STOP_BACKUP_SYNC";
	public static final String	ENABLE_POOLS			= "ENABLE_POOLS";
	public static final String	DISABLE_POOLS			= "DISABLE_POOLS";
	public static final String	ENABLE_SINGLE_POOL		= "ENABLE_SINGLE_POOL";
	public static final String	DISABLE_SINGLE_POOL		= "DISABLE_SINGLE_POOL";
	public static final String	DISABLE_SERVER			= "DISABLE_SERVER";
	public static final String	ENABLE_SERVER			= "ENABLE_SERVER";
	public static final String  UPDATE_TQ_FUNCTIONS		= "UPDATE_TQ_FUNCTIONS";
	public static final String  RELEASE_SINGLE_POOL 	= "RELEASE_SINGLE_POOL";


	/**
	 * Constructor - initialise vars and startup thread
	 */
	public ServeOneDiagClient(Socket s) throws IOException 
	{	
		socket = s;	// Save the socket in a instance variable
		in  = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		// Autoflush is on, but PrintWriter only flushes automatically on println, printf and
		// format, so writeResult flushes explicitly after print.
		out = new	PrintWriter(new BufferedWriter(new OutputStreamWriter(
						socket.getOutputStream())),true);
		// Start the thread now to handle the connection request.
		start();
	}
	
	/** 
	 * build Response header xml
	 */
	private String addXML_Header(String root) 
	{
		return "<?xml version='1.0' encoding='ISO-8859-1'?>" + "<" + root + ">";
	}

	/** 
	 * build Response footer xml
	 */
	private String addXML_Footer(String root) 
	{
		return "</" + root + ">";
	}
	
	/** 
	 * Respond to a ping command
	 *
	 */
	private void ping(String str) throws Exception 
	{
		// Passes the whole command text, keyword included, to the parent and sends its answer back
		// as the reply.
		writeResult(DiagServer.parent.ping(str));
	}
	
	/** 
	 * send the list of connected clients
	 *
	 */
	private void parentToString(boolean showFullTrxSummary) throws Exception 
	{
		try
		{
			// On failure nothing is written back, so the client gets no reply for this command
			// while the session carries on.
			writeResult(InterfaceClientServer.listConnectedClients(showFullTrxSummary));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/** 
	 * send the connector statistics
	 *
	 */
	private void parentStat() throws Exception 
	{
		try
		{
			writeResult(InterfaceClientServer.connectorStats());
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the trimmed text between the first opening tag and the first closing tag; for
	 * "<ENV>A</ENV>" the start is 0+5=5 and the end tag sits at 6, giving "A". A missing tag
	 * throws, and a closing tag placed before the opening one makes substring throw.
	 */
	private String getContent(String tag, String xmlData) throws Exception
	{
		String startTag 	= "<" + tag + ">";
		String endTag 		= "</" + tag + ">";

		int start 		= xmlData.indexOf(startTag);
		if (start == -1)
		{
			throw new Exception("Start tag for " + tag + " not found");
		}
		start += startTag.length();
		int stop			= xmlData.indexOf(endTag);	
		if (stop == -1)
		{
			throw new Exception("End tag for " + tag + " not found");
		}
		return xmlData.substring(start, stop).trim();
	}

	/** 
	 * switch sending of trx details to the status monitor on and off
	 *
	 */
	private void trxDetailsOn(boolean on) 
	{
		// The flag is static on InterfaceClientServer, so the change outlives this session; the
		// reply is the current trx statistics.
		InterfaceClientServer.sendTrxDetailsToStatusMonitor = on;
		try
		{
			writeResult(InterfaceClientServer.connectorTrxStats());
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}
	
	/** 
	 * update TqFunctions from LDAP 
	 *
	 */
	private void getLdapTqFunctions() 
	{
		try
		{
			writeResult(DiagServer.parent.getLdapTqFunctions());
		}
		catch(Exception e)
		{
			logger.error(e.getMessage());
			e.printStackTrace();
		}
	}

	/** 
	 * release a single pool for given env and pool id
	 *
	 */
	private void releaseSinglePool(String msg) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<doc>");
		try
		{
			String env 	= getContent("ENV", msg);
			String poolID 	= getContent("POOLID", msg);
			sb.append(DiagServer.parent.releaseSinglePool(env, poolID));
		}
		catch(Exception e)
		{
			sb.append("<error>-1</error><msg>" + e.toString() + "</msg>");			
		}
		sb.append("</doc>");
		writeResult(sb.toString());
	}
	
	/**
	 * Set the backup sync or enable flag for all pools or for given env and pool id 
	 *
	 */	
	private void setConnectorFlag(String flag, String msg, boolean start) 
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<doc>");
		try
		{
			// ALL is only passed by run's own branches; those replies get an error code of 0 added
			// here, while the per-pool branch relies on the text the parent returns.
			if (msg.equalsIgnoreCase("ALL"))
			{
				sb.append(DiagServer.parent.setBackupSyncFlagOrEnableFlagForAll(flag, start));
				sb.append("<error>0</error><msg> </msg>");
			}
			else
			{
				String env 		= getContent("ENV", msg);
				String poolID 	= getContent("POOLID", msg);
				sb.append(DiagServer.parent.setBackupSyncStartFlagOrEnableFlag(flag, start, env, poolID));
			}
		}
		catch(Exception e)
		{
			sb.append("<error>-1</error><msg>" + e.toString() + "</msg>");			
		}
		sb.append("</doc>");
		writeResult(sb.toString());
	}
	
	/**
	 * send the connector statistics for given env and pool id 
	 *
	 */
	private void parentConnectorStat(String msg) 
	{
		try
		{
			String env 	= getContent("ENV", msg);
			String poolID = getContent("POOLID", msg);
			writeResult(InterfaceClientServer.connectorStats(env, poolID)); 
		}
		catch(Exception e)
		{
			writeResult("<error>-1</error><msg>" + e.toString() + "</msg>");
		}
	}
	
	/**
	 * test the connectors for env, pool ID
	 *
	 */
	private void testConnector(String msg) 
	{
		try
		{
			String env;
			String poolID;

			// A "*" in both fields asks for every connector; run sends this for
			// TEST_ALL_CONNECTORS.
			if( msg.equals("*")) /* Test all the connectors */
			{
				env 	= "*";
				poolID = "*";
			}
			else  /* test the connectors for ENV, POOLID */
			{
				env 	= getContent("ENV", msg);
				poolID = getContent("POOLID", msg);
			}

			writeResult(InterfaceClientServer.testConnectors(env,poolID));

		}
		catch(Exception e)
		{
			writeResult("<error>-1</error><msg>" + e.toString() + "</msg>"); 
		}
	}
	
	private void writeResult(String outData)
	{
		// The body length as decimal text, passed through paddWithZeros with HEADER_LENGTH, forms
		// the header the client reads first, matching how getDiagCommand reads commands.
		out.print(FixedLengthConversion.paddWithZeros(outData.length() + "", TCPIPClient.HEADER_LENGTH));		
		out.print(outData);
		out.flush();
	}
	
	/**
	 * enable or disable the server depending on value of state value 
	 *
	 */
	private void setServerStat(boolean flag) 
	{
		writeResult(InterfaceClientServer.setActiveState(flag));
	}
	
	/**
	 * switch the cache override on or off
	 *
	 */
	private void setCacheOveride(boolean flag) 
	{
		writeResult(InterfaceClientServer.setCacheOveride(flag));
	}
	
	
	/**
	 * Check if the passed in cmd contains a valid passwd
	 *
	 */
	private void checkPasswd(String xmlData) throws Exception
	{
		try
		{
			// With no password configured, every command that calls this is refused.
			if (InterfaceClientServer.cmdPasswd == null)
			{
				throw new Exception("Server not configured to allow transaction: " + xmlData);
			}
			// The password travels inside the command as the content of a TAG element and must
			// match exactly.
			String remotePasswd = getContent("TAG", xmlData);
			if (!remotePasswd.equals(InterfaceClientServer.cmdPasswd))
			{
				throw new Exception("Unauthorised transaction: " + xmlData);
			}
		}
		catch(Exception e)
		{
			logger.error(e.toString() + ", from " + socket.toString());
			// Rethrown after logging so run's loop ends and the connection closes.
			throw e;
		}
	}
	
	/*
	 * Compare the trx length with the abort and size limits
	 * throw the error if exceed the specified range
	 */ 
	private void checkDataReadLimit(long lengthToRead) throws Exception
	{
		// Zero lengths and lengths at or above the abort limit are refused and counted; lengths
		// above the size limit but below the abort limit are only counted and logged.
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
		
		if (lengthToRead > InterfaceClientServer.trxSizeLimit)
		{
			InterfaceClientServer.incTrxOverSizeLimit();
			logger.error("Data to read size exceed limit: "
				+ "lengthToRead = " + lengthToRead
				+ ", tradingPartner = " + InterfaceClientServer.tradingPartner);
		}
	}
	
	/*
	 * Read in the data from the socket
	 */
	private byte[] readData(int contentLength) throws Exception
	{
		int		numBytes	= 0;	// bytes read so far 

		logger.debug("Reading data - " + contentLength + " bytes");
		
		// read the message from client
		byte[]	buffer 	= new byte[contentLength];
  		int 		n 			= 0;
		
		// Loops because one read may return fewer bytes than asked; the break stops as soon as the
		// buffer is full, and a -1 at end of stream ends the loop early.
		while ((n = in.read(buffer, numBytes, contentLength-numBytes)) > 0)
		{
			numBytes += n;
			if (numBytes == contentLength)
  			break;
		}
		// After the break n is positive and this is skipped; otherwise the stream ended, and only
		// a short buffer is an error.
		if (n <= 0) 
		{
			if (numBytes != contentLength) 
			{
				throw(new Exception("Diag Socket read error: read " + numBytes + " io " + contentLength + " bytes from socket: " + socket.toString()));
			}
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug(new String(buffer));
		}
		return(buffer);
	}
	
	/*
	 * Read the command from the socket:
	 */
	private String getDiagCommand() throws Exception
	{
		byte[] dLen = readData(TCPIPClient.HEADER_LENGTH);
		// A non-numeric header throws NumberFormatException, which ends the session like any read
		// error.
		long dataLen = Long.parseLong(new String(dLen));
		checkDataReadLimit(dataLen);
		byte[] buffer = readData((int)dataLen);
		return new String(buffer);
	}
	
	/**
	 * Read a command from the client and prosses it
	 */
	public void run() 
	{
		// Default thread names start with "Thread", so the class name replaces that part in log
		// output.
		setName(getName().replace("Thread", this.getClass().getName()));

		try
		{
			// Run at the lowest priority
			setPriority(MIN_PRIORITY);
			// prosses commands until terminated
			while (true)
			{
				// Blocks until the next command arrives; a closed or short stream throws here and
				// ends the session.
				String str = getDiagCommand();

				// Matching is by prefix in this order, so a keyword that begins with a shorter one
				// must be tested first: START_BACKUP_SYNC_ALL comes before START_BACKUP_SYNC, and
				// ENABLE_POOLS before ENABLE_POOL, or the shorter branch would take them.
				if (str.startsWith(PING))
				{
					ping(str);
				}
				else if (str.startsWith(TOSTRING))
				{
					parentToString(true);
				}
				else if (str.startsWith(SUMARY))
				{
					parentToString(false);
				}
				else if (str.startsWith(STAT))
				{
					parentStat();
				}
				else if (str.startsWith(CONNECTOR_STATUS))
				{
					parentConnectorStat(str);
				}
				else if (str.startsWith(START_BACKUP_SYNC_ALL))
				{
					setConnectorFlag("sync", "ALL", true);
				}
				else if (str.startsWith(STOP_BACKUP_SYNC_ALL))
				{
					setConnectorFlag("sync", "ALL", false);
				}
				else if (str.startsWith(ENABLE_ALL_POOLS))
				{
					// checkPasswd throws on a bad or missing password, so the flag change is
					// skipped and the session closes.
					checkPasswd(str);
					setConnectorFlag("enable", "ALL", true);
				}
				else if (str.startsWith(ENABLE_POOLS))
				{
					checkPasswd(str);
					setConnectorFlag("enable", "ALL", true);
				}
				else if (str.startsWith(DISABLE_ALL_POOLS))
				{
					checkPasswd(str);
					setConnectorFlag("enable", "ALL", false);
				}
				else if (str.startsWith(DISABLE_POOLS))
				{
					checkPasswd(str);
					setConnectorFlag("enable", "ALL", false);
				}
				else if (str.startsWith(START_BACKUP_SYNC))
				{
					setConnectorFlag("sync", str, true);
				}
				else if (str.startsWith(STOP_BACKUP_SYNC))
				{
					setConnectorFlag("sync", str, false);
				}
				else if (str.startsWith(ENABLE_POOL))
				{
					// These per-pool branches pass the whole command so setConnectorFlag can read
					// ENV and POOLID from it; ENABLE_SINGLE_POOL below does the same after a
					// password check.
					setConnectorFlag("enable", str, true);
				}
				else if (str.startsWith(DISABLE_POOL))
				{
					setConnectorFlag("enable", str, false);
				}
				else if (str.startsWith(ENABLE_SINGLE_POOL))
				{
					checkPasswd(str);
					setConnectorFlag("enable", str, true);
				}
				else if (str.startsWith(DISABLE_SINGLE_POOL))
				{
					checkPasswd(str);
					setConnectorFlag("enable", str, false);
				}
				else if (str.startsWith(DISABLE_SERVER))
				{
					checkPasswd(str);
					setServerStat(false);
				}
				else if (str.startsWith(ENABLE_SERVER))
				{
					checkPasswd(str);
					setServerStat(true);
				}
				else if (str.startsWith(CACHE_OVERIDE))
				{
					checkPasswd(str);
					setCacheOveride(true);
				}
				else if (str.startsWith(CACHE_REVERSE))
				{
					checkPasswd(str);
					setCacheOveride(false);
				}
				else if (str.startsWith(TRX_STAT_ON))
				{
					trxDetailsOn(true);
				}
				else if (str.startsWith(TRX_STAT_OFF))
				{
					trxDetailsOn(false);
				}				
				else if (str.startsWith(TEST_CONNECTOR))
				{
					testConnector(str);
				}
				else if (str.startsWith(TEST_ALL_CONNECTORS))
				{
					// Ignores any arguments and tests every connector.
					testConnector("*");
				}
				else if (str.startsWith(UPDATE_TQ_FUNCTIONS))
				{
					getLdapTqFunctions();
				}
				else if (str.startsWith(RELEASE_SINGLE_POOL))
				{
					releaseSinglePool(str);
				}
				else
				{
					// Anything unmatched gets an ERROR document echoing the command, and the
					// session continues.
					writeResult(	addXML_Header("ERROR")
										+ UNKNOWN_COMMAND + ":" + str
										+ addXML_Footer("ERROR"));
				}
				out.flush();
			}
		}
		catch (Exception e) 
		{
			logger.error(e.getMessage(), e);
		} 
		finally 
		{
			// Each close has its own try so a failure in one does not skip the others.
			try {socket.close();}
			catch (Exception e) {logger.error(e.getMessage(), e);}
			try {in.close();	} 
			catch (Exception e) {logger.error(e.getMessage(), e);}
			try {out.close();	}
			catch (Exception e) {logger.error(e.getMessage(), e);}
		}
	}
	
}
