/*
 * Converts one Medikredit fixed-length request into XML for the interface server, and turns the
 * XML answer back into a fixed-length reply. A static block reads the mapping files and field
 * lists from the shared config file once per class load. isPingOrHandshake goes first: it parses
 * the body into the MkHeaders fields, and it answers status pings and handshakes itself.
 * transformInput maps the request and stores selected field values on the instance.
 * transformOutput needs those stored values to rebuild the reply and to spot reversals, so both
 * must run on the same instance, in that order. getMkErrorString builds a fixed-format error reply
 * from the header fields.
 */
package MelvaRo.Medikredit.SingleLine;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.Utils.FixedLengthConversion;
import MelvaRo.Utils.UniqueIdGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import mhg.dataMapper.data.DataStore;
import mhg.dataMapper.definition.DataDefinitionLoader;
import mhg.dataMapper.definition.ElementMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MkTransaction extends InterfaceTransaction {


    public static final Logger logger = Logger.getLogger(MkTransaction.class);
    static final int MAX_DATA_LENGHT = 256;

    final String DATA1 = "<DATA1>";
    final String DATA1_ = "</DATA1>";
    final String DATA2 = "<DATA2>";
    final String DATA2_ = "</DATA2>";
    final String STATUS = "<SST-STATUS>";
    final String STATUS_ = "</SST-STATUS>";

    /**
     * Filled per request by transformInput, one entry for each name in savedNames, and read back
     * by transformOutput; it is null until transformInput has run on this instance.
     */
    private String [] savedValues;
    private static String [] savedNames;
    private static ElementMap inMap;
    private static ElementMap outMap;
    private static ElementMap inReverseMap;
    private static String [] addedInNames;
    private static String [] addedInValues;
    private static String [] addedOutNames;
    private static String [] addedOutValues;
    /**
     * Index within savedNames of the field named "64"; transformOutput reads the transaction code
     * there. If no such name is configured it stays 0, and if several match, the last one wins.
     */
    private static int TCIndex;

    private static byte [] openDataBytes;
    private static byte [] closeDataBytes;

    String cdte = null;
    String ctme = null;

    static {
        // Runs once when the class loads and fills every static mapping and name list from the
        // MKLoad element of the config file.
        try {
            logger.debug("start load");

            // transformOutput wraps the server's answer in these tags so that outMap can read it
            // as a single XML element.
            String openData = "<DATA>";
            String closeData = "</DATA>";
            openDataBytes = openData.getBytes();
            closeDataBytes = closeData.getBytes();
            final String configFileName = InterfaceClientServer.configFileName;

            SAXBuilder builder = new SAXBuilder();
            Document configDoc = builder.build(configFileName);
            Element root = configDoc.getRootElement();

            Element mkElement = root.getChild("MKLoad");
            logger.debug("Found element MKLoad");

            Element savedElement = mkElement.getChild("save");
            // Each single element's name attribute is a field to copy from the request data into
            // the reply.
            List<Element> singleElements = savedElement.getChildren("single");
            savedNames = new String[singleElements.size()];
            for(int i=0; i<savedNames.length; i++) {
                Element singleElement = singleElements.get(i);
                savedNames[i] = singleElement.getAttribute("name").getValue();
                if(savedNames[i].equals("64"))
                    TCIndex = i;
            }

            Element addElement = mkElement.getChild("add-input");
            // Each pair element names a field and a fixed value that is added to every request
            // after mapping.
            List<Element> pairElements = addElement.getChildren("pair");
            addedInNames = new String[pairElements.size()];
            addedInValues = new String[addedInNames.length];
            for(int i=0; i<addedInNames.length; i++) {
                Element pairElement = pairElements.get(i);
                addedInNames[i] = pairElement.getAttribute("name").getValue();
                addedInValues[i] = pairElement.getAttribute("value").getValue();
            }

            Element addOutElement = mkElement.getChild("add-output");
            List<Element> pairOutElements = addOutElement.getChildren("pair");
            addedOutNames = new String[pairOutElements.size()];
            addedOutValues = new String[addedOutNames.length];
            for(int i=0; i<addedOutNames.length; i++) {
                Element pairElement = pairOutElements.get(i);
                addedOutNames[i] = pairElement.getAttribute("name").getValue();
                addedOutValues[i] = pairElement.getAttribute("value").getValue();
            }

            String inMapFileName = mkElement.getAttribute("inMap").getValue();
            String outMapFileName = mkElement.getAttribute("outMap").getValue();
            String inReverseMapFileName =
                mkElement.getAttribute("inReverseMap").getValue();

            DataDefinitionLoader loader = new DataDefinitionLoader();

            Reader inReader = new FileReader(inMapFileName);
            inMap = loader.loadMapping(inReader);

            Reader outReader = new FileReader(outMapFileName);
            outMap = loader.loadMapping(outReader);           

            Reader inReverseReader = new FileReader(inReverseMapFileName);
            inReverseMap = loader.loadMapping(inReverseReader);
            inReader.close();
            outReader.close();
            inReverseReader.close();
            
        logger.debug("end load inMap = " + inMap);
        } catch (Exception e) {
            // Any failure is only logged, so statics not yet assigned stay null and the first
            // transaction that uses them fails instead of the class load.
            logger.
            fatal("Error loading mapping documents " + e.toString() +
                  InterfaceClientServer.exceptionDetails(e));
        }

    }

    /**
     * Constructor for MkTransaction
     */
    public MkTransaction(byte[] requestData,
                         InterfaceHeader iHeader,
                         InterfaceClientThread parent) throws Exception {
        super(requestData, iHeader, parent);
    }

    /**
     * Constructor for MkTransaction
     */
    public MkTransaction() {
        super();
    }

    @Override
    public void validTransactionType() throws TransactionException {
    }

    @Override
    public boolean isPingOrHandshakeFunction() {
        return false;
    }

    @Override
    public boolean isPingOrHandshake() {
        MkHeaders mkHeaders = (MkHeaders) iHeader;
        try {
            // A "B" header is a status ping with no Medikredit body to parse; other requests have
            // their body read into the header fields here.
            if (!mkHeaders.headertype.equals("B")) mkHeaders.setIncommingData(getTransActionInputBytes());
        } catch (Exception e) {
            logger.
            error("PING or handshake exception: " + e.toString(), e);
            // A body that cannot be parsed, including an unknown transaction code, is answered
            // straight away with an error reply, and the request counts as handled.
            String result = new String(getMkErrorString(e));
            setTranformedOutputBytes(result.getBytes());
            return true;
        }

        if(mkHeaders.headertype.equals("B")) {
            String returnData = null;
            // The status reply is pipe-delimited, e.g. "|12|NO_DTG|3|" for 12 transactions and 3
            // connections; its length is passed to the header as the body length.
            returnData = 
                    "|" + InterfaceClientServer.getTransactions() + 
                    "|" + "NO_DTG" + 
                    "|" + InterfaceClientServer.getConnections() + 
                    "|";
            mkHeaders.setDataLength(returnData.length());
            setTranformedOutputBytes(returnData.getBytes());

            return true;

        } else 
        if (mkHeaders.isHandshake()) {
            // The handshake reply is "BANKMED " plus "10", the system level and the 20-character
            // echo, so it is 32 characters long.
            StringBuffer sb = new StringBuffer("BANKMED ");
            sb.append(MkHeaders.TRN_HANDSHAKE_RESPONSE);
            sb.append(mkHeaders.systemLevel);
            sb.append(mkHeaders.handshakeEcho);
            String result = sb.toString();
            mkHeaders.setDataLength(result.length());
            setTranformedOutputBytes(result.getBytes());
            logger.debug("Handshake: " + result);
            return true;
        }
        // False means the request is an ordinary transaction and not answered here.
        return false;
    }

    @Override
    public byte[] translateException(Exception e) {
        return getMkErrorString(e);
    }

    @Override
    public byte[] transformInput(byte[] transActionInputBytes) throws Exception {

        try {
            ByteArrayInputStream bin = 
                new ByteArrayInputStream(transActionInputBytes);
            InputStreamReader reader = new InputStreamReader(bin);
            
            // read fixed length data

            // first determine which transaction code we have received
            String inputType = new String(transActionInputBytes, 8, 2);
            DataStore inData = null;
            // Reversals have their own fixed-length layout and are marked FUNC "R"; all other
            // requests are marked "C".
            if (inputType.equals(MkHeaders.TRN_REVERSAL_REQUEST)) {
                inData = inReverseMap.readFromFixedLength(reader);
                inData.addDataElementIteratively("FUNC","R");
            } else {
                inData = inMap.readFromFixedLength(reader);
                inData.addDataElementIteratively("FUNC","C");
                // Each non-reversal request gets a fresh id from UniqueIdGenerator as CANO.
                UniqueIdGenerator generator = UniqueIdGenerator.getInstance();
                String id = generator.getId();
                inData.addDataElementIteratively("CANO", id);
            }
            for(int i=0; i<addedInNames.length; i++)
                inData.addDataElementIteratively(addedInNames[i],
                                                 addedInValues[i]);

            // Stores the mapped value of each configured name so transformOutput can copy it into
            // the reply.
            savedValues = new String [savedNames.length];
            for(int i=0; i<savedNames.length; i++) {
                savedValues[i] = inData.getDataElementValue(savedNames[i]);

                // TODO: make this more generic
                if(savedNames[i].equals("CDTE")) {
                    // CDTE and CTME are also kept in their own fields so that an error reply can
                    // repeat the request's date and time.
                    cdte = savedValues[i];
                } else if(savedNames[i].equals("CTME")) {
                    ctme = savedValues[i];
                }
            }
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(bout);
            // The mapped request is serialised as XML with the platform default charset; these
            // bytes go to the interface server.
            inData.writeToXml(writer);
            writer.flush();
            writer.close();
            
            logger.info("Data to InterfaceServer: " + 
                        new String(bout.toByteArray()));
            return bout.toByteArray();
        } catch(Exception e) {
            logger.error("Original input: " +
                         new String(transActionInputBytes), e);
            throw e;
        }
    }

    @Override
    public byte[] processTransaction(byte[] transactionsInput, 
                                     String connectorID) throws Exception {
        byte[] result = null;

        try {
            // Sends the XML over the parent thread's socket through the inherited
            // doRpcTransaction, and wraps any failure in a new Exception that keeps the original
            // as its cause.
            result = 
                    doRpcTransaction(transactionsInput, parent.socket, connectorID, 
                             false);
        } catch (Exception e) {
            throw new Exception(e);
        }
        return result;
    }


    @Override
    public byte[] transformOutput(byte[] transActionOutputBytes) throws Exception {
        try {
            // Builds "<DATA>" + answer + "</DATA>" in one array; for example a 100-byte answer
            // gives 6 + 100 + 7 = 113 bytes.
            byte [] data = new byte[transActionOutputBytes.length +
                                    openDataBytes.length + 
                                    closeDataBytes.length];
            System.arraycopy(openDataBytes, 0, data, 0, openDataBytes.length);
            System.arraycopy(transActionOutputBytes, 0, data,
                             openDataBytes.length, 
                             transActionOutputBytes.length);
            System.arraycopy(closeDataBytes, 0, data, 
                             openDataBytes.length+transActionOutputBytes.length,
                             closeDataBytes.length);

            String result = new String (data);
            boolean isReversal = false;
            // The transaction code saved from the request decides reversal handling: a value
            // ending in "5", such as "05", counts as a reversal.
            String type = savedValues[TCIndex];
            logger.debug("TC: " + type);
            if(type.endsWith("5")) {
                isReversal = true;
            }
            logger.debug("received data = " + result);

            
            ByteArrayInputStream bin = new ByteArrayInputStream(data);
            
            // read single line xml data

            InputStreamReader reader = new InputStreamReader(bin);
            // Parses the wrapped answer with the output mapping; the saved request values are then
            // copied back in by name.
            DataStore outData = outMap.readFromXml(reader);

            logger.debug("setting values");
            for(int i=0; i<savedNames.length; i++) {
                outData.addContainedDataElement(savedNames[i], savedValues[i]);
                logger.debug(savedNames[i] + " : " + savedValues[i]);
            }
            logger.debug("adding values");
            for(int i=0; i<addedOutNames.length; i++) {
                // Each added output field is tried on its own; one that the mapping rejects is
                // logged and skipped, and the rest are still added.
                try {                
                    outData.addDataElementIteratively(addedOutNames[i],
                                                      addedOutValues[i]);
                    logger.debug(addedOutNames[i] + " : " + addedOutValues[i]);
                } catch(Exception e) {
                    logger.info("Could not add element: " + addedOutNames[i]);
                }
            }
            logger.debug("finished adding values");

            if(isReversal) {
                // TODO: make this more generic
                logger.debug("setting script-count to 0");
                // A reversal reply gets fixed values: SC, RC and BENDTE are set to "0", and BENTY
                // and SP to empty strings.
                outData.addContainedDataElement("SC", "0");
                outData.addContainedDataElement("RC", "0");
                outData.addContainedDataElement("BENDTE", "0");
                outData.addContainedDataElement("BENTY", "");
                outData.addContainedDataElement("SP", "");
            }
            
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(bout);
            // Writes the reply in the fixed-length layout of the output mapping, using the
            // platform default charset.
            outData.writeToFixedLength(writer);
            writer.flush();
            writer.close();

            return bout.toByteArray();
        } catch(Exception e) {
            logger.error("Original output: " +
                         new String(transActionOutputBytes), e);
            throw e;
        }
    }
    
    /**
     * Extracts the DATA1 and DATA2 contents from the xml result and joins them.
     * Returns byte[] with the joined data.
     *
     * @param transActionOutputBytes
     * @return byte[]
     * @throws Exception
     */
    public byte[] mk_transformOutput(byte[] transActionOutputBytes) throws Exception {
        String result = null;
        String xmlResult = new String (transActionOutputBytes);
        try {
            
            int data1StartIndex = -1;
            int data1StopIndex = -1;
            int data2StartIndex = -1;
            int data2StopIndex = -1;
            int statusStartIndex = -1;
            int statusStopIndex = -1;

            // Each tag is found by its first occurrence, and a missing tag stops the method with
            // an exception.
            if((data1StartIndex = xmlResult.indexOf(DATA1)) == -1)
                throw new Exception("DATA1 tag not in result");
            if((data1StopIndex = xmlResult.indexOf(DATA1_)) == -1)
                throw new Exception("DATA1 end tag not in result");
            if((data2StartIndex = xmlResult.indexOf(DATA2)) == -1)
                throw new Exception("DATA2 tag not in result");
            if((data2StopIndex = xmlResult.indexOf(DATA2_)) == -1)
                throw new Exception("DATA2 end tag not in result");
            if((statusStartIndex = xmlResult.indexOf(STATUS)) == -1)
                throw new Exception("STATUS tag not in result");
            if((statusStopIndex = xmlResult.indexOf(STATUS_)) == -1)
                throw new Exception("STATUS end tag not in result");

            // The status is only logged; it does not change the result.
            String status = 
                xmlResult.substring(statusStartIndex+STATUS.length(), 
                                    statusStopIndex);
            String data1Data = 
                xmlResult.substring(data1StartIndex+DATA1.length(), 
                                    data1StopIndex);
            // Only the DATA2 content is trimmed, so DATA1 keeps its padding: "<DATA1>AB </DATA1>"
            // and "<DATA2> CD </DATA2>" join to "AB CD".
            String data2Data = 
                xmlResult.substring(data2StartIndex+DATA2.length(), 
                                    data2StopIndex).trim();

            result = data1Data+data2Data;
            if(logger.isDebugEnabled()) {
                logger.debug("Status = " + status + 
                             ", Data1 = " + data1Data + 
                             ", Data2 = " + data2Data);
            }
        } catch (Exception ee) {
            logger.error("mk_transformOutputerror: " + ee.toString() + "," + xmlResult, ee);
            // Any failure, including an end tag found before its start tag, is rethrown as a new
            // Exception that carries only the original's text.
            throw new Exception(ee.toString());
        }

        return result.getBytes();
    }


    byte[] getMkErrorString(Exception e) {
        String result = null;
        MkHeaders mkHeaders = (MkHeaders)iHeader;
        try {

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
            SimpleDateFormat timeFormat = new SimpleDateFormat("HHmmss");
            Date dtg = Calendar.getInstance().getTime();
            // Builds a fixed-layout reply from these parts in order: "BANKMED ", the response
            // code, the system level, a date and time, the 19-character member number, error code
            // "0526", a filler block, and the script number.
            StringBuffer sb = new StringBuffer("BANKMED ");
            // Header fields that setIncommingData never set, for example on a handshake or after a
            // parse failure, are appended by StringBuffer as the text "null".
            sb.append(mkHeaders.responseTransactionCode);
            sb.append(mkHeaders.systemLevel);
            // Uses the request's CDTE and CTME when transformInput captured them, and otherwise
            // the current time formatted as yyyyMMdd and HHmmss.
            sb.append(cdte != null ? cdte : dateFormat.format(dtg));
            sb.append(ctme != null ? ctme : timeFormat.format(dtg));
            sb.append(FixedLengthConversion.fillString(mkHeaders.memberNumber, 19, " "));
            sb.append(MkHeaders.ERRORCODE);
            sb.append("000000000000000             ");
            sb.append(mkHeaders.scriptNumber);
            result = sb.toString();
            logger.debug("MkError: " + result);

        } catch (Exception e1) {
            // If building the reply fails, the caller gets the exception details as text instead.
            result = " error: " + InterfaceClientServer.exceptionDetails(e1);
            logger.error(result, e1);
        }

        // The exception that led to the error reply is always logged, whichever way the reply was
        // built.
        logger.error(InterfaceClientServer.exceptionDetails(e), e);
        return result.getBytes();
    }

}
