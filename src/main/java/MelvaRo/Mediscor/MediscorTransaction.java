/*
 * Carries one claim or reversal request through the interface client steps. It checks the
 * transaction type against a table loaded once from the transaction file and answers ping and
 * handshake headers directly. It turns the fixed-length input record into a TRX XML request, sends
 * it through doRpcTransaction, and maps the XML reply back to a fixed-length record with
 * MediscorOutputLayout. transformInput stores source, destination, type and sequence in fields
 * that processTransaction and translateException reuse for the RSP envelope, so it has to run
 * before them or those tags hold null. The inner SAX handler writes straight into the shared mdO
 * layout while parsing.
 */
package MelvaRo.Mediscor;

import MelvaRo.Diagnostics.HttpServer;
import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.Utils.StringUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

public class MediscorTransaction extends InterfaceTransaction {
	static final Logger logger = Logger.getLogger(MediscorTransaction.class);
	/**
	 * Created by transformOutput or translateException and filled by the SAX handler's callbacks
	 * during parsing.
	 */
	MediscorOutputLayout mdO = null;
	
	//Transactionmap
	private static Map<String,String> transactionTable=null;
	
	String source=null;
	String destination=null;
	String transTpe=null;
	String transactionNumber=null;
	
	/**
	 * A SimpleDateFormat per instance, used for the TME tag in the request and in both reply
	 * envelopes.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	static final String MB_TRANSACTION="MC.";
	static final String YES_RESPONSE="Y";
	static final String NO_RESPONSE="N";

	/**
	 * Runs once when the class loads. Each line is split on | and kept only when it has exactly
	 * two tokens, with the first token used as the transaction type key.
	 */
	static
	{
		BufferedReader br=null;
		try
		{
			//read the valid transaction types file
			transactionTable=new HashMap<String,String>();
			File fl=new File(InterfaceClientServer.getTransactionFile());
			br=new BufferedReader(new FileReader(fl));
			String line=null;
			while((line=br.readLine())!=null)
			{
				String tokens[]=StringUtils.tokenizeString(line, "|");
				if(tokens.length==2)
					transactionTable.put(tokens[0], tokens[1]);
			}
		}
		catch(Exception e)
		{
			logger.error(InterfaceClientServer.exceptionDetails(e),e);
			// On any failure the table is emptied rather than left partly filled, so
			// validTransactionType then rejects every type.
			transactionTable.clear();
		}
		finally
		{
			if(br!=null)
			{
				try
				{
					br.close();
				}
				catch(IOException e)
				{
					logger.error("could not close bufferedReader",e);
				}
			}
		}
	}

	public MediscorTransaction(byte requestData[],InterfaceHeader iHeader,InterfaceClientThread parent)
	{
		super(requestData,iHeader,parent)	;
	}
	
	public MediscorTransaction()
	{
	}

	/**
	 * @see InterfaceTransaction#validTransactionType()
	 */
	public void validTransactionType() throws TransactionException {
		
		boolean validTrx=false;
		
		// Only the key's presence is checked; the second token from the file is not read by this
		// class.
		if(transactionTable.get(transactionType)!=null)
			validTrx=true;
		if(!validTrx)
			throw new TransactionException("Invalid Trans " + transactionType);
	}

	
	public boolean isPingOrHandshakeFunction() {
		// Always false for this transaction class.
		return false;
	}
	
