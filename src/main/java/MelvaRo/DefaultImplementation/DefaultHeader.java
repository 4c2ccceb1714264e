/*
 * Parses a fixed-layout input header into a payload length and an environment string, and builds
 * the output header from the resulting length.
 */
package MelvaRo.DefaultImplementation;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

public class DefaultHeader extends InterfaceHeader
{
	
	/*	Input Header: 9 character payload length followed by an 8 byte environment string */
	
	private static int PAYLOAD_LEN_START  = 0,PAYLOAD_LEN_END = 9; 
	
	private static int ENVSTRING_START = 9,ENVSTRING_END = 9+8; //8 bytes
	
	
	@Override
	public void setInputHeader(String inputHeaderString) throws Exception 
	{
		this.inputHeaderString = inputHeaderString;		
		// The declared length includes the 8 environment bytes, so they are subtracted: a length
		// field of "000000108" gives a dataLength of 100.
		dataLength = Integer.parseInt(inputHeaderString.substring(PAYLOAD_LEN_START,PAYLOAD_LEN_END)) - (ENVSTRING_END-ENVSTRING_START);
		setEnvString(inputHeaderString.substring(ENVSTRING_START,ENVSTRING_END));
	}

	@Override
	public String getOutputHeaderString() 
	{
		String outStr = dataLength+"";
		return FixedLengthConversion.paddWithZeros(outStr,OUT_HEADER_LENGTH);
	}

	/**
	 * Accepts every environment and never throws.
	 */
	@Override
	public void validEnvironment() throws HeaderException { }
}
