/*
 * Transaction handler that forwards PPN requests over the parent thread's socket. Before sending,
 * transformInput adds account and destination tags carrying the header's environment string ahead
 * of the TQ-FUNCTION element. The reply is returned as received, and every request is treated as a
 * normal function call rather than a ping or handshake.
 */
package MelvaRo.ppn;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.InterfaceClient.InterfaceClientThread;
import MelvaRo.InterfaceClient.InterfaceHeader;
import MelvaRo.InterfaceClient.InterfaceTransaction;
import MelvaRo.InterfaceClient.TransactionException;

import org.apache.log4j.Logger;

public class PpnSendTransaction extends InterfaceTransaction
{
    public static final Logger logger = Logger.getLogger( PpnSendTransaction.class );
    public PpnSendTransaction(byte[] requestData, InterfaceHeader iHeader,
                              InterfaceClientThread parent)
    {
        super(requestData, iHeader, parent);
    }


    public void validTransactionType() throws TransactionException {}

    public boolean isPingOrHandshakeFunction() {return false;}

    /**
     * Return true if these data is a ping request or a handshake ie no function
     * number
     */
    public boolean isPingOrHandshake() { return false; }

    public byte[] transformInput(byte[] transactionsInput) throws Exception
    {
        try
        {
            // Bytes are decoded and later re-encoded with the platform default charset.
            StringBuffer sb = new StringBuffer(  new String(transactionsInput) );

            // Both tags are inserted at the same index with the account tag last, so the result
            // reads CLM_ACCOUNT, CLM_DEST, then TQ-FUNCTION. If TQ-FUNCTION is absent the index is
            // -1 and insert throws; the unchanged input is then returned after logging.
            int functionIndex = sb.toString().indexOf("<TQ-FUNCTION>");
            String dst = taggedString("CLM_DEST",iHeader.getEnvString());
            String accountTag = taggedString("CLM_ACCOUNT",iHeader.getEnvString());

            sb.insert(functionIndex,dst);
            sb.insert(functionIndex,accountTag);
            transactionsInput  = sb.toString().getBytes();

        }
        catch ( Exception e)
        {
            logger.error(  InterfaceClientServer.exceptionDetails(e) , e);
        }
        return transactionsInput;

    }

    /**
     * Wraps data in an opening and closing tag without escaping it.
     */
    String taggedString(String tag,String data)
    {
        StringBuffer taggedSb = new StringBuffer();
        taggedSb.append("<" + tag + ">");
        taggedSb.append(data);
        taggedSb.append("</" + tag + ">");
        return taggedSb.toString();
    }

    public byte[] processTransaction(byte[] transactionsInput, String connectorID) throws Exception
    {
        // Delegates to doRpcTransaction using the owning thread's socket.
        return doRpcTransaction(transactionsInput,parent.socket,connectorID,false);
    }

    public byte[] transformOutput(byte[] transactionsOutput) throws Exception
    {
        return transactionsOutput;
    }

    public byte[] translateException(Exception e)
    {
        return null;
    }
}
