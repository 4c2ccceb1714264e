package MelvaRo.Generic;

import MelvaRo.InterfaceClient.DestinationXref;
import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;
import MelvaRo.InterfaceClient.TransactionXref;
import MelvaRo.Utils.UniqueIdGenerator;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import org.apache.log4j.Logger;

/** 
 * Example xml transaction.
 * <pre>
 * Both in and out messages are xml tagged.
 *
 * NOTE: Transaction Errors leave the intreface as success. The ERROR tag in output will contain the data
 *</pre>
 */
public class GenTransaction extends InterfaceTransaction {
    /**
     * Create logger for GenTransaction 
     */

    public static final Logger logger = Logger.getLogger(GenTransaction.class);
    /**
     * Store GuId from request
     */
    String guId=null;
    /**
     * Store App Name from request 
     */
    String appName=null;
    /**
     * Store client date/time from request
     */
    String clientDate=null;
    
    /**
     * Store Pool from request 
     */
    String pool=null;    
    
    /**
     * Store WebUrl from request 
     */
    String webUrl=null;
    
    /**
     * Store SoapAction from request 
     */
    String soapAction=null;
    
    /**
     * Store source from request
     */
    String source=null;
    /**
     * Store destination from request
     */
    String destination = null;
    /**
     * Transaction name from request
     */
    String transTpe = null;
    /**
     * Set only on the TQ-FUNCTION path of setTransactionType. Otherwise it stays null and is sent
     * as the text "null" in CLASS_NAME.
     */
    String className = null;
    /**
     * Transaction sequence number from request
     */
    String transactionNumber = null;
    /** 
     * Save transaction time stamp from request
     */ 
    String timeStamp = null;      
    /**
     * Save internal data from request 
     */
    protected String data = null;
    
    /**
     * Storage for error code reported in output
     */
    String errCode = null;

    /**
     * True only when the request had no TPE tag and TQ-FUNCTION was read instead. It skips the
     * function access check and leaves TPE out of the reply.
     */
    boolean useTqFunction = false;
    /**
     * True if function is a handshake function.  When input is ping, 
     * the input is routed to output.
     */
    boolean isPingOrHandshakeFunction = false;
    /** 
     * date format for output 
     */ 
    protected SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    
    /**
     * Buffer used to build output message.
     */ 
    StringBuffer dataOut = new StringBuffer();
    
    /**
     * Constructor to call super
     * <pre>
     * The request data is unpacked by parse method unless it is a ping or handshake packet
     * </pre>
     * @param requestData transaction input
     * @param iHeader InterfaceHeader instance
     * @param parent InterfaceClientThread instance
     * @throws Exception when a required tag is missing in the XML data
     */

    public GenTransaction(byte[] requestData, InterfaceHeader iHeader,InterfaceClientThread parent)
throws Exception {
        super(requestData,iHeader,parent);
        // Decoded with the platform default charset.
        String trxData = new String(requestData);
        // When isPingOrHandshake returns true it has already copied the input to output, so a
        // non-XML packet is answered without parsing.
        if (!isPingOrHandshake()){          // ping packet not xml
            parse(trxData);
        }
        trxData=null;
    }   
    public String getAppName(){
        return appName;
    }
    public void setAppName(String application){
        appName = application;
    }
    public String getClientDate(){
        return clientDate;
    }
    public void setClientDate(String clientDate){
        this.clientDate = clientDate;
    }    
    /**
     * Getter for source
     * @return source
     */
    public String getSource(){
        return source;
    }
    /**
     * Getter for destination
     * @return destination 
     */
    public String getDestination(){
        return destination;
    }
    /**
     * Unique Identification - GuId 
     */
    public String getGuId(){
        return guId;
    }
    public void setGuId(String guId){
        this.guId = guId;
    }     
    /**
     * Getter for transaction number
     * @return transactionNumber 
     */
    public String getTransactionNumber(){
        return transactionNumber;
    }
    /**
     * Getter for errCode
     * @return errCode 
     */
    public String getErrCode(){
        return errCode;
    }
    /** 
     * Does xref function check (i.e. function valid and user has access)
     *
     * @throws MelvaRo.InterfaceClient.TransactionException if  transTpe 
     * or destination is invalid
     */
    
