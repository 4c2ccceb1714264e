/*
 * Parses and rebuilds an 11-character fixed-width header made of a 3-character transaction type, a
 * 4-character thread sequence number and a 4-digit payload length. setInputHeader splits an
 * incoming header into inherited fields and the sequence field. getOutputHeaderString joins them
 * back together in the same order.
 */
package MelvaRo.Mediscor;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

public class MediscorHeader extends InterfaceHeader {
	
	private static int TRANS_START_POS = 0;
	private static int TRANS_END_POS = 3;
	private static int SEQ_START_POS = 3;
	private static int SEQ_END_POS = 7;
	private static int PAYLOADLEN_START_POS = 7;
	private static int PAYLOADLEN_END_POS = 11;
	/**
	 * Width of the length field: 11 - 7 = 4. The same width is used when the output header is
	 * rebuilt.
	 */
	private static int PAYLOADLEN_LENGTH = PAYLOADLEN_END_POS - PAYLOADLEN_START_POS;
	
	String threadSequenceNo=null;
	
	public MediscorHeader()
	{
		// Both lengths equal PAYLOADLEN_END_POS, so the inherited framing covers exactly the three
		// fields.
		IN_HEADER_LENGTH=11;
		OUT_HEADER_LENGTH=11;
	}
	
	
	public void setInputHeader(String inputHeaderString) throws Exception {
		this.inputHeaderString=inputHeaderString;
		transActionType = inputHeaderString.substring(TRANS_START_POS,TRANS_END_POS);
		
		threadSequenceNo=inputHeaderString.substring(SEQ_START_POS,SEQ_END_POS);
		
		String dataLengthStr = inputHeaderString.substring(PAYLOADLEN_START_POS,PAYLOADLEN_END_POS);
	
		// A header shorter than 11 characters makes substring throw, and a non-numeric length
		// throws NumberFormatException. For example, "MC.00420150" gives type "MC.", sequence
		// "0042" and length 150.
		dataLength=Integer.parseInt(dataLengthStr);
	}	
	
	public void setOutputHeader(String headerString) throws Exception {
	}	
	
	public void setThreadSequenceNo(String threadSequenceNo)
	{
		this.threadSequenceNo=threadSequenceNo;
	}
	
	public String getThreadSequenceNo()
	{
		return threadSequenceNo;
	}
	
	public String getOutputHeaderString()
	{	
		String outStr=dataLength+"";
		// Type and sequence are echoed from the input, so setInputHeader or the setters must run
		// first. The length is whatever dataLength holds now, passed to paddWithZeros with the
		// 4-character width.
		return transActionType+threadSequenceNo+FixedLengthConversion.paddWithZeros(outStr,PAYLOADLEN_LENGTH);
	}
	
	/* (non-Javadoc)
	 * @see InterfaceHeader#validEnvironment()
	 */
	public void validEnvironment() throws HeaderException {
		// The comparison is case-sensitive, and any value other than exactly DEFAULT throws, with
		// the value in the message.
		if (!getEnvString().equals("DEFAULT"))
			throw new HeaderException("Invalid Environ " + getEnvString());

	}
	
}
