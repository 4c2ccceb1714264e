/*
 * Sends one length-prefixed request over the connection held by TCPIPClient and reads back a
 * length-prefixed reply. The request is written as the setupHeader bytes followed by the command
 * and then flushed. The first HEADER_LENGTH bytes of the reply are parsed as a decimal byte count,
 * and exactly that many bytes are then read and returned.
 */
package MelvaRo.Solutio;

import MelvaRo.InterfaceClient.InterfaceClientServer;
import MelvaRo.TcpPool.TCPIPException;

import java.util.List;

import org.apache.log4j.Logger;

public class MhrsConnector extends TCPIPClient {

    static final Logger logger = Logger.getLogger(MhrsConnector.class);

    public MhrsConnector(){
        
    }

    public MhrsConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
        super(server, port.intValue(), connectionTimeout.longValue(), additionalArguments);
        logger.debug("Creating CobolConnector Instance");
    }

    @Override
    public byte[] doHP_XML_RPC(byte[] bCommand) throws java.lang.Exception {
        try {
            byte[] dataRead = null;
            // put the length header in front of the command
            byte[] dataLength = setupHeader(bCommand.length);

            // OK Now send it off.
            lastTimeAccessed = System.currentTimeMillis();
            out.write(dataLength, 0, dataLength.length);
            logger.debug(new String(bCommand));
            out.write(bCommand, 0, bCommand.length);
            out.flush();

            logger.debug("Done Flush9");

            // the response starts with a 9 character length prefix
            byte[] dataReadLength = readData(HEADER_LENGTH);
            
            logger.debug("Header Length >> " + new String(dataReadLength) );
            // A non-numeric prefix throws NumberFormatException, which reaches the catch like any
            // I/O error.
            int bytesToRead = Integer.parseInt(new String(dataReadLength));
            if (bytesToRead < 0) {
                throw new java.io.IOException("Invalid response length " + bytesToRead);
            }
            
            dataRead = readData(bytesToRead);

            logger.debug("DataRead >> " + new String(dataRead));

            return dataRead;

        } catch (Exception e) {
            // lastTimeAccessed is set just before the write, so hpTime covers sending and waiting
            // up to the failure.
            long hpTime = System.currentTimeMillis() - lastTimeAccessed;
            // Any failure closes the connection before the error is logged and rethrown as
            // TCPIPException with the original as cause.
            closeUp();
            String dStr = "RPC Error. " + "Time spend on transaction = " + hpTime + " ms. Exception = ";
            if (logger.isDebugEnabled()) {
                logger.debug(dStr + InterfaceClientServer.exceptionDetails(e));
            }
            logger.error(dStr + e.toString(), e);

            //throw Exception wrapped in our own,
            throw new TCPIPException(dStr + e.toString(), e);

        }

    }
}