    public void validTransactionType()throws TransactionException{
        // The transaction table is needed only when a TPE was given; TQ-FUNCTION requests are
        // checked against destinations alone.
        if(InterfaceClientServer.destinationXRef==null || (!useTqFunction && InterfaceClientServer.transactionXRef==null)){
            throw new TransactionException("No Transactions or destinations set");
        }
        DestinationXref dXref = InterfaceClientServer.destinationXRef.get(destination);
        if(dXref==null){
            throw new TransactionException("Invalid  destination "+destination);
        }                
        if(useTqFunction) return;               // no function flags to check!
        TransactionXref tXref = InterfaceClientServer.transactionXRef.get(transTpe);                                        
        if(tXref==null){
            throw new TransactionException("Invalid  Transaction "+transTpe);
        }
        // Set before the access check, so it keeps its value even when access is then denied.
        isPingOrHandshakeFunction = tXref.isPingOrHandshake;            
        logger.debug("Transaction isPingOrHandshake = " + isPingOrHandshakeFunction);
        // Access needs at least one bit shared by the function number and the destination mask.
        // For example, 4 & 6 = 4 passes and 4 & 3 = 0 is denied. A result whose only shared bit is
        // bit 63 is negative and is also denied.
        long res = tXref.functionNo & dXref.functionMask;
        if(res < 1L){
            throw new TransactionException("Function access denied for "+destination+" transaction : "+transTpe);
        }        
        return;
    }    
    public boolean isPingOrHandshakeFunction(){
        return isPingOrHandshakeFunction;
    }    
    /** For PING or handshake return true and set output bytes from ping message
     * @return true if the input does not start with '&lt;'
     */
    
    public boolean isPingOrHandshake(){
        byte[] inputData = getTransActionInputBytes();
        // Input must hold at least one byte; an empty array throws here.
        if (inputData[0] != '<') {
            setTranformedOutputBytes(inputData);
            return true;
        }else{
            return false;   // not a ping packet
        }
    }
    
