package MelvaRo.Generic;

import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;

import org.apache.log4j.Logger;

/** 
 * Example xml transaction.
 *
 * <B><P>NOTE: THIS CLASS DOES NOT REMOVE SPECIAL XML CHARS</P></B>
 * <pre>
 * input data is assumed to be valid XML data!
 *</pre>
 */
public class GenTransactionNotRemoveXMLChars extends GenTransaction{
    /**
     * Create logger for GenTransactionNotRemoveXMLChars 
     */

    public static final Logger logger = Logger.getLogger(GenTransactionNotRemoveXMLChars.class);

    /**
     * Constructor to call super
     * 
     * @param requestData transaction input
     * @param iHeader InterfaceHeader instance
     * @param parent InterfaceClientThread instance
     * @throws Exception when a required tag is missing in the XML data
     */

    public GenTransactionNotRemoveXMLChars(byte[] requestData, InterfaceHeader iHeader, InterfaceClientThread parent) throws Exception{
        super(requestData,iHeader,parent);
    } 

    /**
     * Leaves XML character references unconverted.
     * @return xmlData unchanged.
     * @throws Exception
     */
    public String removeSpecialXmlCharcters(String xmlData) throws Exception{
        // Only the one-argument form is overridden, so transformOutput passes character references
        // through undecoded. removeAllSpecialXmlCharcters still decodes them, and error-area
        // trimming still applies.
        return xmlData;
    }
}
