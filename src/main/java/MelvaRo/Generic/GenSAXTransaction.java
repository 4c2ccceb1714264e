package MelvaRo.Generic;

import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;

/** 
 * Example Sax transaction!  <b>NEEDS TESTING</b> 
 * 
 */
public class GenSAXTransaction extends InterfaceTransaction {
    
    /**
     * Create logger for GenSAXTransaction 
     */
 
    public static final Logger logger = Logger.getLogger(GenSAXTransaction.class);
    
    /**
     * These fields go into the reply, but this class never assigns them. Unset values appear as
     * the text "null".
     */
    String source=null;
    String destination = null;
    String transactionType = null;
    String transactionNumber = null;
    
    String data = null;
    StringBuffer dataOut = new StringBuffer();
    StringBuffer taggedSb = new StringBuffer();
    
    private final SAXParser fParser;    
    
    XmlListenerSaxHandler xmlListenerSaxHandler = null;
    
    /**
     * Constructor Example sax Transaction
     * @param requestData transaction input
     * @param iHeader InterfaceHeader instance
     * @param parent InterfaceClientThread instance
     * @throws Exception if the parser does not take a feature
     */
    public GenSAXTransaction(byte[] requestData, InterfaceHeader iHeader,
            InterfaceClientThread parent) throws Exception
    {
        super(requestData,iHeader,parent);
        // The handler gets this instance and serves as both content handler and error handler.
        xmlListenerSaxHandler = new XmlListenerSaxHandler(this);
        fParser = new SAXParser();
        // External entities and external DTD loading are off, so parsing reads only the request
        // bytes.
        fParser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fParser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        fParser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        fParser.setContentHandler(xmlListenerSaxHandler);
        fParser.setErrorHandler(xmlListenerSaxHandler);
        
    }        
    
    /**
     * No transaction type check is done here
     */
    public void validTransactionType() throws TransactionException{
        return;
    }
    /**
     * Always false for this transaction
     */ 
    public boolean isPingOrHandshakeFunction(){
        return false;
    }
    /** return true if transaction is a ping or handshake packet - 
     * i.e. not starting with a &lt;tag&gt;
     */ 
    public boolean isPingOrHandshake(){
        byte[] inputData = getTransActionInputBytes();
        // Input must hold at least one byte. Anything not starting with '<' is copied to output
        // unchanged and is not parsed.
        if(inputData[0] !='<'){  // just pass to output unaffected
            setTranformedOutputBytes(inputData);
            return true;
        }
        return false;
    }
    /** implementatin if using sax - no transform here as SAX handler does the trick!
     *  
     * @throws Exception SAXException are subclass of Exception!
     */
    public byte[] transformInput(byte[] transactionsInput) throws Exception{
        InputSource source = new InputSource(new ByteArrayInputStream(transactionsInput));
        // The handler callbacks run on this thread before parse returns.
        fParser.parse(source);
        // Returns data as it stands after parsing. This class never assigns data itself, so it
        // stays null unless set through the handler.
        return data.getBytes();
    }
    /** 
     * Does nothing - implemented in the sax handler instance
     */
    public byte[] processTransaction(byte[] transactionsInput,String connectorID) 
    throws Exception 
    {
        return data.getBytes();
    }
    /** 
     * useful method to tag a string
     * @param tag
     * @param data
     * @return "&lt;tag&gt;+data+&lt;/tag&gt;"
     */
    String taggedString(String tag, String data){
        // One buffer is reused per instance. toString copies the text out, so earlier results stay
        // intact.
        taggedSb.setLength(0);
        taggedSb.append("<"+tag+">");
        taggedSb.append(data);
        taggedSb.append("</"+tag+">");
        return taggedSb.toString();
    }
    /** 
     * transformOutput example - note , some tags were not required and are
     * just created NULL
     */
    public byte[] transformOutput(byte[] transactionsOutput) throws Exception{
        dataOut.setLength(0);
        String errCode = "000";
        dataOut.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        // Source and destination swap places in the reply.
        dataOut.append(taggedString("SRC",destination));
        dataOut.append(taggedString("DST",source));
        dataOut.append(taggedString("TPE",transactionType));
        dataOut.append(taggedString("SEQ",transactionNumber));
        dataOut.append(taggedString("ERR",errCode));
        dataOut.append(taggedString("MSG",""));
        // The processed bytes are decoded with the platform default charset, but the whole reply
        // is encoded as UTF-8.
        dataOut.append(taggedString("DATA",new String(transactionsOutput)));
       
        return dataOut.toString().getBytes(StandardCharsets.UTF_8);
    }
    /** Example Error interpretation - not sure what error codes to return from here
     * 
     */
    public byte[] translateException(Exception e){
        return null;
    }
    /**
     * Does nothing in this example
     * @throws Exception
     */
    public void setTransactionType()throws Exception{
        return;
    }
    /**
     * Does nothing in this example
     * @throws Exception
     */
    public void setHeaderType()throws Exception{
        return;
    }
    
    /** Implementation not yet complete.
     *
     */
    public void preTransactionDebugInfo(){
        return;
    }
    /**  Implementation not yet complete.
     *
     */    
    public void postTransactionDebugInfo(){
        return;
    }    
}