    /** 
     * used to get content for <tag>content</tag>
     * @param tag 
     * @param xmlData data containing XML
     * @return string containing content
     * @throws Exception if no start or end tag found
     */
    public String getContent(String tag,String xmlData) throws Exception{
        String startTag = "<"+tag+">";
        String endTag = "</"+tag+">";
        // Only the first start tag and the first end tag count. If the end tag comes before the
        // start tag, substring throws.
        int start = xmlData.indexOf(startTag);
        if(start==-1){
            throw new Exception("Start tag for "+tag+" not found");
        }
        start += startTag.length();
        int stop =xmlData.indexOf(endTag);
        if(stop==-1){
            throw new Exception("End tag for "+tag+" not found");
        }
        // Surrounding whitespace is trimmed: "<SEQ> 12 </SEQ>" gives "12".
        return xmlData.substring(start ,stop).trim();        
    }
    /**
     * Get all contents from xml data and set fields in object 
     * source,destination,guId,appName,clientDate,pool,webUrl,soapAction,transTpe,
     * transactionNumber,timeStamp and data
     * @param xmlData
     * @throws Exception when a required tag is missing; a missing TPE tag is only
     * accepted when TQ-FUNCTION may be used instead
     */
    public void parse(String xmlData) throws Exception{
    	// SRC and DST are required; a missing one aborts the parse.
    	source = getContent("SRC",xmlData);
    	destination = getContent("DST",xmlData);
        try{
	    	// Optional tag: a missing or blank value ends as null. Inner spaces become
	    	// underscores, so "a b" gives "a_b".
	    	guId = getContent("GUID",xmlData); 
	    	if(guId.trim().equalsIgnoreCase("")){
	    		guId = null;
	    	}
	    	if(guId.contains(" ")){
	    		guId = guId.replaceAll(" ",  "_");
	    	}
    	}catch(Exception e){
    		guId = null;
    	}
        
        try{
	    	appName = getContent("AppName",xmlData); 
	    	if(appName.trim().equalsIgnoreCase("")){
	    		appName = null;
	    	}
	    	if(appName.contains(" ")){
	    		appName = appName.replaceAll(" ",  "_");
	    	}
    	}catch(Exception e){
    		appName = null;
    	}  
        
        //--- client date ---
        try{
	    	clientDate = getContent("ClientDate",xmlData); 
	    	if(clientDate.trim().equalsIgnoreCase("")){
	    		clientDate = null;
	    	}
	    	if(clientDate.contains(" ")){
	    		// Here spaces become dots, so "d t" gives "d.t".
	    		clientDate = clientDate.replaceAll(" ",  ".");
	    	}
    	}catch(Exception e){
    		clientDate = null;
    	}                                    
        //--- pool information etc.           
        try{
             // The three tags are all-or-nothing: if any one is missing, all three are null.
             pool = getContent("POOL",xmlData); 
             webUrl = getContent("URL",xmlData); 
             soapAction = getContent("SOAPACTION",xmlData); 
              
        }catch(Exception e){
             pool = null;
             webUrl=null;
             soapAction=null;
        }      
        
        try{
            transTpe = getContent("TPE",xmlData);
        }catch(Exception e){
            logger.debug("InterfaceClientServer.useTqFunctionIfNoTpe " + InterfaceClientServer.useTqFunctionIfNoTpe);
            // Without the fallback flag, the missing-TPE exception is rethrown unchanged.
            if(!InterfaceClientServer.useTqFunctionIfNoTpe)throw e;
            transTpe = getContent("TQ-FUNCTION",xmlData);
            useTqFunction = true;
        }
        // SEQ, TME and DATA are required.
        transactionNumber = getContent("SEQ",xmlData);
        timeStamp = getContent("TME",xmlData);
        data = getContent("DATA",xmlData);
    }         
    /** 
     * Tranform input data to wellform xml for mhg
     * <pre>
     * Tags specific to mhg are added!
     * </pre>
     * @throws Exception 
     * @see MelvaRo.InterfaceClient.InterfaceTransaction#transformInput(byte[])
     */
    public byte[] transformInput(byte[] transactionsInput) throws Exception{ 
        logger.debug("INPUT " + new String(transactionsInput));
        // Capacity is the input length plus 512 for the added header tags.
        StringBuffer sb = new StringBuffer(transactionsInput.length+512);
        sb.append("<doc>");
            sb.append(taggedString("CLM_SOURCE",source));                
            // setHeaderType must have run first, since it passes the destination environment to
            // setEnvString.
            sb.append(taggedString("CLM_DEST",iHeader.getEnvString()));                
            sb.append(taggedString("CLM_TRX_ID",transactionNumber));      
            // Stays "NOT_FOUND" when the account lookup fails. The error is logged and the request
            // still goes out.
            String mhgAccountName = "NOT_FOUND";
            try{
                mhgAccountName = InterfaceClientServer.getEnvironmentMhgAccount(iHeader.getEnvString());
            }catch(Exception e){
                logger.error(InterfaceClientServer.exceptionDetails(e),e);
            }                            
            sb.append(taggedString("CLM_ACCOUNT",mhgAccountName));
            // transactionType and className come from setTransactionType, which must run before
            // this.
            sb.append(taggedString("TQ-FUNCTION",transactionType));
            sb.append(taggedString("CLASS_NAME",className));
            // These tags are forwarded only when all three were present in the request.
            if(pool!=null && webUrl!=null && soapAction!=null){
            	sb.append(taggedString("POOL",pool));
            	sb.append(taggedString("URL",webUrl));
            	sb.append(taggedString("SOAPACTION",soapAction));
            }
          // add default USER-ID when the data has none
          try{
            // The default USER-ID is added only when DATA has no USER-ID element. It is placed
            // before DATA's content.
            getContent("USER-ID",data);            
          }catch(Exception e){
              sb.append(taggedString("USER-ID", InterfaceClientServer.tradingPartner));
          }
            UniqueIdGenerator generator = UniqueIdGenerator.getInstance();
            String id = generator.getId();
            // The generated id is kept on transactionDetails as well as sent in the request.
            transactionDetails.claimAuthNo = id;
            sb.append(taggedString("CLAIM-AUTH-NO", id));            
            sb.append(data);
        sb.append("</doc>");
        logger.debug("*** transformed input *** "+sb.toString());
        // Encoded with the platform default charset.
        return sb.toString().getBytes();
    }    
    
