/*
 * Handles commands that carry their own target. Each call reads the URL, the SOAP action and the
 * request body from URL, SOAPACTION and DATA elements in the command, posts the body through Cmd
 * and returns the reply as bytes. A fresh HttpClient is created and shut down inside every call,
 * so no connection state is kept between calls; the constructor only records its arguments.
 */
package MelvaRo.TcpPool.Connectors.webservice;

import MelvaRo.TcpPool.TCPIPClient;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class NewWebServiceConnector extends TCPIPClient {
    static final Logger logger = Logger.getLogger(NewWebServiceConnector.class);

    /**
     * These fields hide the server and port inherited from the parent, so the constructor's values
     * land here and not in the parent's fields.
     */
    String server = null;
    Integer port = null;
    Long connectionTimeout = null;
    List<String> additionalArguments = null;
    
    String serverBase = null;

    public NewWebServiceConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
        super();
        
        this.server = server;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.additionalArguments = additionalArguments;
        isOpen = true;

        logger.debug("Creating WebserviceConnector Instance base = " + serverBase);
    }

    @Override
    public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {
        // The command text is decoded, and the reply later encoded, with the platform default
        // charset.
        String inputData = new String(bCommand);

        String url = getContent("URL", inputData);
        String soapAction = getContent("SOAPACTION", inputData);
        String request = getContent("DATA", inputData);

        if (url != null && soapAction != null) {
            // The client lives only for this request and is shut down once the reply has been
            // read.
            HttpClient httpclient = new DefaultHttpClient();
            
            Cmd cmd = new Cmd();
            
            String response = cmd.callWebService(url, soapAction, httpclient, request);

            // When HttpClient instance is no longer needed,
            // shut down the connection manager to ensure
            // immediate deallocation of all system resources
            httpclient.getConnectionManager().shutdown();
            
            logger.debug("RESPONSE: " + response);
        
            return response.getBytes();
        } else {
            throw new Exception("Endpoint or method not setup");
        }
    }

    /**
     * Returns the trimmed text between the first "<tag>" and the first "</tag>", each searched
     * from the start of xmlData, and throws if either tag is absent.
     */
    String getContent(String tag, String xmlData) throws Exception {
        String startTag = "<" + tag + ">";
        String endTag = "</" + tag + ">";

        int start = xmlData.indexOf(startTag);

        if (start == -1) {
            throw new Exception("Start tag for " + tag + " not found");
        }

        start += startTag.length();

        int stop = xmlData.indexOf(endTag);

        if (stop == -1) {
            throw new Exception("End tag for " + tag + " not found");
        }

        return xmlData.substring(start, stop).trim();
    }
}
