package MelvaRo.ppn;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

/**
PPN header is 15 characters long:
the first 3 characters, then the transaction type ("REQ" or "RES") at positions 3-5,
then the payload length read from positions 6-13.

The response header keeps the first 3 characters and the remainder after position 14,
with "RES" as type and the zero padded payload length.
 **/

public class PpnHeader extends InterfaceHeader
{
    /**
     * End positions are exclusive, so the type is characters 3 to 5 and the length is characters 6
     * to 13.
     */
    public static int TRANS_START_POS   = 3;
    public static int TRANS_END_POS     = 6;
    public static int PAYLOADLEN_START_POS = 6;
    public static int PAYLOADLEN_END_POS = 14;
    /**
     * 14 - 6 = 8 length digits.
     */
    public static int PAYLOADLEN_LENGTH  = PAYLOADLEN_END_POS - PAYLOADLEN_START_POS;

    public PpnHeader()
    {
        IN_HEADER_LENGTH = 15;
        OUT_HEADER_LENGTH = 15;
    }

    public void setInputHeader(String inputHeaderString) throws Exception
    {
        this.inputHeaderString = inputHeaderString;
        // A header shorter than 14 characters makes substring throw.
        transActionType = inputHeaderString.substring(TRANS_START_POS,TRANS_END_POS);
        this.dataLength = Integer.parseInt(
                inputHeaderString.substring(PAYLOADLEN_START_POS,PAYLOADLEN_END_POS)
                                            );
    }

    public void setOutputHeader(String headerString) throws Exception
    {
    }

    public String getOutputHeaderString()
    {
        String outStr = dataLength + "";
        // Keeps characters 0 to 2 and everything from position 14 on, with "RES" and the new
        // length padded to 8 digits in between. The output stays 15 characters while dataLength
        // fits in 8 digits.
        return  inputHeaderString.substring(0,TRANS_START_POS) + "RES" +
                FixedLengthConversion.paddWithZeros(outStr,PAYLOADLEN_LENGTH) +
                inputHeaderString.substring(PAYLOADLEN_END_POS);
    }

    public void validEnvironment() throws HeaderException
    {
        // Only the exact, case-sensitive string "DEFAULT" is accepted.
        if (! getEnvString().equals("DEFAULT") )
        {
            throw new HeaderException("Invalid Environ " + getEnvString());
        }
    }
}