    /**
     * Use doRpcTransaction in InterfaceTransaction to process bytes
     * @param transactionsInput
     * @param connectorID
     * @return output
     * @throws Exception
     */
    public byte[] processTransaction(byte[] transactionsInput,String connectorID) throws Exception{
        return doRpcTransaction(transactionsInput,parent.socket,connectorID,false);
    }
    /** 
     * useful method to tag a string
     * @param tag
     * @param data
     * @return "&lt;tag&gt;+data+&lt;/tag&gt;"
     */
    String taggedString(String tag, String data){
        // Data is not escaped, and null data appears as the text "null".
        StringBuffer taggedSb = new StringBuffer();      
        taggedSb.append("<"+tag+">");
        taggedSb.append(data);
        taggedSb.append("</"+tag+">");
        return taggedSb.toString();
    }   
    
    static String ERR_STR = "ERROR-MESSAGE-AREA"; 
    
    /**
     * Replaces everything from the first tag to the last closing tag with a single tag. That tag
     * holds the trimmed content of the first pair: "a<X> m </X>b" gives "a<X>m</X>b". pos1 steps
     * back over '<' and pos2 steps past '>'.
     */
    String getTrimmedErrorString(String strTransactionsOutput,boolean singleTagOnly) throws Exception{
        String errStr = taggedString(ERR_STR, getContent(ERR_STR,strTransactionsOutput).trim());
        int pos1 = strTransactionsOutput.indexOf(ERR_STR)-1;
        int pos2 = strTransactionsOutput.lastIndexOf(ERR_STR) + ERR_STR.length()+1;
        String dStr1 = strTransactionsOutput.substring(0,pos1);
        String dStr2 =strTransactionsOutput.substring(pos2);
        return dStr1+errStr+dStr2;
    }  
    static String START_TAG = "<"+ERR_STR+">";
    static int START_TAG_LENGTH = START_TAG.length();
    static String END_TAG = "</"+ERR_STR+">";
    static int END_TAG_LENGTH = END_TAG.length();
    static final String XML_CHAR_START = "&#";
    static final String XML_CHAR_END = ";";
    
