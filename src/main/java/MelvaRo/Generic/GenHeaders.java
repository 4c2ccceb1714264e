package MelvaRo.Generic;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

/**
 * Unpacks input header and packs output header
 * <pre>
 * The input header holds only the numeric length of the data that follows.
 * The output header is the data length padded with zeros to OUT_HEADER_LENGTH.
 * </pre>
 */
public class GenHeaders extends InterfaceHeader{
	
	/**
	 * Set length of input header
	 * <pre>
	 * in = 9
	 *   </pre>
	 */
	public GenHeaders(){
		// Input headers are 9 characters; "000000123" parses to a data length of 123.
		IN_HEADER_LENGTH = 9;
	}
	/**
	 * Unpacks the input string to dataLength
	 * @throws Exception if INPUT HEADER is not numeric 
	 */
	public void setInputHeader(String inputHeaderString)throws Exception{
		this.inputHeaderString = inputHeaderString;
		try{
			dataLength = Integer.parseInt(inputHeaderString);
		}catch(Exception e){
			// parseInt accepts leading zeros and a sign but not spaces. Only the raw header is
			// reported; the original exception is dropped.
			throw new NumberFormatException("Failed to read header - invalid data: " + inputHeaderString);
		}
	}
	/**
	 * Converts data length to OUT_HEADER_LENGTH bytes padded with zeros 
	 */
	public String getOutputHeaderString(){
		String outStr = ""+dataLength;
		return FixedLengthConversion.paddWithZeros(outStr,OUT_HEADER_LENGTH);
	}
	public void validEnvironment() throws HeaderException{
		// No environment checks are made; this never throws.
		return;
	}

}
