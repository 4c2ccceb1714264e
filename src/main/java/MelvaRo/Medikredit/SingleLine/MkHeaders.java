/*
 * Parses and builds the message headers for the Medikredit single-line link, and pulls the routing
 * fields out of the request body. setInputHeader reads a 9-character incoming header (type,
 * sequence, total length) and derives the body length. setIncommingData then reads origin,
 * transaction code, version and, depending on the code, the handshake echo or the member and
 * script numbers. It also picks the response transaction code. getOutputHeaderString reuses the
 * stored sequence number and body length to build the reply header. So setInputHeader must run
 * before getOutputHeaderString, and setIncommingData must run before isHandshake.
 */
package MelvaRo.Medikredit.SingleLine;

import MelvaRo.InterfaceClient.HeaderException;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

public class MkHeaders extends InterfaceHeader{

    public static final Logger logger = Logger.getLogger(MkHeaders.class);

    /**
     * The incoming header is 9 characters: one type character at index 0, a four-digit sequence
     * number at indexes 1 to 4, and a four-digit length at indexes 5 to 8 that counts the header
     * itself.
     */
    static final int HEADER_LENGTH = 9;
    final static int SEQUENCE_START = 1;
    final static int SEQUENCE_LENGTH = 4;
    final static int DATA_LENGTH = 4;
    /**
     * Evaluates to 5, the index where the four length digits start in the incoming header.
     */
    final static int LENGTH_START = HEADER_LENGTH - DATA_LENGTH;
    final static String VERSION_LIVE = "01";
    final static String VERSION_DEVELOPMENT = "02";

    final static String TRN_HANDSHAKE_REQUEST = "01";
    final static String TRN_HANDSHAKE_RESPONSE = "10";
    final static String TRN_ELIGIBILITY_REQUEST = "02";
    final static String TRN_ELIGIBILITY_RESPONSE = "12";
    final static String TRN_RESUBMISSION_REQUEST = "04";
    final static String TRN_RESUBMISSION_RESPONSE = "14";
    final static String TRN_REVERSAL_REQUEST = "05";
    final static String TRN_REVERSAL_RESPONSE = "15";

    final static String ERRORCODE = "0526";

    byte[] header = null;
    byte[] bDataLength = new byte[DATA_LENGTH];

    String outgoingHeader = null;

    String headertype = null;

    public String sequenceNumber = null;

    String strDataLength = null;

    String origin = null;
    String transactionCode = null;
    String version = null;
    public String memberNumber = null;
    String scriptNumber = null;
    String handshakeEcho = null;

    String responseTransactionCode = null;

    /**
     * Read from InterfaceClientServer each time an instance is created, so systemLevel is "01" on
     * a live system and "02" otherwise; handshake and error replies carry this value.
     */
    boolean liveSystem = InterfaceClientServer.liveSystem;
    String systemLevel = liveSystem? VERSION_LIVE : VERSION_DEVELOPMENT;

    public MkHeaders() {
        IN_HEADER_LENGTH = HEADER_LENGTH;
        envString = "MEDIKREDIT";
    }

    /**
     * Requires setIncommingData to have set transactionCode first; before that the field is null
     * and equals cannot be called on it.
     */
    boolean isHandshake() {
        return transactionCode.equals(TRN_HANDSHAKE_REQUEST);
    }

    void showMedikreditIncomingHeader() {
        if (logger.isDebugEnabled()) {
            logger.debug(
                "Header = " + inputHeaderString +
                ", Header type= " + headertype +
                ", Sequence number = " + sequenceNumber +
                ", Datalength = " + strDataLength);
        }
    }

    void showMedikreditOutgoingHeader() {
        if (logger.isDebugEnabled()) {
            // The outgoing header has a four-digit length before the nine header characters, so
            // these offsets are shifted by four: the type is at index 4, the sequence at 5 to 8
            // and the length at 9 to 12.
            int start = LENGTH_START - 1;
            int stop = start + 1;
            String oheadertype = outgoingHeader.substring(start, stop);
            start = LENGTH_START;
            stop = start + SEQUENCE_LENGTH;
            String osequenceNumber = outgoingHeader.substring(start, stop);
            start = LENGTH_START + SEQUENCE_LENGTH;
            stop = start + DATA_LENGTH;
            String ostrDataLength = outgoingHeader.substring(start, stop);
            logger.debug(
                "Outgoing Header = " + outgoingHeader +
                ", Header type= " + oheadertype +
                ", Sequence number = " + osequenceNumber +
                ", Datalength = " + ostrDataLength);
        }
    }
    