    /**
     * Trims the content of every ERROR-MESSAGE-AREA tag
     */
    String getTrimmedErrorString(String strTransactionsOutput) throws Exception{
        StringBuffer sb = new StringBuffer();        
        int pos1 = Math.max(-1,strTransactionsOutput.indexOf(START_TAG));
        int pos2 = Math.max(-1,strTransactionsOutput.indexOf(END_TAG));
        int start = 0;
        String dStr1 = "";
        String dStr2 ="";
        String dStr3 = "";
        // return if no error string
        if(pos1==-1) return strTransactionsOutput;
        
        // Each pass copies the text from the previous end tag through the next start tag, then the
        // trimmed content. For example, "<X> a </X>y<X> b </X>" becomes "<X>a</X>y<X>b</X>".
        while(pos1 !=-1 && pos2 !=-1){
            pos1 +=START_TAG_LENGTH;            // add tag length!
            dStr1 = strTransactionsOutput.substring(start,pos1);            
            dStr2 = strTransactionsOutput.substring(pos2) ;
            dStr3 = strTransactionsOutput.substring(pos1,pos2).trim();
            sb.append(dStr1);
            sb.append(dStr3);
            pos1 = Math.max(-1,strTransactionsOutput.indexOf(START_TAG,pos2));
            start = pos2;
            if(pos1==-1){
                pos2 = -1;
            }else{
                pos2 =  Math.max(-1,strTransactionsOutput.indexOf(END_TAG,pos1)) ;    
            }
        }
        // dStr2 is the tail from the last end tag onward, closing tag included.
        sb.append(dStr2);
        return sb.toString();
    }
    /** 
     * Replace all characters enclosed within xmlSpecialStart and xmlSpecEnd markers with replacementChar
     * @param xmlData input
     * @param xmlSpecialStart ie: "&#"
     * @param xmlSpecEnd i.e. ";" 
     * @param replacementChar i.e. " ",if equals "*" then interpret numeric value as ASCII character!
     * @return data with replacements
     * @throws Exception
     */
    public String removeSpecialXmlCharcters(
    		String xmlData,
    		String xmlSpecialStart,
    		String xmlSpecEnd,
    		String replacementChar          
    		) 
    throws Exception{
    	// Everything from the start marker to the next end marker is replaced, so "&lt" also
    	// matches a longer name such as "&ltx;".
    	int start = xmlData.indexOf(xmlSpecialStart);       
        if(start<0) return xmlData;
        StringBuffer sb = new StringBuffer(xmlData);
        int end = -1;
        int dInt = -1;
        while(start > -1){
            end = sb.toString().indexOf( xmlSpecEnd , // The String to find
            		start); // where to start looking 
            if(end<0) break;                        // no end marker: leave the rest as it is
            String dStr = sb.substring(start+1,end);
            // This skips two characters after start, matching the "&#" marker. For other markers
            // the text is read only when replacementChar is "*".
            dStr = dStr.substring(1,dStr.length());
            String dStr2 = " ";
            
            if(replacementChar.equals("*")){
                try{
                    // Decimal only: "&#66;" gives 'B'. A hex or non-numeric value is logged and
                    // replaced by one space. The cast keeps only the low 16 bits.
                    dInt = Integer.parseInt(dStr);
                    Character dChar = new Character((char)dInt);
                    dStr2 = new String(dChar.toString());
                }catch(Exception e){
                    logger.error(e.getMessage(),e);
                }
            }else{
                dStr2 = replacementChar;
            }
            sb.replace(start,end+1,dStr2);
            // The search restarts from the beginning, so a replacement that forms a new marker is
            // replaced again: "&#38;#66;" ends as "B".
            start = sb.toString().indexOf( xmlSpecialStart);
            
        }                
        return sb.toString();    
    }
    public String removeSpecialXmlCharcters(String xmlData) throws Exception{
        return removeSpecialXmlCharcters(xmlData,
                                        "&#",";","*");
    }
    /** 
     * Converts all special characters with their Java ASCII equivalent <br />
     * <ul>
     * <li>&amp;#nn; --> character with code nn
     * <li>&amp;lt; --> <
     * <li>&amp;gt; --> >
     * <li>&amp;amp; --> &
     * <li>&amp;quot; --> "
     * <li>&amp;apos; --> ' 
     * </ul>  
     * @param xmlData packet to be converted
     * @return converted packet
     * @throws Exception if the format is not valid
     */
    public String removeAllSpecialXmlCharcters(String xmlData) throws Exception{
        // Order matters. "&#" goes first, and "&amp" runs after "&lt" but before "&gt", "&quot"
        // and "&apos". So "&amp;quot;" ends as a quote, while "&amp;lt;" stays "&lt;".
        if(logger.isDebugEnabled()) logger.debug("Input XML:"+xmlData);
        xmlData = removeSpecialXmlCharcters(xmlData,"&#", ";", "*");
        xmlData = removeSpecialXmlCharcters(xmlData,"&lt", ";", "<");
        xmlData = removeSpecialXmlCharcters(xmlData,"&amp", ";", "&");
        xmlData = removeSpecialXmlCharcters(xmlData,"&gt", ";", ">");
        xmlData = removeSpecialXmlCharcters(xmlData,"&quot", ";", "\"");
        xmlData = removeSpecialXmlCharcters(xmlData,"&apos", ";", "'");
        if(logger.isDebugEnabled()) logger.debug("Converted XML:"+xmlData);
        return xmlData;
    }    
    /* Source and destination are swapped in the output packet
     * compared to the request.
     */
    public byte[] transformOutput(byte[] transactionsOutput) throws Exception{
        // Success code; translateException sends "001" instead.
        errCode = "000";
        dataOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        dataOut.append("<RSP>");
        dataOut.append(taggedString("SRC",destination));
        dataOut.append(taggedString("DST",source));    
        // With TQ-FUNCTION the reply has no TPE tag.
        if (!useTqFunction) {
        	dataOut.append(taggedString("TPE",transTpe));    
        }
        dataOut.append(taggedString("SEQ",transactionNumber));    
        // Server time when the reply is built, not the request's TME.
        String dStr = timeFormat.format(Calendar.getInstance().getTime());				
        dataOut.append(taggedString("TME",dStr));    
        dataOut.append(taggedString("ERR",errCode));    
        dataOut.append(taggedString("MSG","")); 
        String dStr2 = new String(transactionsOutput);
        // Uses the overridable one-argument form, so subclasses can leave character references
        // undecoded.
        String strTransactionsOutput = removeSpecialXmlCharcters(dStr2);
        String dataOutWithTrimmedErrorString = getTrimmedErrorString(strTransactionsOutput);
          // DATA content is not escaped, so the processed output is embedded as markup.
          dataOut.append(taggedString("DATA",dataOutWithTrimmedErrorString));
        dataOut.append("</RSP>");
        return dataOut.toString().getBytes(StandardCharsets.UTF_8);
    }
        