	public boolean isPingOrHandshake()
	{  
		//Check PING
		if(iHeader.getInputHeaderString().substring(0,7).equals("HB.0000"))
		{
			// A ping gets an empty body and a data length of 0. Returning true marks the request
			// as fully answered.
			iHeader.setDataLength(0);
			setTranformedOutputBytes(new byte[] {});
			return true;
		}
		else if(iHeader.getInputHeaderString().substring(0,3).equals("HS."))
		{
			// The length is 1 because the handshake reply is a single Y or N byte. The reply is Y
			// only when the PING request through the COBOL connector completes without an
			// exception.
			iHeader.setDataLength(1);
			try
			{
				String trans="<TQ-FUNCTION>PING</TQ-FUNCTION>";
				iHeader.setEnvString("default");
				doRpcTransaction(trans.getBytes(),parent.socket,"COBOL",false);
				setTranformedOutputBytes(YES_RESPONSE.getBytes());
			}
			catch (Exception e) 
			{
				logger.error(e);
				setTranformedOutputBytes(NO_RESPONSE.getBytes());
			}
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * @see InterfaceTransaction#transformInput(byte[])
	 */
	public byte[] transformInput(byte[] transActionInput) throws Exception {
		long t1 = System.currentTimeMillis();
		StringBuffer outStr = new StringBuffer("");
		
		byte type[] = new byte[1];
		// Byte 155 holds the transaction type, P for a claim and X for a reversal. An input
		// shorter than 156 bytes makes arraycopy throw.
		System.arraycopy(transActionInput, 155, type, 0, 1);
		String trxType = new String(type);	
		
		outStr.append("<TRX>");
		
		//<CLM_SOURCE>
		String srcId = getValueFromBytes(transActionInput, 1, 9).trim();
		
		//<MEMBER_NO>
		String memberNo = getValueFromBytes(transActionInput, 47, 15);
		
		//<DT_FROM>
		String dtFrom = getValueFromBytes(transActionInput, 116, 8);
		
		//<CLM_SOURCE>
		outStr.append("<CLM_SOURCE>"+xmlEscape(srcId)+"</CLM_SOURCE>");
		
		// Joins the trimmed 9-byte source id, the header's 4-character thread sequence, the
		// untrimmed 8-byte from-date and the trimmed member number. The cast requires the header
		// to be a MediscorHeader.
		String trxID = srcId + ((MediscorHeader)iHeader).getThreadSequenceNo() + dtFrom + memberNo.trim();
		
		//<CLM_TRX_ID>
		outStr.append("<CLM_TRX_ID>"+xmlEscape(trxID)+"</CLM_TRX_ID>");
		
		//<CLM_ACCOUNT>
		String mhgAccountName = "NOT_FOUND";
        try {
        	// If the lookup fails it is logged and the account stays NOT_FOUND, so the request is
        	// still built.
        	mhgAccountName = InterfaceClientServer.getEnvironmentMhgAccount(this.iHeader.getEnvString());
		} catch (Exception e) {
			logger.error(InterfaceClientServer.exceptionDetails(e), e);
		}
		outStr.append("<CLM_ACCOUNT>"+mhgAccountName+"</CLM_ACCOUNT>");
		
		//<CLM_DEST>
		outStr.append("<CLM_DEST>"+mhgAccountName+"</CLM_DEST>");
		
		//<Common Header>
		source=srcId;
		destination="P02";
		transTpe="4";
		// processTransaction and translateException reuse these four fields for the reply
		// envelope, with source and destination swapped.
		transactionNumber=trxID;
		outStr.append("<SRC>"+xmlEscape(source)+"</SRC>");
		outStr.append("<DST>"+destination+"</DST>");
		outStr.append("<TPE>"+transTpe+"</TPE>");
		outStr.append("<SEQ>"+xmlEscape(trxID)+"</SEQ>");
		String dStr = timeFormat.format(Calendar.getInstance().getTime());
		outStr.append(taggedString("TME", dStr));
			
		//<DATA>
		outStr.append("<DATA>");
		
		
		// These fixed values are sent with every claim and reversal.
		outStr.append("<TQ-FUNCTION>REALCLM</TQ-FUNCTION>" +
					   "<ID>MC</ID>" +
					   "<SCRIPT-COUNTER>1</SCRIPT-COUNTER>" +
					   "<CHEMIST>6060900</CHEMIST>");
				
		if (trxType.equals("P")){
			outStr.append("<FUNCTION>C</FUNCTION>");
			outStr.append("<MEMBER>"+xmlEscape(memberNo)+"</MEMBER>");
			String doctorNo = getValueFromBytes(transActionInput, 40, 7);
			outStr.append("<DOCTOR>"+ xmlEscape(doctorNo) +"</DOCTOR>");
			outStr.append("<TBL><D1>");
			String reference = getValueFromBytes(transActionInput, 82, 3);
			outStr.append("<DEPENDANT>"+xmlEscape(reference)+"</DEPENDANT>");
			outStr.append("<DOCTOR-REFERENCE>"+xmlEscape(getValueFromBytes(transActionInput, 124, 5))+"</DOCTOR-REFERENCE>");
			outStr.append("<REFERRAL>"+xmlEscape(getValueFromBytes(transActionInput, 109, 7))+"</REFERRAL>");
			outStr.append("<DT-FROM>"+xmlEscape(dtFrom)+"</DT-FROM>");
			
			String mbTarrif = getValueFromBytes(transActionInput, 156, 1);
			
			// A one-byte tariff code is mapped through the shared tariff map; an unknown code
			// gives an empty TARIFF.
			outStr.append("<TARIFF>"+xmlEscape(this.getTarrif(mbTarrif))+"</TARIFF>");
			
			String napCode = getValueFromBytes(transActionInput, 145, 6);
			
			outStr.append("<NAPPI>"+xmlEscape(napCode)+"</NAPPI>");
			
			// The quantity is multiplied by 100, so an input of 00003 becomes 300. A non-numeric
			// field throws NumberFormatException.
			int QTY = Integer.parseInt(getValueFromBytes(transActionInput, 157, 5));
			QTY=QTY * 100;
			outStr.append("<QTY>"+QTY+"</QTY>");
			outStr.append("<UNITS>1.1</UNITS>");
			outStr.append("<COMMISSION>"+xmlEscape(getValueFromBytes(transActionInput, 198, 6))+"</COMMISSION>");
			outStr.append("<CLAIM-DESCRIPTION>"+xmlEscape(getValueFromBytes(transActionInput, 85, 12)
					+ getValueFromBytes(transActionInput, 100, 8)) +"</CLAIM-DESCRIPTION>");
			outStr.append("<CLIENT-REFERENCE>"+xmlEscape(getValueFromBytes(transActionInput, 131, 14).trim())+"</CLIENT-REFERENCE>");
			
			int MB_NET_AMT = Integer.parseInt(getValueFromBytes(transActionInput, 162, 6));
			int MB_DISCOUNT_AMT = Integer.parseInt(getValueFromBytes(transActionInput, 198, 6));
			// The COMMISSION tag and the discount both come from the six bytes at 198. For
			// example, net 000950 and discount 000050 give fees charged of 1000.
			int CLM_FEES_CHG = MB_NET_AMT + MB_DISCOUNT_AMT;
			
			outStr.append("<FEES-CHARGED>"+CLM_FEES_CHG+"</FEES-CHARGED>");
			
			outStr.append("<ICD10>"+xmlEscape(getValueFromBytes(transActionInput, 204, 6))+"</ICD10>");
			
			outStr.append("<ICD-1>"+xmlEscape(getValueFromBytes(transActionInput, 210, 6))+"</ICD-1>");
		}
		else if (trxType.equals("X")){
			outStr.append("<FUNCTION>R</FUNCTION>");
			
			outStr.append("<MEMBER>"+xmlEscape(getValueFromBytes(transActionInput, 47, 15))+"</MEMBER>");
			outStr.append("<TBL><D1>");
			// A reversal reads the authorisation number from bytes 85-99. Its client reference is
			// 11 bytes, where a claim uses 14.
			outStr.append("<AUTHORISATION-NO>"+xmlEscape(getValueFromBytes(transActionInput, 85, 15).trim())+"</AUTHORISATION-NO>");
			outStr.append("<CLIENT-REFERENCE>"+xmlEscape(getValueFromBytes(transActionInput, 131, 11).trim())+"</CLIENT-REFERENCE>");
		}			 
		
		// Both branches open TBL and D1 themselves, so the closing tags are shared here.
		outStr.append("</D1>");
		outStr.append("</TBL>");
		outStr.append("</DATA>");
		
		outStr.append("</TRX>");
		
		long t2= System.currentTimeMillis();
		printTimeDiff(t1,t2,"transformInput");
		logger.debug(outStr.toString());
		return outStr.toString().getBytes();
	}
	
	private String getTarrif(String mbTarrif){
		String tariffCode="";
		// Gives an empty string when the shared map is null or lacks the code.
		if (InterfaceClientServer.medBenTariffMap!=null
				   && InterfaceClientServer.medBenTariffMap.containsKey(mbTarrif)){
					tariffCode=InterfaceClientServer.medBenTariffMap.get(mbTarrif);
				}
		return tariffCode;
	}
	
	/**
	 * Replaces the five XML special characters with entities. Null comes back as null, and string
	 * concatenation then writes it as the text null.
	 */
	private static String xmlEscape(String value){
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++){
			char c = value.charAt(i);
			switch (c){
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private String getValueFromBytes(byte[] input, int offset, int length){
		byte fldValue[] = new byte[length];
		// Decodes with the platform default charset. An input shorter than offset + length makes
		// arraycopy throw IndexOutOfBoundsException.
		System.arraycopy(input, offset, fldValue, 0, length);
		return new String(fldValue);
	}
	
	/**
	 * Logs the timestamps before and after an exec to show how long the exec took.
	 *
	 * @param t1 first timestamp
	 * @param t2 second timestamp
	 * @param desc description of the exec
	 */
	private void printTimeDiff(long t1, long t2, String desc){
		logger.debug(desc+" : "+t1+" , "+t2+" = "+ (t2-t1));
	}
	
	/**
	 * @see InterfaceTransaction#processTransaction(byte[],String)
	 */
	public byte[] processTransaction(byte transactionsInput[],String connectorID) throws Exception
	{
		StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?><RSP>");
		// Uses the fields set by transformInput, with SRC and DST swapped relative to the request.
		sb.append(taggedString("SRC", destination));
		sb.append(taggedString("DST", xmlEscape(source)));
		sb.append(taggedString("TPE", transTpe));
		sb.append(taggedString("SEQ", xmlEscape(transactionNumber)));
		String dStr = timeFormat.format(Calendar.getInstance().getTime());
		sb.append(taggedString("TME", dStr));
		
		String trxOutput = new String(doRpcTransaction(transactionsInput,parent.socket,connectorID,false));
		// getContent finds the status by a plain text search of the raw RPC output. When the tag
		// is missing or empty, ERR defaults to 001.
		String errCode = this.getContent("SST-STATUS", trxOutput);
		if (errCode.equals(""))
			errCode = "001";
		sb.append(taggedString("ERR", errCode));
		
		// The RPC output is embedded inside DATA as it is, without escaping.
		sb.append("<DATA>" + trxOutput + "</DATA>");	
		sb.append("</RSP>");	
			
		logger.debug(sb);
		return sb.toString().getBytes();
	}

	

	/* (non-Javadoc)
	 * @see InterfaceTransaction#setTransactionType()
	 */
	public void setTransactionType() throws Exception {
		transactionType=iHeader.getTransActionType();		
	}
	
	/* (non-Javadoc)
	 * @see InterfaceTransaction#setHeaderType()
	 */
	public void setHeaderType() throws Exception 
	{
		iHeader.setEnvString("default");
	}

	/**
	 * @see InterfaceTransaction#transformOutput(byte[])
	 */
	public byte[] transformOutput(byte transactionsOutput[]) throws Exception {
		long t1 = System.currentTimeMillis();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// no external entities in the backend response
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    SAXParser parser = factory.newSAXParser();
        MediskorSAX medSax = new MediskorSAX();
        // Must exist before parse starts, because MediskorSAX's endElement calls write into mdO.
        mdO = new MediscorOutputLayout(this.getTransActionInputBytes(),MediscorOutputLayout.NORMAL_OUTPUT);
        try{
			parser.parse(new ByteArrayInputStream(transactionsOutput),medSax);
        }catch (SAXNotSupportedException s){
        	logger.error(s.getMessage(), s);
        }
        // Status 9000 switches to the system-error layout, replacing any message and code already
        // parsed.
        if (medSax.sstStatus.equals("9000")){
        	mdO.setOutputType(MediscorOutputLayout.SYSTEM_ERROR_OUTPUT);
        	mdO.setSystemError("SYSTEM ERROR");
        }
        long t2= System.currentTimeMillis();
        printTimeDiff(t1,t2,"transformOutput "+parser.toString());
        return mdO.getOutput();
	}
	
	/**
	 * Builds the fixed length error output for an exception and stores an xml
	 * error response as the transaction output bytes.
	 * 
	 * @param e Exception that has occurred (HeaderException/TransactionException)
	 * @return fixed length error output
	 */
	public byte[] translateException(Exception e)
	{
		//HeaderException and TransactionException used to stop the transaction from being processed.
		mdO = new MediscorOutputLayout(this.getTransActionInputBytes(),MediscorOutputLayout.SYSTEM_ERROR_OUTPUT);
		// Header and transaction exceptions put their own message into the record; any other
		// exception gets the generic text.
		if(e instanceof HeaderException || e instanceof TransactionException){
			logger.error("Header or Transaction Exception = " + e.getMessage());
			mdO.setSystemError(e.getMessage());
		}else{
			logger.error("SYSTEM ERROR "+e.getMessage());
			mdO.setSystemError("SYSTEM ERROR");
		}
		StringBuffer dataOut = new StringBuffer();
		String errCode = "001";
		dataOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		dataOut.append("<RSP>");
		dataOut.append(taggedString("SRC", destination));
		dataOut.append(taggedString("DST", xmlEscape(source)));
		dataOut.append(taggedString("TPE", transTpe));
		dataOut.append(taggedString("SEQ", xmlEscape(transactionNumber)));
		String dStr = timeFormat.format(Calendar.getInstance().getTime());
		dataOut.append(taggedString("TME", dStr));
   	 	dataOut.append(taggedString("ERR", errCode));
   	 	dataOut.append(taggedString("MSG", "ERROR: Communication error while processing transaction" ));
	 	dataOut.append(taggedString("DATA", xmlEscape(e.getMessage())));
		dataOut.append("</RSP>");
	    // The XML error envelope becomes the transaction output bytes, while the fixed-length
	    // record is the return value. ERR is always 001 on this path.
	    setTransActionOutputBytes(dataOut.toString().getBytes());
		return mdO.getOutput();
	}
	
	/**
	 * startElement clears the buffer, so the text seen at an end tag is only what arrived since
	 * the most recent start tag.
	 */
	class MediskorSAX extends DefaultHandler{
		
		StringBuffer bufContent = new StringBuffer();
		int errorMessageAreaCnt = 0;
		public String sstStatus = "";
		
		public MediskorSAX(){
			super();
		}
	    public void startElement(String uri,String lname,String qname,Attributes attr){
	        bufContent.setLength(0);
	    }

	    public void characters(char[] chars,int start,int length){
	        bufContent.append(chars, start, length);            
	    }

	    public void endElement(String uri,String lname,String qname) throws SAXNotSupportedException{
	        String content = bufContent.toString().trim();
	    	// D1 end tags are skipped, and other elements are matched on their qualified name.
	    	if (!qname.equals("D1")){
	    		if (qname.equals("AUTHORISATION-NO")){
	    			mdO.setClmAuthNo(content);
	    		}	    		
	    		else if (qname.equals("SCRIPT-ERROR-LEVEL")){
	    			mdO.setClmScriptLevel(content);
	    		}	    			    	
	    		else if (qname.equals("ERROR-MESSAGE-AREA")){
	    			// The counter lets only the first ERROR-MESSAGE-AREA through, so later ones
	    			// cannot overwrite the code and message.
	    			if (errorMessageAreaCnt==0){
	    				errorMessageAreaCnt++;
	    				mdO.setErrorLevelArea(content);
	    			}
	    		}
	    		else if (qname.equals("FEES-CHARGED")){
	    			mdO.setClmFeesCharged(content);
	    		}
	    		else if (qname.equals("COMMISSION")){
	    			mdO.setClmComm(content);
	    		}
	    		else if (qname.equals("CHECKING-FEE")){
	    			mdO.setClmCheckFee(content);
	    		}
	    		else if (qname.equals("AMOUNT-TO-PAY")){
	    			mdO.setClmAmountToPay(content);
	    		}
	    		else if (qname.equals("SST-STATUS")){
	    			sstStatus = content;
	    		}
	    	}
	    }
	}
	
	/**
	 * Used for debug information to check for end of input parameters
	 * 
	 */
	public void preTransactionDebugInfo(){
		// new String with a length of 100 throws when the input has fewer than 100 bytes.
		HttpServer.debugInfo(this.iHeader.getInputHeaderString()+
				new String(this.getTransActionInputBytes(),0,100));
	}
	
	/**
	 * No debug information is written after the transaction.
	 * 
	 */	
	public void postTransactionDebugInfo(){
	}
	
	/**
	 * Function inserts an xml tag around data value
	 * @param tag The tag name
	 * @param data The value to insert. 
	 * @return The string build
	 */
	String taggedString(String tag, String data){
		StringBuffer taggedSb = new StringBuffer();
		taggedSb.append("<"+tag+">");
		// Data is appended as given, so null shows up as the text null.
		taggedSb.append(data);
		taggedSb.append("</"+tag+">");
		return taggedSb.toString();
	}

	
	/** Simple function to get a value between start tag and end tag
	 * 
	 * @param tag the tag name
	 * @param xmlData the xml to search
	 * @return the trimmed value, or an empty string if a tag is missing
	 */
	public String getContent(String tag, String xmlData) {
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		
		// Uses the first start tag and the first end tag. For example, "<SST-STATUS> 0000
		// </SST-STATUS>" gives 0000.
		int start = xmlData.indexOf(startTag);
		if (start == -1)
			return "";
		start += startTag.length();
		
		int stop = xmlData.indexOf(endTag);
		if (stop == -1)
			return "";
		return xmlData.substring(start, stop).trim();
	}
}
