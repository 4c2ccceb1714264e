package MelvaRo.Generic;

import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.Utils.FixedLengthConversion;

import org.apache.log4j.Logger;

/** 
 * Fixed length xml transaction.
 * Output is a fixed length message area followed by the cobol data.
 */
public class GenTransactionFixedLength extends GenTransactionNotRemoveXMLChars{
 
    public static final Logger logger = Logger.getLogger(GenTransactionFixedLength.class);
            
    /**
     * Constructor to call super
     * @param requestData transaction input
     * @param iHeader InterfaceHeader instance
     * @param parent InterfaceClientThread instance
     * @throws Exception when a required tag is missing in the request
     */
    public GenTransactionFixedLength(byte[] requestData, InterfaceHeader iHeader, InterfaceClientThread parent) throws Exception{
        super(requestData,iHeader,parent);
    } 

    public byte[] transformOutput(byte[] transactionsOutput) throws Exception {
        String strOutput = new String(transactionsOutput);
        String serviceStatus = getContent("serviceStatus",strOutput);
        errCode = getContent("code",serviceStatus);
        // The message is padded with zeros to 4 characters, then fixedString sets its width to 80.
        String message = FixedLengthConversion.paddWithZeros(getContent("messages",serviceStatus), 4);
        String cobolData = getContent("cobolData",strOutput);
        // The reply is a 4-character code and an 80-character message, followed directly by the
        // cobol data.
        dataOut.append(getMessageArea(errCode,message));
        dataOut.append(cobolData);
        // Encoded with the platform default charset, not UTF-8.
        return dataOut.toString().getBytes();
    }
    private String getMessageArea(String error,String message){
        return fixedString(error,4)+fixedString(message,80);
    }
    
    public byte[] translateException(Exception e) {
        dataOut.append(getMessageArea("9999","Traffic Exception: check logfiles for details"));       
        return dataOut.toString().getBytes();   
    }
    public String fixedString(String s,int finalLength){
        // Longer strings are cut and shorter ones padded with spaces: ("12", 4) gives "12  ".
        if(s.length()>finalLength) return s.substring(0,finalLength);
        StringBuffer sb = new StringBuffer(finalLength);
        sb.append(s);       
        for(int i=s.length();i<finalLength;i++){
            sb.append(" ");
        }        
        return sb.toString();            
    }
}
