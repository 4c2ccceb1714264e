/*
 * Parses and rebuilds the 15-character Solutio message header, in which characters 3–5 hold the
 * transaction type and 6–13 the payload length.
 */
package MelvaRo.Solutio;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

public class SolutioHeader extends InterfaceHeader {

    public static int TRANS_START_POS = 3;
    public static int TRANS_END_POS = 6;
    public static int PAYLOADLEN_START_POS = 6;
    public static int PAYLOADLEN_END_POS = 14;
    public static int PAYLOADLEN_LENGTH = PAYLOADLEN_END_POS - PAYLOADLEN_START_POS;

    public SolutioHeader() {
        IN_HEADER_LENGTH = 15;
        OUT_HEADER_LENGTH = 15;
    }

    @Override
    public void setInputHeader(String inputHeaderString) throws Exception {
        this.inputHeaderString = inputHeaderString;
        // A header shorter than 14 characters makes substring throw; a non-numeric length throws
        // NumberFormatException.
        transActionType = inputHeaderString.substring(TRANS_START_POS, TRANS_END_POS);
        dataLength = Integer.parseInt(inputHeaderString.substring(PAYLOADLEN_START_POS, PAYLOADLEN_END_POS));
        if (dataLength < 0) {
            throw new HeaderException("Invalid payload length " + dataLength);
        }
    }

    @Override
    public String getOutputHeaderString() {
        String outStr = dataLength + "";
        // The reply header keeps the first three characters and everything from position 14,
        // writes RES as the type, and sends dataLength through paddWithZeros with width 8.
        return inputHeaderString.substring(0, TRANS_START_POS) + "RES" + FixedLengthConversion.paddWithZeros(outStr, PAYLOADLEN_LENGTH) + inputHeaderString.substring(PAYLOADLEN_END_POS);

    }

    @Override
    public void setOutputHeader(String headerString) throws Exception {
    }

    @Override
    public void validEnvironment() throws HeaderException {
        // Only the environment DEFAULT is accepted.
        if (!getEnvString().equals("DEFAULT")) {
            throw new HeaderException("Invalid Environ " + getEnvString());
        }
    }

}
