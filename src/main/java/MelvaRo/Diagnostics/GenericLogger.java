/*
 * Writes one text log line per transaction and, for selected transaction types, inserts a detailed
 * row into a database table through a JDBCPool that is created on first use. Configuration arrives
 * through extraStartElement while the init file is parsed: the claimsLogger element supplies the
 * pool and table settings, and logTransactions supplies the types to store. writeLogRecord builds
 * the text line from the GenTransaction and then calls insertRec, which pulls tag values out of
 * the request and reply text with getContent and fills a 26-column insert.
 */
package MelvaRo.Diagnostics;

import MelvaRo.Diagnostics.Pool.JDBCPool;
import MelvaRo.Diagnostics.Pool.JDCConnection;
import MelvaRo.Generic.GenTransaction;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class  GenericLogger extends InterfaceLogger
{
	public static final Logger logger = Logger.getLogger(GenericLogger.class);	

	protected SimpleDateFormat dateFormatterLog = null;	
	protected SimpleDateFormat timeFormatterLog = null;
	/**
	 * Filled only from the logTransactions element; a "*" entry makes every transaction type
	 * qualify for the database insert.
	 */
	protected List<String> transactionsToLog;
	
	/**
	 * Timestamp format written to the itrxDt and otrxDt columns.
	 */
	protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	String logTable, poolId, driverClassName, url, username, password;
	int minpoolsize, maxpoolsize;
	long timeout;
	
	JDBCPool jdbcPool;
	
	public GenericLogger(String xmlInitFile) throws Exception
	{		
		super(xmlInitFile);
		dateFormatterLog = new SimpleDateFormat("yyyy-MM-dd");
		timeFormatterLog = new SimpleDateFormat("HH:mm:ss");
	}
	
	/**
	 * Write a log record using the transaction data
	 */
	@Override
	protected void writeLogRecord() throws IOException
	{
		// The cast assumes the logged transaction is a GenTransaction.
		GenTransaction genTrx = (GenTransaction)iTrans;
		
		Date startTime = null;
		Date stopTime = null;
		InetAddress ipAddr = null;
		
		StringBuffer messageToAdd = new StringBuffer();

		
		startTime 	= genTrx.getStartTime();
		stopTime 	= genTrx.getEndTime();
		ipAddr 		= genTrx.getClientAddress();

		// Start time
		messageToAdd.append(timeFormatterLog.format(startTime));
		
		// Time taken
		long timeDiff = stopTime.getTime()-startTime.getTime();
		
		// A stop time earlier than the start time is logged as 0 ms rather than as a negative
		// duration.
		if (timeDiff < 0) timeDiff = 0;
		
		messageToAdd.append(" "+timeDiff);
		
		// Client IP Address
		messageToAdd.append(" " + ipAddr.getHostAddress());
		
		// Transaction 
		messageToAdd.append(" /"+genTrx.getTransactionType());
		
		// Destination
		messageToAdd.append(" " + genTrx.getDestination());
		
		// Source
		messageToAdd.append(" " + genTrx.getSource());
		
		// Request type
		messageToAdd.append(" GET ");
		
		// Status
		messageToAdd.append(iTrans.transactionOutcome + " ");
								
		// The record holds eight space-separated values in the order of the #Fields line in
		// outputHeader; the method column is always the literal GET.
		fw.write(messageToAdd.toString() + "\r\n");
		
		// Database failures are logged and swallowed, so the text line already written stands and
		// writeLogRecord does not throw for them.
		if (transactionsToLog.contains("*") || transactionsToLog.contains(genTrx.getTransactionType()) )
		{
			try
			{
				insertRec(new String(genTrx.getTransActionInputBytes()),new String(genTrx.getTranformedOutputBytes()),timeDiff);
			}
			catch(Exception e)
			{
				logger.error(InterfaceClientServer.exceptionDetails(e),e);
			}
		}
		
		// Clear references
		startTime = null;
		stopTime = null;
		ipAddr = null;
	}
	
	
	
	
	public void insertRec(String input,String output,long transTime) throws Exception
	{		
		// The pool is built on first use from the settings read by extraStartElement, so
		// claimsLogger must have been parsed before any insert.
		if ( jdbcPool == null )
		{			
			JDBCPool newPool = new JDBCPool();
			newPool.addPool(poolId, driverClassName,url, username, password, minpoolsize, maxpoolsize, timeout,logTable);
			jdbcPool = newPool;
		}
		
		JDCConnection jdcConn = JDBCPool.getConnection(poolId);		
		Connection conn = jdcConn.getConnection();


		
		// The connection is handed back before throwing, so a missing table setting does not leak
		// it.
		if (logTable == null||logTable.equalsIgnoreCase(""))
		{
			JDBCPool.returnConnection(poolId, jdcConn);
			throw new Exception("Log table missing from traffic server configuration");
		}

		PreparedStatement stmtInsert = null;
		try
		{
			// The column list and its 26 placeholders must stay in step with the setter indexes
			// below.
			String sqlInsert = "insert into " + logTable + " (id,srcID,destID,trxType,trxID,itrxDt,otrxDt,errCode,m_member,scheme,s_doctor,function,clm_input,clm_output,clmTrxTime,secClaimFlag," +
					"remoteSocketDetails,trxTime,dataReadLength,dataReadTime,dataWriteLength,dataWriteTime,connectorType,trafficServerSocket,claimAuthNo,ctrxDt" +
					") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			stmtInsert = conn.prepareStatement(sqlInsert);
			
			String clm_input 	= input;
			String clm_output 	= output;
			String id			= getContent("ID",input);
			String srcID		= getContent("SRC",input);
			String destID		= getContent("DST",input);
			String trxType		= getContent("TPE",input);
			String trxID		= getContent("SEQ",input);
			
			String xmlTme = getContent("TME",input);
			// A request without a TME value falls back to the current time.
			if (xmlTme == null || xmlTme.equals(""))
				xmlTme = timeFormat.format(Calendar.getInstance().getTime());
			
			String itrxDt = xmlTme;
			String otrxDt 		= timeFormat.format(Calendar.getInstance().getTime());
			
			String errCode		= getContent("ERR",output);
			
			String m_member		= getContent("MEMBER",input);
			String scheme		= getContent("SCHEME",input);
			String s_doctor		= getContent("DOCTOR",input);
			String function		= getContent("FUNCTION",input);
			
			// Does the output contain the secondary engine tag
			String secClaimFlag = clm_output.indexOf("WARNING PROCESSED BY SECONDARY ENGINE")  > 0 ? "Y" : "N";
			
			stmtInsert.setString(1, id);
			stmtInsert.setString(2, srcID);
			stmtInsert.setString(3, destID);
			stmtInsert.setString(4, trxType);
			stmtInsert.setString(5, trxID);
			stmtInsert.setString(6, itrxDt);
			stmtInsert.setString(7, otrxDt);
			stmtInsert.setString(8, errCode);
			stmtInsert.setString(9, m_member);
			stmtInsert.setString(10, scheme);
			stmtInsert.setString(11, s_doctor);
			stmtInsert.setString(12,function);
			stmtInsert.setString(13,clm_input);
			stmtInsert.setString(14,clm_output);
			
			stmtInsert.setLong	(15,transTime); // Transaction time taken
			
			stmtInsert.setString(16, secClaimFlag);			
			
			// Columns 17 to 26 come from the transaction's own details and the server host name,
			// not from the request text.
			stmtInsert.setString(17, iTrans.transactionDetails.remoteSocketDetails);
			stmtInsert.setLong	(18, iTrans.transactionDetails.trxTime);
			stmtInsert.setInt	(19, iTrans.transactionDetails.dataReadLength);
			stmtInsert.setLong	(20, iTrans.transactionDetails.dataReadTime);
			stmtInsert.setInt	(21, iTrans.transactionDetails.dataWriteLength);
			stmtInsert.setLong	(22, iTrans.transactionDetails.dataWriteTime);
			stmtInsert.setString(23, iTrans.transactionDetails.connector);
			stmtInsert.setString(24, InterfaceClientServer.trafficServerHostName);
			stmtInsert.setString(25, iTrans.transactionDetails.claimAuthNo);
			stmtInsert.setString(26, iTrans.transactionDetails.ctrxDt);
	
			stmtInsert.executeUpdate();			
		}
		catch(Exception e)
		{
			// On failure the connection is returned here and the exception is rethrown, so the
			// return at the end runs only after a successful insert; the finally block closes the
			// statement in both cases.
			JDBCPool.returnConnection(poolId, jdcConn);
			throw e;
		}
		finally
		{
			if (stmtInsert != null)
				stmtInsert.close();
		}
		JDBCPool.returnConnection(poolId, jdcConn);
	}
	
	
	@Override
	protected void extraStartElement(String uri, String lname, String qname, Attributes attr)
	{
		if (qname.equals("claimsLogger") )
		{
			poolId 			= attr.getValue("poolId");
			driverClassName = attr.getValue("DbDriverName");
			url 			= attr.getValue("DbUrl");
			username 		= attr.getValue("DbUserName");
			password 		= attr.getValue("DbPassword");
			// A missing or non-numeric pool size or timeout attribute makes parseInt or parseLong
			// throw.
			minpoolsize 	= Integer.parseInt(attr.getValue("minpoolsize"));
			maxpoolsize 	= Integer.parseInt(attr.getValue("maxpoolsize"));
			timeout 		= Long.parseLong(attr.getValue("timeout"));
			
			logTable 		= attr.getValue("logTable");
			
			// The password is masked in this debug dump; the other settings are printed as read.
			logger.debug(
					"Database Logger Pool Details"+"\n"+ 
					 "   poolId          " + poolId+"\n"+ 
					 "   driverClassName " + driverClassName+"\n"+ 
					 "   url             " + url+"\n"+ 
					 "   username        " + username+"\n"+ 
					 "   password        " + "********"+"\n"+ 
					 "   minpoolsize     " + minpoolsize+"\n"+ 
					 "   maxpoolsize     " + maxpoolsize+"\n"+
					 "   logTable     \t  " + logTable+"\n"+ 
					 "   timeout         " + timeout);
		}
		
		if (qname.equals("logTransactions") )
		{
			String trxs = attr.getValue("value");						
			// A value such as "A, B" becomes the entries A and B after trimming; each call
			// replaces any earlier list.
			StringTokenizer st = new StringTokenizer(trxs,",");
			transactionsToLog = new ArrayList<String>();
			while(st.hasMoreTokens())
			{
				String tq_function = st.nextToken().trim();
				transactionsToLog.add(tq_function);
				logger.info("Valid function for claimsLogger "+tq_function);
			}	
		}
	}	
	
	
	/**
	 * First lines to be written to the log.
	 * @return
	 */
	@Override
	public String outputHeader()
	{
		StringBuffer out = new StringBuffer();
		
		// Four header lines are written, and the #Date line uses startLogTime.
		out.append("#Software: Acme Claims Logger\r\n");
		out.append("#Version: 1.0\r\n");
		out.append("#Date: " + dateFormatterLog.format(startLogTime.getTime()) + " " + timeFormatterLog.format(startLogTime.getTime()) + "\r\n");
		out.append("#Fields: time time-taken cs-ip cs-uri-stem s-computername cs-username cs-method sc-status \r\n");
		
		return out.toString();
	}
	
	/**
	 * Last line to be written to the log. Called when the logger shuts down
	 * @return
	 */
	@Override
	public String outputTrailer()
	{
		return null;
	}	
	
	public Connection getConn () throws Exception
	{
		// Uses the same lazy pool creation as insertRec, and returns only the underlying
		// Connection from the pooled JDCConnection.
		if ( jdbcPool == null )
		{			
			jdbcPool = new JDBCPool();
			jdbcPool.addPool(poolId, driverClassName,url, username, password, minpoolsize, maxpoolsize, timeout,logTable);
		}
	
		JDCConnection jdcConn = JDBCPool.getConnection(poolId);		
		return jdcConn.getConnection();
	}

	
	/**
	 * Returns the trimmed text between the first <tag> and the first </tag>, or an empty string if
	 * either is absent; for example, tag SEQ in "<SEQ> 42 </SEQ>" gives "42".
	 */
	private String getContent(String tag, String xmlData)
	{
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		int start = xmlData.indexOf(startTag);
		if (start == -1)
			return "";
		start += startTag.length();
		int stop = xmlData.indexOf(endTag);
		if (stop == -1)
			return "";
		return xmlData.substring(start,stop).trim();
	}

}
