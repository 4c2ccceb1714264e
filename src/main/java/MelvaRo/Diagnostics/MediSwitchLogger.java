/*
 * Writes the same space-separated per-transaction text line as the other diagnostics loggers. For
 * transaction types listed in logTransactions, it also hands the raw input text and the
 * transformed output text to a WriteLogRecord. Database settings from the claimsLogger element go
 * into static ClaimsLoggerConfig fields rather than into this instance. The type list must be
 * parsed before the first writeLogRecord call.
 */
package MelvaRo.Diagnostics;

import MelvaRo.Generic.GenTransaction;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import MelvaRo.Diagnostics.ClaimsLogger.ClaimsLoggerConfig;
import MelvaRo.Diagnostics.ClaimsLogger.WriteLogRecord;

import java.io.IOException;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class MediSwitchLogger extends InterfaceLogger {
	public static final Logger logger = Logger.getLogger(MediSwitchLogger.class);
	
	
	protected SimpleDateFormat dateFormatterLog=null;
	protected SimpleDateFormat timeFormatterLog=null;
	/**
	 * Created once in the constructor and reused for every insert.
	 */
	private WriteLogRecord writeClmLog=null;
	private List<String> transactionsToLog;

	public MediSwitchLogger(String xmlInitFile) throws Exception {
		super(xmlInitFile);
		dateFormatterLog=new SimpleDateFormat("yyyy-MM-dd");
		timeFormatterLog=new SimpleDateFormat("HH:mm:ss");
		writeClmLog = new WriteLogRecord();
	}
	
	/**
	 * Field order matches the header's Fields line. A negative duration is clamped, e.g. start
	 * 5200 ms and end 4900 ms log 0 rather than -300. Insert failures are logged and not rethrown,
	 * so the text record already written stands.
	 */
	@Override
	protected void writeLogRecord() throws IOException {
		GenTransaction genTrx = (GenTransaction)iTrans;
		Date startTime=null;
		Date stopTime=null;
		InetAddress ipAddr=null;
		
		StringBuffer messageToAdd=new StringBuffer();
		
		
		startTime=genTrx.getStartTime();
		stopTime=genTrx.getEndTime();
		ipAddr=genTrx.getClientAddress();
		
		messageToAdd.append(timeFormatterLog.format(startTime));
		
		long timeDiff=stopTime.getTime()-startTime.getTime();
		if (timeDiff < 0)
			timeDiff=0;
		
		messageToAdd.append(" "+timeDiff);
		messageToAdd.append(" " +ipAddr.getHostAddress());
		
	    messageToAdd.append(" /"+genTrx.getTransactionType() );
	    messageToAdd.append(" "+genTrx.getDestination() );
	    messageToAdd.append(" "+genTrx.getSource() );
		messageToAdd.append(" GET ");
		
		messageToAdd.append(iTrans.transactionOutcome).append(" ");
		
		fw.write(messageToAdd.toString()+"\r\n" );
		
		
		
		// Exact, case-sensitive match against the trimmed configured names.
		if (transactionsToLog.contains(genTrx.getTransactionType())) {
			try {	
				writeClmLog.insert(new String(genTrx.getTransActionInputBytes()), new String(genTrx.getTranformedOutputBytes()));
			}catch (Exception e) {
				
				logger.error(InterfaceClientServer.exceptionDetails(e), e);
				
			}
		}
		
		
		startTime=null;
		stopTime=null;
		ipAddr=null;
		
	}

	@Override
	protected void extraStartElement(String uri, String lname, String qname, Attributes attr) {
		// These are static fields, so the values are shared by every user of ClaimsLoggerConfig in
		// the JVM, and the last claimsLogger element parsed wins.
		if (qname.equals("claimsLogger")) {
			ClaimsLoggerConfig.DB_DRIVER_NAME =attr.getValue("DbDriverName");
			ClaimsLoggerConfig.DB_URL = attr.getValue("DbUrl");
			ClaimsLoggerConfig.DB_USER_NAME =attr.getValue("DbUserName");
			ClaimsLoggerConfig.DB_PASSWORD =attr.getValue("DbPassword");
		}
		
		
		// Comma-separated; each token is trimmed, empty tokens are skipped, and a later
		// logTransactions element replaces the whole list.
		if (qname.equals("logTransactions")) {
			String trxs=attr.getValue("value");
			StringTokenizer st=new StringTokenizer(trxs,",");
			transactionsToLog=new ArrayList<String>();
			while(st.hasMoreTokens())
			{
				String tq_function=st.nextToken().trim();
				transactionsToLog.add(tq_function );
				logger.info("Valid function for claimsLogger "+tq_function);
				
			}
		}
		
	}

	/**
	 * Eight Fields entries, one per space-separated value that writeLogRecord writes.
	 */
	@Override
	public String outputHeader() {
		StringBuffer out= new StringBuffer();
		out.append("#Software: Newmed Claims Logger\r\n");
		out.append("#Version: 1.0\r\n");
		out.append("#Date: "+dateFormatterLog.format(startLogTime.getTime())+" "+timeFormatterLog.format(startLogTime.getTime())+"\r\n");
		out.append("#Fields: time time-taken cs-ip cs-uri-stem s-computername cs-username cs-method sc-status \r\n");
		return out.toString();
	}

	@Override
	public String outputTrailer() {
		return null;
	}
	

}
