/*
 * TCP client for the PPN link that sends one request and reads one reply per call. doHP_XML_RPC
 * writes a length header built by setupHeader, then the payload, and flushes. It then reads a
 * fixed-length decimal length header and exactly that many bytes of reply.
 */
package MelvaRo.ppn;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPException;

import java.util.List;

import org.apache.log4j.Logger;

public class PpnConnector extends TCPIPClient
{
    static final Logger logger = Logger.getLogger(PpnConnector.class);

    public PpnConnector()
    {
                super();
    }

    public PpnConnector(String server,
                            Integer port,Long connectionTimeout,
                            List<String> additionalArguments) throws Exception
    {
        super(server,port,connectionTimeout,additionalArguments);
        logger.debug("Creating CobolConnector Instance");
    }

    public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception
    {
        try
        {
            byte[] dataRead = null;
            byte[] dataLength = setupHeader(bCommand.length);

            // Stamped before writing, so the elapsed time logged on failure covers the whole
            // exchange.
            lastTimeAccessed = System.currentTimeMillis();
            out.write(dataLength,0,dataLength.length);

            logger.debug(new String(bCommand) );
            out.write(bCommand,0,bCommand.length);
            out.flush();
            logger.debug("Done Flush9");

            // response starts with a 9 character length header
            byte[]  dataReadLength = readData(HEADER_LENGTH);
            logger.debug("Header Length >> " + new String(dataReadLength) );

            // The header is parsed as a decimal byte count; header text that is not a number
            // throws NumberFormatException, which the catch below handles.
            int bytesToRead = Integer.parseInt(new String(dataReadLength) );
            dataRead = readData(bytesToRead);
            logger.debug("DataRead >> " + new String(dataRead) );

            return dataRead;
        }
        catch (Exception e)
        {
            // Any failure closes the connection with closeUp, logs full details only at debug
            // level, and rethrows the cause wrapped in a TCPIPException.
            long hpTime = System.currentTimeMillis() - lastTimeAccessed;
            closeUp();
            String dStr = "RPC Error. Time spend on transaction = "
                    + hpTime + " ms. Exception = ";

            if (logger.isDebugEnabled())
                logger.debug(dStr + InterfaceClientServer.exceptionDetails(e));

            logger.error(dStr + e.toString(), e);
            throw new TCPIPException(dStr + e.toString(),e);
        }
    }
}