    public byte[] translateException(Exception e){
        // A fresh buffer discards anything a failed transformOutput already appended.
        dataOut = new StringBuffer();
        errCode = "001";
        dataOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        dataOut.append("<RSP>");
        dataOut.append(taggedString("SRC",destination));
        dataOut.append(taggedString("DST",source));       
        if (!useTqFunction) {
        	dataOut.append(taggedString("TPE",transTpe));    
        }
        dataOut.append(taggedString("SEQ",transactionNumber));                        
        String dStr = timeFormat.format(Calendar.getInstance().getTime());
        dataOut.append(taggedString("TME",dStr));
        dataOut.append(taggedString("ERR",errCode));
        dataOut.append(taggedString("MSG","ERROR: Communication error while processing transaction")); 
        // A null exception message appears as the text "null".
        dataOut.append(taggedString("DATA",e.getMessage()));               
        dataOut.append("</RSP>");
        return dataOut.toString().getBytes(StandardCharsets.UTF_8);
    } 
    
    public void preTransactionDebugInfo(){
        return;
    }
    
    public void postTransactionDebugInfo(){
        return;
    }
    /**
     * Set string holding transaction name; needed if using tqfunction definitions
     * <p> "iHeader.transactionType" must be set!
     * @throws Exception
     */
    public void setTransactionType()throws Exception{
    	if(InterfaceClientServer.transactionXRef!=null){
    		TransactionXref tXref = InterfaceClientServer.transactionXRef.get(transTpe);
    		if(tXref==null){
    			// An unknown transaction name is accepted only on the TQ-FUNCTION path.
    			if(!useTqFunction){
    				throw new TransactionException("Invalid transaction: "+transTpe);
    			}
    			transactionType = transTpe;                                         
    			//need to get assocaited className
    			Map.Entry<String,String> tqClassEntry = InterfaceClientServer.tqFunctionXRef.get(transactionType);
    			logger.debug("TransactionType: " + transactionType);
    			try{
    				// When the lookup gives no entry, the catch stores the text "null".
    				className = tqClassEntry.getValue();
    			}catch(Exception e){
    				className = "null";
    			}
    		}else{
    			transactionType = tXref.mhgFunction;
    		}
    	}else{
    		// Without a transaction table, the request's name is used as is.
    		transactionType = transTpe;                     
    	}
    	iHeader.setTransActionType(transactionType);        
    }    
    /**
     * Set string holding destination name; needed if using tqfunction definitions
     * <p> "iHeader.EnvString" is set here
     * @throws Exception if destination is not found in destinationXRef
     */
    public void setHeaderType()throws Exception{
        String dest = null;
        if(InterfaceClientServer.destinationXRef!=null){
            DestinationXref dXref = InterfaceClientServer.destinationXRef.get(destination);
            if(dXref==null){
                throw new TransactionException("Invalid destination: "+destination); 
            }
            dest = dXref.mhgEnv;
        }else{
            // Without a destination table, the request's destination is used as the environment.
            dest = destination;
        }
        iHeader.setEnvString(dest);
    }    
}
