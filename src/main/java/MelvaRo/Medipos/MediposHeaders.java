/*
 * Parses and builds the framing for Medipos messages, and pulls routing fields out of the message
 * body. setInputHeader splits a 9-character incoming header into type, sequence number and total
 * length. getOutputHeaderString rebuilds a reply header from the same sequence number and the
 * current dataLength. setIncommingData reads fixed offsets of the body into fields that
 * MediposTransaction later uses for handshake and error replies, so it has to run before
 * isHandshake is called or an error reply is built.
 */
package MelvaRo.Medipos;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class MediposHeaders extends InterfaceHeader
{
	public static final Logger logger = Logger.getLogger(MediposHeaders.class);


	byte[] header 			= null;
	byte[] bDataLength		= new byte[4];
	/**
	 * Incoming header layout is one type character at 0, four sequence digits at 1 to 4 and four
	 * length digits at 5 to 8; the length counts the header itself.
	 */
	static final int HEADER_LENGTH 		= 9;
	static final int SEQUENCE_START		= 1;
	static final int SEQUENCE_LENGTH	= 4;
	static final int DATA_LENGTH 		= 4;
	static final int LENGTH_START		= 5;

	static final String VERSION_LIVE		= "01";
	static final String VERSION_DEVELOPMENT	= "02";

	/**
	 * Each request code is paired with the response code sent back for it; the code sits in
	 * characters 8 and 9 of the body.
	 */
	static final String TRN_HANDSHAKE_REQUEST		= "01";
	static final String TRN_HANDSHAKE_RESPONSE		= "10";
	static final String TRN_ELIGIBILITY_REQUEST		= "02";
	static final String TRN_ELIGIBILITY_RESPONSE	= "12";
	static final String TRN_RESUBMISSION_REQUEST	= "04";
	static final String TRN_RESUBMISSION_RESPONSE	= "14";
	static final String TRN_REVERSAL_REQUEST		= "05";
	static final String TRN_REVERSAL_RESPONSE		= "15";
	
	/**
	 * Written into every error reply built by MediposTransaction.getMkErrorString.
	 */
	static final String ERRORCODE = "0526";
	
	String outgoingHeader 	= null;
	String headertype 		= null;
	public String sequenceNumber	= null;
	String strDataLength	= null;
	String origin			= null;
	String transactionCode	= null;
	String version			= null;
	public String memberNumber			= null;
	String scriptNumber		= null;
	String handshakeEcho	= null;
	String responseTransactionCode	= null;

	
	/**
	 * Read from the server's static flag when the instance is created, so systemLevel is "01" on a
	 * live system and "02" otherwise; it is echoed in handshake and error replies.
	 */
	boolean liveSystem	= InterfaceClientServer.liveSystem;
	String systemLevel	= liveSystem ? VERSION_LIVE : VERSION_DEVELOPMENT;



	public MediposHeaders()
	{
		// The inherited header length must match the 9-character layout that setInputHeader
		// parses.
		IN_HEADER_LENGTH = HEADER_LENGTH;
		envString = "MEDIPOS";
	}

	boolean isHandshake()
	{
		// Requires setIncommingData to have run; before that transactionCode is null and this
		// throws a NullPointerException.
		return transactionCode.equals(TRN_HANDSHAKE_REQUEST);
	}

	void showMedikreditIncomingHeader()
	{
		if (logger.isDebugEnabled()){
			logger.debug( "Header = " + inputHeaderString +
							", Header type= " + headertype +
							", Sequence number = " + sequenceNumber +
							", Datalength = " + strDataLength);
		}
	}
	void showMedikreditOutgoingHeader()
	{
		if (logger.isDebugEnabled()){
			// Walks the outgoing layout built by getOutputHeaderString: 4 length digits, the type
			// character at index 4, the sequence at 5 to 8 and the length again at 9 to 12.
			int start = LENGTH_START-1;
			int stop = start+1;
			String oheadertype 		= outgoingHeader.substring(start,stop); start = LENGTH_START; stop = start+SEQUENCE_LENGTH;
			String osequenceNumber	= outgoingHeader.substring(start,stop); start = LENGTH_START+SEQUENCE_LENGTH; stop = start+DATA_LENGTH;
			String ostrDataLength	= outgoingHeader.substring(start,stop);
			logger.debug( "Outgoing Header = " + outgoingHeader +
							", Header type= " + oheadertype +
							", Sequence number = " + osequenceNumber +
							", Datalength = " + ostrDataLength);
		}
	}
	public void setInputHeader(String headerString) throws Exception
	{
		inputHeaderString 	= headerString;
		logger.debug("------"+inputHeaderString );
		strDataLength 		= inputHeaderString.substring(LENGTH_START,LENGTH_START+DATA_LENGTH);
		// dataLength excludes the header; for example header "A00120045" has length 0045, so
		// dataLength is 45 - 9 = 36. A non-numeric length throws NumberFormatException.
		dataLength 			= Integer.parseInt(strDataLength) - HEADER_LENGTH;
		headertype 			= inputHeaderString.substring(0,1);
		sequenceNumber 		= inputHeaderString.substring(SEQUENCE_START,SEQUENCE_START+SEQUENCE_LENGTH);
		showMedikreditIncomingHeader();
	}
	public String getOutputHeaderString()
	{
		// Adds the 9 header characters back to whatever dataLength was last set, pads to 4 digits
		// and writes it before and after 'B' and the sequence, so dataLength 36 with sequence 0012
		// gives "0045B00120045".
		Integer iReturnLength = new Integer(dataLength + HEADER_LENGTH);
		String returnLength = iReturnLength.toString();
		returnLength = FixedLengthConversion.paddWithZeros(returnLength,DATA_LENGTH);
		outgoingHeader = returnLength + 'B' + sequenceNumber + returnLength;
		showMedikreditOutgoingHeader();
		return outgoingHeader;
	}
	/**
	 * Accepts every environment; it never throws.
	 */
	public void validEnvironment() throws HeaderException
	{
	}

	void setIncommingData(byte[] incommingData) throws Exception
	{
		// Offsets are fixed: origin at 0 to 7, transaction code at 8 to 9, version at 10 to 11. A
		// body shorter than an offset used throws IndexOutOfBoundsException.
		origin			= new String(incommingData,0,8);
		transactionCode	= new String(incommingData,8,2);
		version			= new String(incommingData,10,2);
logger.debug("MediposHeader.origin = " + origin);
logger.debug("MediposHeader.transactionCode = " + transactionCode);
logger.debug("MediposHeader.version = " + version);
		if (transactionCode.equals(TRN_HANDSHAKE_REQUEST ))
		{
			handshakeEcho	= new String(incommingData,12,20);
		}
		else
		{
			// The member number is taken before the code is checked, so it is set even when an
			// unknown code then throws; responseTransactionCode is not assigned in that case.
			memberNumber	= new String(incommingData,26,19);
			if (transactionCode.equals(TRN_ELIGIBILITY_REQUEST ) || transactionCode.equals(TRN_RESUBMISSION_REQUEST ))
			{
				scriptNumber		= new String(incommingData,87,8);
				if (transactionCode.equals(TRN_ELIGIBILITY_REQUEST))
					responseTransactionCode = TRN_ELIGIBILITY_RESPONSE;
				else
					responseTransactionCode = TRN_RESUBMISSION_RESPONSE;
				
			}
			else if (transactionCode.equals(TRN_REVERSAL_REQUEST))
			{
				// Reversal bodies carry the script number at offset 69 instead of 87.
				scriptNumber		= new String(incommingData,69,8);
				responseTransactionCode = TRN_REVERSAL_RESPONSE;
			}
			else
				throw new Exception("Invalid transaction code: " + transactionCode );
			
			if (logger.isDebugEnabled()) 
				logger.debug(	"MK Data: origin = " + origin + 
								", transactionCode = " + transactionCode + 
								", version = " + version + 
								", handshakeEcho = " + handshakeEcho + 
								", memberNumber = " + memberNumber + 
								", scriptNumber = " + scriptNumber);
		}
	}
	

}
