/*
 * Header of 8 characters in both directions: a payload length in the first five characters, then a
 * three-character transaction type. setInputHeader reads both fields from a received header, and
 * getOutputHeaderString writes them back in the same layout.
 */
package MelvaRo.Mobile;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

public class MobileHeader extends InterfaceHeader {

	private static int TRANS_START_POS       = 5;
	private static int TRANS_END_POS         = 8;
	private static int PAYLOAD_LEN_START     = 0;
	private static int PAYLOAD_LEN_END       = 5;
	
	public MobileHeader() {
		// headers are the same length
		IN_HEADER_LENGTH  = 8;
		OUT_HEADER_LENGTH = 8;
	}

	@Override
	public void validEnvironment() throws HeaderException {
		return;
	}
	
	@Override
	public void setInputHeader(String inputHeaderString) throws Exception {
		this.inputHeaderString    = inputHeaderString;
		// Characters 5 to 7 hold the type and 0 to 4 the length. For example, "00042ABC" gives
		// length 42 and type "ABC". A non-numeric length throws NumberFormatException.
		transActionType   = inputHeaderString.substring(TRANS_START_POS,TRANS_END_POS);
		dataLength        = Integer.parseInt(inputHeaderString.substring(PAYLOAD_LEN_START,PAYLOAD_LEN_END));
		setEnvString("default");
	}

	@Override
	public String getOutputHeaderString() {
		// Width is 5, the same slice setInputHeader parses.
		String length  = FixedLengthConversion.paddWithZeros(dataLength + "", PAYLOAD_LEN_END - PAYLOAD_LEN_START);
		// Width is 3, matching the type slice.
		String trans   = FixedLengthConversion.fillString(transActionType,TRANS_END_POS-TRANS_START_POS);
		return length + trans;
	}
}
