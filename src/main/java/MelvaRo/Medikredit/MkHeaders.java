/*
 * Parses and builds the 9-character framing header of a Medikredit connection, and decodes the
 * fixed-offset fields of the request body that follows it. setInputHeader reads the header type,
 * sequence number and total length, and stores the body length in the inherited dataLength.
 * getOutputHeaderString later builds a reply header from that dataLength and the same sequence
 * number. setIncommingData must run before isHandshake and before MkTransaction builds an error
 * reply, because both read the transaction code, member number, script number and response code it
 * stores. systemLevel is fixed when each instance is created, from the server's live flag.
 */
package MelvaRo.Medikredit;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class MkHeaders extends InterfaceHeader
{
	
	public static final Logger logger = Logger.getLogger(MkHeaders.class);


	/**
	 * Incoming layout: type at index 0, sequence at 1..4, total length at 5..8; the length counts
	 * these 9 header characters too.
	 */
	static final  int HEADER_LENGTH = 9 ;
	static final  int SEQUENCE_START = 1 ;
	static final  int SEQUENCE_LENGTH = 4 ;
	static final  int DATA_LENGTH = 4 ;
	static final  int LENGTH_START = 5 ;
	
	
	/**
	 * Sent back as systemLevel in handshake and error replies, chosen by the live flag below.
	 */
	static final String VERSION_LIVE = "01" ;
	static final String VERSION_DEVELOPMENT = "02" ;
	
	/**
	 * Request codes are matched against the two characters at offset 8 of the body; each request
	 * code pairs with the response code written into its replies.
	 */
	static final String TRN_HANDSHAKE_REQUEST = "01" ;
	static final String TRN_HANDSHAKE_RESPONSE = "10" ;
	static final String TRN_ELIGIBILITY_REQUEST = "02" ;
	static final String TRN_ELIGIBILITY_RESPONSE = "12" ;
	static final String TRN_RESUBMISSION_REQUEST = "04" ;
	static final String TRN_RESUBMISSION_RESPONSE = "14" ;
	static final String TRN_REVERSAL_REQUEST = "05" ;
	static final String TRN_REVERSAL_RESPONSE = "15" ;
	
	/**
	 * Placed in every error reply after the member number.
	 */
	static final String ERRORCODE = "0526" ;
	
	byte []header = null ;
	byte []bDataLength = new byte[4];
	String outgoingHeader = null;
	

	String headertype = null;
	public String sequenceNumber = null;
 	String strDataLength = null;
 	
	String origin = null;
	String transactionCode = null;
	String version = null ;
	public String memberNumber = null ;
	String scriptNumber = null ;
	String handshakeEcho = null ;
	String responseTransactionCode = null ;

	
	/**
	 * These are field initialisers, so the live flag is read once, when the instance is
	 * constructed; a later change to InterfaceClientServer.liveSystem does not affect an existing
	 * header.
	 */
	boolean liveSystem = InterfaceClientServer.liveSystem;
	String systemLevel = liveSystem? VERSION_LIVE : VERSION_DEVELOPMENT;
	
	
	public MkHeaders()
	{
		super();
		// The inherited header length is set to the 9-character frame.
		IN_HEADER_LENGTH = HEADER_LENGTH;
		envString = "MEDIKREDIT";
	}
	

		
	/**
	 * Requires transactionCode, which only setIncommingData sets; before that call it is null and
	 * equals throws.
	 */
	boolean isHandshake()
	{
		return transactionCode.equals(TRN_HANDSHAKE_REQUEST);
	}
	

	
	void showMedikreditIncomingHeader()
	{
		if (logger.isDebugEnabled())
		{
			logger.debug("Header = " + inputHeaderString + 
						", Header type= " + headertype + 
						 ", Sequence number = " + sequenceNumber +   
						", Datalength = " + strDataLength );
		}
	}
	/**
	 * Reads back the 13-character header from getOutputHeaderString, so it must only run after
	 * outgoingHeader is set.
	 */
	void showMedikreditOutgoingHeader()
	{
		if (logger.isDebugEnabled())
		{
			// outgoing layout: length(4) + type(1) + sequence(4) + length(4)
			int start = LENGTH_START-1;
			// Index 4 to 5 is the single 'B' type character that follows the leading length.
			int stop = start +1;
			String oheadertype = outgoingHeader.substring(start , stop ) ;
			
			start = LENGTH_START;
			stop = start +SEQUENCE_LENGTH;	
			String osequenceNumber = outgoingHeader.substring(start , stop ) ;

			start = LENGTH_START+SEQUENCE_LENGTH;
			stop = start + DATA_LENGTH;
			String ostrDataLength = outgoingHeader.substring(start , stop ) ;

			logger.debug("Outgoing Header = " + outgoingHeader + 
					", Header type= " + oheadertype + 
					 ", Sequence number = " + osequenceNumber +   
					", Datalength = " + ostrDataLength );
	
		}
	}
	

	@Override
	public void setInputHeader(String headerString) throws Exception	
	{
		int start;
		int stop;
		
		inputHeaderString= headerString;
		
		start = LENGTH_START;
		stop = start+DATA_LENGTH;	
		strDataLength = inputHeaderString.substring(start, stop);
		// Example: "A00010109" gives type "A", sequence "0001" and length 109, so dataLength is
		// 100. A non-numeric length makes parseInt throw NumberFormatException to the caller.
		dataLength = (Integer.parseInt(strDataLength)) - HEADER_LENGTH;
	
		headertype = inputHeaderString.substring(0,1);
		
		start = SEQUENCE_START;
		stop = start+SEQUENCE_LENGTH;		
		sequenceNumber = inputHeaderString.substring(start,stop);
		
		showMedikreditIncomingHeader();
	

	}
	
	
	
	@Override
	public String getOutputHeaderString()
	{
		// The reply length counts the header again: dataLength 100 gives 109.
		Integer iReturnLength = new Integer(dataLength+HEADER_LENGTH);
		String returnLength = iReturnLength.toString();	
		returnLength = FixedLengthConversion.paddWithZeros(returnLength, DATA_LENGTH);
		// The length appears both before and after the type and sequence, so with sequence "0001"
		// and length "0109" the header is "0109B00010109".
		outgoingHeader = returnLength + 'B' +  sequenceNumber  + returnLength;
		showMedikreditOutgoingHeader();
		return outgoingHeader;
	}


	/**
	 * Accepts every environment; nothing is checked.
	 */
	@Override
	public void validEnvironment() throws HeaderException
	{}
	
	
	
	/**
	 * Offsets are zero-based byte positions in the body: origin 0-7, transaction code 8-9, version
	 * 10-11. The array must be long enough for its transaction type (32 bytes for a handshake, 95
	 * for eligibility or resubmission, 77 for a reversal), or new String throws
	 * IndexOutOfBoundsException. Bytes are decoded with the platform default charset.
	 */
	void setIncommingData(byte[] incommingData ) throws Exception
	{
		origin = new String(incommingData, 0, 8);
		transactionCode = new String(incommingData, 8, 2);
		version = new String(incommingData, 10, 2);
		// Handshake requests store only the 20-byte echo, and the debug log below is never reached
		// for them.
		if (transactionCode.equals(TRN_HANDSHAKE_REQUEST))
		{
				handshakeEcho = new String(incommingData, 12, 20);
		}
		else
		{
			memberNumber = new String(incommingData, 26, 19);
			if (transactionCode.equals(TRN_ELIGIBILITY_REQUEST) || transactionCode.equals(TRN_RESUBMISSION_REQUEST))
			{
				// script number field of eligibility and resubmission requests
				scriptNumber = new String(incommingData, 87, 8);
				responseTransactionCode = transactionCode.equals(TRN_ELIGIBILITY_REQUEST)? TRN_ELIGIBILITY_RESPONSE : TRN_RESUBMISSION_RESPONSE;
			}
			else if(transactionCode.equals(TRN_REVERSAL_REQUEST))
			{
				scriptNumber = new String(incommingData, 69, 8);
				responseTransactionCode = TRN_REVERSAL_RESPONSE;
			}
			else
			{
				// memberNumber has already been stored here, but scriptNumber and
				// responseTransactionCode keep whatever they held before.
				throw new Exception("Invalid transaction code: " + transactionCode);
			}
				
			if (logger.isDebugEnabled())
			{
				logger.debug("MK Data: origin = " + origin + 
						", transactionCode = " + transactionCode + 
						", version = " + version + 
						", handshakeEcho = " + handshakeEcho + 
						", memberNumber = " + memberNumber + 
						", scriptNumber = " + scriptNumber);
			}
		}
		
	
	}
}
