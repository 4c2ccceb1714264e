/*
 * Handles one Medipos request on a client thread, converting between the fixed-length Medipos
 * format and the XML sent to the interface server. A static block loads, once per class, the field
 * maps and the save, add-input and add-output lists from the server configuration file.
 * isPingOrHandshake answers status and handshake requests directly. Other requests go through
 * transformInput, processTransaction and transformOutput, and transformOutput relies on
 * savedValues left by transformInput on the same instance. Failures become a fixed-length error
 * reply from getMkErrorString, which reuses date, time, member and script fields captured earlier.
 */
package MelvaRo.Medipos;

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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

import mhg.dataMapper.data.DataStore;
import mhg.dataMapper.definition.DataDefinitionLoader;
import mhg.dataMapper.definition.ElementMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class MediposTransaction extends InterfaceTransaction 
{
	public static final Logger logger = Logger.getLogger(MediposTransaction.class);
						              
	
	static final int MAX_DATA_LENGHT = 256;

	/**
	 * Tag pairs used only by mk_transformOutput to cut data and status out of a reply string.
	 */
	final String DATA1 		= "<DATA1>";
	final String DATA1_ 	= "</DATA1>";
	final String DATA2 		= "<DATA2>";
	final String DATA2_ 	= "</DATA2>";
	final String STATUS		= "<SST-STATUS>";
	final String STATUS_	= "</SST-STATUS>";

	/**
	 * Copied from the saved CDTE and CTME values in transformInput; while null, error replies use
	 * the current date and time instead.
	 */
	String cdte = null;
	String ctme = null;
	/**
	 * Per-request values for the names in savedNames, in the same index order; filled in
	 * transformInput and written back into the reply in transformOutput.
	 */
	private String[] savedValues;

	private static String[] savedNames;
	private static ElementMap inMap;
	private static ElementMap outMap;
	private static ElementMap inReverseMap;
	private static String[] addedInNames;
	private static String[] addedInValues;
	private static String[] addedOutNames;
	private static String[] addedOutValues;
	/**
	 * Index within savedNames of the entry named "64"; transformOutput reads that saved value to
	 * detect reversals. It stays 0 if no such entry exists.
	 */
	private static int TCIndex;
	/**
	 * Bytes placed around the server reply so that the reply is parsed under a single root
	 * element.
	 */
	private static byte[] openDataBytes;
	private static byte[] closeDataBytes;
	
	
	static
	{
		try
		{
logger.debug("start load");
			String openData = "<DATA>";
			String closeData = "</DATA>";
			openDataBytes = openData.getBytes();
			closeDataBytes = closeData.getBytes();

            // The config holds an MKLoad element with a save list of single names, add-input and
            // add-output pair lists, and inMap, outMap and inReverseMap attributes naming the
            // mapping files.
            String configFileName = InterfaceClientServer.configFileName;
            SAXBuilder builder = new SAXBuilder();
            Document configDoc = builder.build(configFileName);
            Element root = configDoc.getRootElement();
            Element mkElement = root.getChild("MKLoad");
logger.debug("Found element MKLoad");
    
            Element addElement = null;
            Element savedElement = null;
            List<Element> singleElements = null;
            List<Element> pairElements = null;
    
            savedElement = mkElement.getChild("save");
            singleElements = savedElement.getChildren("single");
            savedNames = new String[singleElements.size()];
            for(int i = 0 ; i < savedNames.length; i++) {
                Element singleElement = singleElements.get(i);
                savedNames[i] = singleElement.getAttribute ("name").getValue();
                if (savedNames[i].equals("64"))
                	TCIndex = i;
            }
    
            addElement = mkElement.getChild("add-input");
            pairElements = addElement.getChildren("pair");
            addedInNames = new String[pairElements.size()];
            addedInValues = new String[addedInNames.length];
            for(int i = 0 ; i < addedInNames.length ; i++) {
                Element pairElement2 = pairElements.get(i);
                addedInNames[i] = pairElement2.getAttribute ("name").getValue();
                addedInValues[i] = pairElement2.getAttribute ("value").getValue();
            }
    
    
            addElement = mkElement.getChild("add-output");
            pairElements = addElement.getChildren("pair");
            addedOutNames = new String[pairElements.size()];
            addedOutValues = new String[addedOutNames.length];
            for(int i = 0 ; i < addedOutNames.length ; i++) {
                Element pairElement2 = pairElements.get(i);
                addedOutNames[i] = pairElement2.getAttribute ("name").getValue();
                addedOutValues[i] = pairElement2.getAttribute ("value").getValue();
            }
    
            String inMapFileName = mkElement.getAttribute ("inMap").getValue();
            String outMapFileName = mkElement.getAttribute ("outMap").getValue();
            String inReverseMapFileName = mkElement.getAttribute ("inReverseMap").getValue();
    
            // Reversal requests are parsed with inReverseMap and all other requests with inMap;
            // replies are read with outMap.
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
        }
		catch (Exception e)
		{
			// Errors are logged but not rethrown, so the class still loads and any field not yet
			// assigned stays null, which later shows up as a NullPointerException in the transform
			// methods.
			logger.fatal("Error loading mapping documents " + e.toString() + InterfaceClientServer.exceptionDetails(e));
		}
				
	}


	public MediposTransaction(byte[] requestData, InterfaceHeader iHeader,InterfaceClientThread parent) throws Exception
	{
		super(requestData,iHeader,parent);
	}
	public MediposTransaction()
	{
	}

	public void validTransactionType() throws TransactionException
	{
		
		// Accepts every transaction type.
		return;
	}
	public boolean isPingOrHandshakeFunction()
	{
		// Always false; status and handshake requests are detected by isPingOrHandshake from the
		// header and body instead.
		return false;
	}
	public boolean isPingOrHandshake()
	{
String result = "";

		MediposHeaders mediposHeaders		= (MediposHeaders) iHeader;
		// Only non-"B" requests have a body to parse; a parsing failure, including an unknown
		// transaction code, is answered with an error reply and reported as handled.
		try
		{
			// Handshake or ping
			if (!mediposHeaders.headertype.equals("B")) mediposHeaders.setIncommingData(getTransActionInputBytes());
		}
		catch (Exception ex)
		{
			// ping or handshake Exception
			logger.error("PING or handshake exception: " + ex.toString());
			result = new String(getMkErrorString(ex));
			setTranformedOutputBytes(result.getBytes());
			return true;
		}
		if (mediposHeaders.headertype.equals("B"))
		{
			String returnData = null;
				// Header type "B" is a status request: the reply lists the transaction and
				// connection counts, for example "|12|NO_DTG|3|", and its length becomes
				// dataLength for the outgoing header.
				returnData = "|" + InterfaceClientServer.getTransactions()
								+ "|NO_DTG|"
								+  InterfaceClientServer.getConnections()
								+ "|";
			mediposHeaders.setDataLength(returnData.length());
			setTranformedOutputBytes(returnData.getBytes());
			return true;
		}

		if (mediposHeaders.isHandshake())
		{
			// Handshake reply: "MEDIPOS " plus response code "10", the two-character system level
			// and the 20-character echo, 32 characters in all.
			StringBuffer sb = new StringBuffer ("MEDIPOS ");
			sb.append(MediposHeaders.TRN_HANDSHAKE_RESPONSE);
			sb.append(mediposHeaders.systemLevel);
			sb.append(mediposHeaders.handshakeEcho);
			String result1 = sb.toString();
			mediposHeaders.setDataLength(result1.length());

			setTranformedOutputBytes(result1.getBytes());
			logger.debug("Handshake: " + result1);
			return true;
		}
		// Any other valid request goes on through the transform and process steps.
		return false;
	}

	public byte[] translateException(Exception e)
	{
		// Exceptions from any later step get the same fixed-length error reply as parse failures.
		return getMkErrorString(e);
	}

	
	public byte[] transformInput(byte[] transActionInputBytes) throws Exception
	{
try
{
		ByteArrayInputStream bin = new ByteArrayInputStream(transActionInputBytes);
        InputStreamReader reader = new InputStreamReader(bin);
        // The transaction code at offset 8 picks the map. A reversal is tagged FUNC R; anything
        // else is tagged FUNC C and gets a fresh CANO id from the shared generator.
        String inputType = new String(transActionInputBytes,8,2);
        DataStore inData = null;
        if (inputType.equals(MediposHeaders.TRN_REVERSAL_REQUEST))
        {
        	inData = inReverseMap.readFromFixedLength(reader);
            inData.addDataElementIteratively ("FUNC", "R" );
        }
        else
        {
        	inData = inMap.readFromFixedLength(reader);
            inData.addDataElementIteratively ("FUNC", "C" );
           	UniqueIdGenerator generator = UniqueIdGenerator.getInstance();
        	String id = generator.getId();
            inData.addDataElementIteratively ("CANO", id );
        }
  
        // Add-input pairs are added after parsing, so the saved values read below can include
        // them.
        for (int i = 0 ; i < addedInNames.length ; i++)
        {
        	inData.addDataElementIteratively (addedInNames[i], addedInValues[i]);
        }

        // savedValues is replaced on each call and kept in savedNames order, because
        // transformOutput pairs the two arrays by index.
        savedValues = new String[savedNames.length];
        for (int i = 0 ; i < savedNames.length ; i++)
        {
            savedValues[i] = inData.getDataElementValue(savedNames[i]);
            if (savedNames[i].equals("CDTE"))
            	cdte = savedValues[i];
            else if (savedNames[i].equals("CTME"))
            	ctme = savedValues[i];
                       	
        }
        
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        OutputStreamWriter writer = new OutputStreamWriter(bout);
        inData.writeToXml(writer);
        // The writer is flushed and closed before the bytes are taken; without that, buffered
        // characters could be missing from the result.
        writer.flush();
        writer.close();
		logger.info("Data to InterfaceServer: " + new String(bout.toByteArray()));
        return  bout.toByteArray();
		}
		catch (Exception e)
		{
			// The raw input is logged with the error, and the same exception is rethrown to the
			// caller.
			logger.error("Original input: " + new String(transActionInputBytes),e);
			throw e;
		}
	}
	public byte[] processTransaction(byte[] transactionsInput,String connectorID) throws Exception
	{
byte[] result = null;
		try
		{
			// Uses the parent thread's socket for the inherited RPC call; any exception is wrapped
			// in a plain Exception with the original as its cause.
			result = doRpcTransaction(transactionsInput,parent.socket,connectorID,false);
		}
		catch (Exception e)
		{
			throw new Exception(e);
		}
		return result;
	}

	public byte[] transformOutput(byte[] transActionOutputBytes) throws Exception
	{
try
{
	        // Builds <DATA> + reply + </DATA> in one array so the reply fragment is parsed under a
	        // single root element.
	        byte[] data = new byte[transActionOutputBytes.length + openDataBytes.length + closeDataBytes.length] ;
	        System.arraycopy( openDataBytes,  0, data, 0,  openDataBytes.length);
	        System.arraycopy( transActionOutputBytes, 0, data, openDataBytes.length,  transActionOutputBytes.length);
	        System.arraycopy( closeDataBytes,  0, data, openDataBytes.length +  transActionOutputBytes.length,  closeDataBytes.length);

            boolean isReversal = false;
            String result = new String(data);
            // A reversal is detected when the saved "64" value ends in "5", for example "05". This
            // needs transformInput to have run on this instance; otherwise savedValues is null.
            String type = savedValues[TCIndex];
logger.debug("TC: " + type);
            if (type.endsWith("5"))
            	isReversal = true;

logger.debug("received data = " + result);
	        ByteArrayInputStream bin = new ByteArrayInputStream(data);
	        InputStreamReader reader = new InputStreamReader(bin);
            DataStore outData = outMap.readFromXml(reader);
            
logger.debug("setting values");
            /*
             * Set the previously saved values in their respective places.
             */
            for (int i = 0 ; i < savedNames.length ; i++)
            {
            	// Saved request values are written back so that request fields reappear in the
            	// fixed-length reply.
            	outData.addContainedDataElement(savedNames[i],savedValues[i] );
logger.debug(savedNames[i] + " : " + savedValues[i]);
            }

logger.debug("adding values");
            /*
             * Set any extra values that might be necessary to return values.
             */
            for (int i = 0 ; i < addedOutNames.length ; i++)
            {
            	// A pair that cannot be added is logged and skipped, so one bad add-output entry
            	// does not fail the whole reply.
            	try
            	{
	            	outData.addDataElementIteratively(addedOutNames[i], addedOutValues[i] );
logger.debug(addedOutNames[i] + " : " + addedOutValues[i]);
            	}
            	catch (Exception e)
            	{
            		logger.info("Could not add element: " + addedOutNames[i]);
            	}
            }
logger.debug("finished adding values");

            /*
             * If this was a reversal, then we should return 0 to the remote site
             */
            if (isReversal)
            {
logger.debug("setting script-count to 0");
            	// For reversals these fields are forced to zero or empty, whatever the server
            	// returned.
            	outData.addContainedDataElement ("SC", "0");
            	outData.addContainedDataElement ("RC", "0");
            	outData.addContainedDataElement ("BENDTE", "0");
            	outData.addContainedDataElement ("BENTY", "");
            	outData.addContainedDataElement ("SP", "");
            }

            /*
             * finally write the data and return it
             */
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            OutputStreamWriter writer = new OutputStreamWriter(bout);
            // The reply is written in the fixed-length layout defined by outMap.
            outData.writeToFixedLength(writer);


            writer.flush();
            writer.close();
            return  bout.toByteArray();
		}
		catch (Exception e)
		{
			logger.error("Original output: " + new String(transActionOutputBytes),e);
			throw e;
		}
	}

	public byte[] mk_transformOutput(byte[] transActionOutputBytes) throws Exception
	{
		String result = null;
		// Only the first occurrence of each tag is used. The result is the DATA1 content followed
		// by the DATA2 content with surrounding whitespace trimmed, and the status is only logged;
		// for example <DATA1>AB</DATA1><DATA2> CD </DATA2> gives "ABCD".
		String xmlResult = new String(transActionOutputBytes);
		try
		{
			
			int data1StartIndex = -1;
			int data1StopIndex = -1;
			int data2StartIndex = -1;
			int data2StopIndex = -1;
			int statusStartIndex = -1;
			int statusStopIndex = -1;
			
			if ((data1StartIndex = xmlResult.indexOf(DATA1)) == -1)
			{
				throw new Exception ("DATA1 tag not in result");
			}
			if ((data1StopIndex = xmlResult.indexOf(DATA1_)) == -1)
			{
				throw new Exception ("DATA1 end tag not in result");
			}
			if ((data2StartIndex = xmlResult.indexOf(DATA2)) == -1)
			{
				throw new Exception ("DATA2 tag not in result");
			}
			if ((data2StopIndex = xmlResult.indexOf(DATA2_)) == -1)
			{
				throw new Exception ("DATA2 end tag not in result");
			}
			if ((statusStartIndex = xmlResult.indexOf(STATUS)) == -1)
			{
				throw new Exception ("STATUS tag not in result");
			}
			if ((statusStopIndex = xmlResult.indexOf(STATUS_)) == -1)
			{
				throw new Exception ("STATUS end tag not in result");
			}
			
			String status = xmlResult.substring(statusStartIndex+STATUS.length(),statusStopIndex);
			String data1Data = xmlResult.substring(data1StartIndex+DATA1.length(),data1StopIndex);
			String data2Data = xmlResult.substring(data2StartIndex+DATA2.length(),data2StopIndex).trim();
			
			result = data1Data + data2Data;

			if (logger.isDebugEnabled())
			{
				logger.debug("Status = " + status + ", Data1 = " + data1Data + ", Data2 = " + data2Data);
			}
			
		}
		catch (Exception ee)
		{
			logger.error("mk_transformOutputerror: " + ee.toString() + "," + xmlResult,ee);
			// Rethrown with only the message text, so the stack trace survives only in the log
			// line above.
			throw new Exception(ee.toString());
		}
		return result.getBytes();
	}
	byte[] getMkErrorString(Exception e)
	{
String result = null;
		MediposHeaders mediposHeaders		= (MediposHeaders) iHeader;
		try
		{
// Layout: "MEDIPOS ", response code, system level, date yyyyMMdd, time HHmmss, member number
// padded to 19, error code 0526, 15 zeros and spaces, then the script number. Saved CDTE and CTME
// take precedence over the current time.
DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
DateFormat timeFormat = new SimpleDateFormat ("HHmmss"); 
java.util.Date now = java.util.Calendar.getInstance().getTime();
		
			StringBuffer sb = new StringBuffer ("MEDIPOS ");
			// If setIncommingData stopped before setting them, responseTransactionCode and
			// scriptNumber are appended by StringBuffer as the text "null".
			sb.append(mediposHeaders.responseTransactionCode);
			sb.append(mediposHeaders.systemLevel);
			sb.append(cdte != null ? cdte : dateFormat.format(now));
			sb.append(ctme != null ? ctme : timeFormat.format(now));
			sb.append(FixedLengthConversion.fillString(mediposHeaders.memberNumber,19," "));
			sb.append(MediposHeaders.ERRORCODE);
			sb.append("000000000000000             ");  // 15 zeros followed by spaces
			sb.append(mediposHeaders.scriptNumber);

			result = sb.toString();
			logger.debug("MkError: " + result);


		}
		catch (Exception e1)
		{
			// If building the reply fails, a short error text is returned instead; the original
			// exception is logged in either case.
			result = " error: " + InterfaceClientServer.exceptionDetails(e1);
			logger.error(result,e1);
		}
		logger.error(InterfaceClientServer.exceptionDetails(e),e);
		return result.getBytes();
	}

	
	
	
}
