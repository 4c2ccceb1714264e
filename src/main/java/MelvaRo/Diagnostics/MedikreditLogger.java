/*
 * Writes one text line per transaction. Besides timing, client address, function and status, the
 * line carries the full input and output messages in double quotes, each prefixed by its header
 * string. Claims database settings go into static ClaimsLoggerConfig fields when the claimsLogger
 * element is parsed, and the logTransactions element fills a type list. messageIn and messageOut
 * are instance fields that are reused for each record and cleared after it is written.
 */
package MelvaRo.Diagnostics;

import MelvaRo.Diagnostics.ClaimsLogger.ClaimHeader;
import MelvaRo.Diagnostics.ClaimsLogger.ClaimsLoggerConfig;
import MelvaRo.InterfaceClient.InterfaceClientServer;

import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;

public class MedikreditLogger extends InterfaceLogger {
	
	public static final Logger logger = Logger.getLogger(MedikreditLogger.class);
	
	protected SimpleDateFormat dateFormatterLog=null;
	protected SimpleDateFormat timeFormatterLog=null;
	ClaimHeader clmHead = null;
	private List<String> transactionsToLog;
	
	/**
	 * Hold the current record's messages between building and writing; reset to null at the end of
	 * writeLogRecord.
	 */
	String messageIn 		= null;
	String messageOut		= null;
	byte[] inputData 		= null;
	byte[] outputData 		= null;

	public MedikreditLogger(String xmlInitFile) throws Exception {
		super(xmlInitFile);
		dateFormatterLog=new SimpleDateFormat("yyyy-MM-dd");
		timeFormatterLog=new SimpleDateFormat("HH:mm:ss");
	}
	
	@Override
	protected void extraStartElement(String uri, String lname, String qname, Attributes attr) {
		// Static fields, shared JVM-wide; the last claimsLogger element parsed wins.
		if (qname.equals("claimsLogger")) {
			ClaimsLoggerConfig.DB_DRIVER_NAME =attr.getValue("DbDriverName");
			ClaimsLoggerConfig.DB_URL = attr.getValue("DbUrl");
			ClaimsLoggerConfig.DB_USER_NAME =attr.getValue("DbUserName");
			ClaimsLoggerConfig.DB_PASSWORD =attr.getValue("DbPassword");
		}
		
		
		// Comma-separated, trimmed, empty tokens skipped; each such element replaces the list.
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

	void insertRecordIntoDatabase(){
		
		
	}
	/**
	 * Message text is assembled before the try block, so only formatting and writing failures are
	 * caught here. Those failures are logged with the input message prepended and are not
	 * rethrown.
	 */
	@Override
	protected void writeLogRecord() {
		Date startTime=null;
		Date stopTime=null;
		InetAddress ipAddr=null;
		String environmentVariable=null;
		
		StringBuffer messageToAdd=new StringBuffer();
		
		inputData = iTrans.getTransActionInputBytes();
		outputData = iTrans.getTranformedOutputBytes();
		
			messageIn = iHeader.getInputHeaderString() + new String(inputData);
			// Only '&' in the input message becomes '$'; the output message is left unchanged.
			messageIn = messageIn.replace('&', '$');
			messageOut = iHeader.getOutputHeaderString() + new String(outputData);
			
			startTime=iTrans.getStartTime();
			stopTime=iTrans.getEndTime();
			ipAddr=iTrans.getClientAddress();
			environmentVariable=iHeader.getEnvString();
			
			try {
				
			messageToAdd.append(timeFormatterLog.format(startTime));
			
			// Negative durations clamp to 0, e.g. start 5200 ms and end 4900 ms give 0, not -300.
			long timeDiff=stopTime.getTime()-startTime.getTime();
			if (timeDiff < 0)
				timeDiff=0;
			
			messageToAdd.append(" "+timeDiff);
			messageToAdd.append(" " +ipAddr.getHostAddress());
		
			messageToAdd.append(" /"+iTrans.getTqFunction() );
			// The header's s-computername column holds the environment string from iHeader in this
			// logger.
			messageToAdd.append(" "+environmentVariable);
			
			messageToAdd.append(" GET ");
			
			messageToAdd.append(iTrans.transactionOutcome).append(" ");
			
			// Each message sits inside double quotes, keeping its internal spaces within one
			// quoted field of the line.
			messageToAdd.append("\""+messageIn+"\" ");
			messageToAdd.append("\""+messageOut+"\"");

			
			fw.write(messageToAdd.toString()+"\r\n" );
			
			
			}catch (Exception e) {
				logger.error(messageIn+"; "+InterfaceClientServer.exceptionDetails(e), e);
			}
		
		
		messageIn = null;
		messageOut = null;
		
		startTime=null;
		stopTime=null;
		ipAddr=null;
		
	}

	/**
	 * Nine Fields entries; the last two are the quoted input and output messages.
	 */
	@Override
	public String outputHeader() {
		StringBuffer out= new StringBuffer();
		out.append("#Software: Newmed InterFace Server Logger\r\n");
		out.append("#Version: 1.0\r\n");
		out.append("#Date: "+dateFormatterLog.format(startLogTime.getTime())+" "+timeFormatterLog.format(startLogTime.getTime())+"\r\n");
		out.append("#Fields: time time-taken cs-ip cs-uri-stem s-computername cs-method sc-status x-message-in x-message-out\r\n");
		return out.toString();
	}

	@Override
	public String outputTrailer() {
		return null;
	}

}
