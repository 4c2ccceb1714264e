package MelvaRo.Vanilla;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

/**
 * There is no defined header for vanilla - just derive from InterfaceHeader and set the respective variables
 * for the environment to which it must connect - Data must be passed through as is with no translation
 * There is no built in validation for this header so this class' validEnvironment() always validates
 */

public class VanillaHeader extends InterfaceHeader
{
    public VanillaHeader()
    {
        // Header is only the payload length as digits, 9 characters in both directions.
        IN_HEADER_LENGTH = 9;
        OUT_HEADER_LENGTH = 9;
    }

    public void setInputHeader(String inputHeaderString) throws Exception
    {
        this.inputHeaderString = inputHeaderString;
        // The whole header must parse as an integer; leading zeros are allowed ("000000123" gives
        // 123), anything non-numeric throws NumberFormatException.
        this.dataLength = Integer.parseInt(inputHeaderString);
        setEnvString("default");
    }

    public String getOutputHeaderString()
    {
        String outStr = dataLength + "";
        // The length is padded with zeros to fill the 9 character header.
        return FixedLengthConversion.paddWithZeros(outStr,this.OUT_HEADER_LENGTH);
    }

    public void validEnvironment() throws HeaderException
    {
    }
}