    /**
     * Reads the header parts that we can use.
     * @param headerString java.lang.String
     */
    @Override
    public void setInputHeader(String headerString) throws Exception {
        inputHeaderString = headerString;
        logger.debug("------"+ inputHeaderString);
        int start = LENGTH_START;
        int stop = start + DATA_LENGTH;
        strDataLength = inputHeaderString.substring(start, stop);
        // The header's length counts the header too, so the body length is the total less nine;
        // for example, "A00120050" gives type "A", sequence "0012", length "0050" and dataLength
        // 41.
        dataLength = (Integer.parseInt(strDataLength) - HEADER_LENGTH);
        headertype = inputHeaderString.substring(0, 1);
        sequenceNumber = inputHeaderString.substring(SEQUENCE_START, SEQUENCE_START + SEQUENCE_LENGTH);
        showMedikreditIncomingHeader();
    }

    /**
     * Return header String based on the incoming message and errors.
     * @return java.lang.String
     */
    @Override
    public String getOutputHeaderString() {
        // Adds the 9 header characters back to the body length; the padded value goes both before
        // and after 'B' and the sequence number, giving 13 characters, e.g. dataLength 41 and
        // sequence "0012" give "0050B00120050".
        Integer iReturnLength = new Integer(dataLength + HEADER_LENGTH);
        String returnLength = iReturnLength.toString();
        returnLength = FixedLengthConversion.paddWithZeros(returnLength, DATA_LENGTH);
        outgoingHeader = returnLength + 'B' + sequenceNumber + returnLength;
        showMedikreditOutgoingHeader();
        return outgoingHeader;
    }

    /**
     * Performs no check, so it never throws HeaderException.
     */
    @Override
    public void validEnvironment() throws HeaderException {}

    /*
        0-8     origin
        8-10    transaction code
        10-12   version
        12-32   handshake-echo                              handshake
    or
        12-26   timestamp
        26-45   member-number
        45-47   connection method
        47-57   operator-number
        57-65   current-date
        65-71   current-time
        71-79   service-provider-number
        79-87   branch-number
        87-95   script-number
        95-99   pre-auth number
        99-107  authorization-date
        107-128 authorization-time
     */
    void setIncommingData(byte[] incommingData) throws Exception {
        // Offsets follow the layout in the block above; the bytes are decoded with the platform
        // default charset, and a body shorter than an offset plus its length makes the String
        // constructor throw.
        origin = new String(incommingData, 0, 8);
        transactionCode = new String(incommingData, 8, 2);
        version = new String(incommingData, 10, 2);
        logger.debug("MKHeader.origin = " + origin);
        logger.debug("MKHeader.transactionCode = " + transactionCode);
        logger.debug("MKHeader.version = " + version);
        if (transactionCode.equals(TRN_HANDSHAKE_REQUEST)) {
            // Only a handshake request takes the 20-character echo; member number, script number
            // and response code stay null on this path.
            handshakeEcho = new String(incommingData, 12, 20);
        } else {
            // Every non-handshake request has the 19-character member number at offset 26,
            // whatever its code.
            memberNumber = new String(incommingData, 26, 19);
            if (transactionCode.equals(TRN_ELIGIBILITY_REQUEST)||
                    transactionCode.equals(TRN_RESUBMISSION_REQUEST)) {
                scriptNumber = new String(incommingData, 87, 8);
                if (transactionCode.equals(TRN_ELIGIBILITY_REQUEST))
                    responseTransactionCode = TRN_ELIGIBILITY_RESPONSE;
                else
                    responseTransactionCode = TRN_RESUBMISSION_RESPONSE;
            } else if (transactionCode.equals(TRN_REVERSAL_REQUEST)) {
                // Reversal requests use a different layout, with the script number at offset 69
                // rather than 87.
                scriptNumber = new String(incommingData, 69, 8);
                responseTransactionCode = TRN_REVERSAL_RESPONSE;
            } else {
                // Any code other than handshake, eligibility, resubmission or reversal is
                // rejected, so only those four kinds get past this method.
                throw new Exception("Invalid transaction code: " + 
                                            transactionCode);
            }
            
            if(logger.isDebugEnabled()) {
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
