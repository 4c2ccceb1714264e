/*
 * Forwards each command it is given as the body of an HTTP POST to one endpoint fixed at
 * construction, and returns the reply body as bytes. The URL is built from the server, the port
 * and a path taken from the first additional argument. One HttpClient and one Cmd are created in
 * the constructor and reused for every call. closeUp runs the parent's close and then shuts the
 * client's connection manager down.
 */
package MelvaRo.TcpPool.Connectors.webservice;

import MelvaRo.TcpPool.TCPIPClient;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;

public class HTTPPostConnector extends TCPIPClient {

    static final Logger logger = Logger.getLogger(HTTPPostConnector.class);

    Long connectionTimeout = null;
    List<String> additionalArguments = null;

    String uri = null;

    HttpClient httpclient = null;

    Cmd cmd = null;
    
    /**
     * additionalArguments must hold at least one element; its text is appended directly after the
     * port, so it supplies its own leading slash. server and port are stored in fields inherited
     * from the parent.
     */
    public HTTPPostConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
        super();
        
        this.server = server;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.additionalArguments = additionalArguments;

        uri = this.additionalArguments.get(0);
        httpclient = new DefaultHttpClient();
        
        cmd = new Cmd();
        isOpen = true;
    }

    /**
     * Requests go through HttpClient rather than a socket owned here, so setting a timeout is
     * ignored and the getter reports -1.
     */
    @Override
    public void setSoTimeout(int soTimeOut) { }

    @Override
    public int getSoTimeOut() {
        return -1;
    }

    @Override
    public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {
        // Command bytes and reply text are converted with the platform default charset in both
        // directions.
        String inputData = new String(bCommand);

        String url = "http://" + server + ":" + port + uri;

        if (url == null) {
            throw new Exception("Endpoint not setup");
        }

        logger.debug("HTTP URL: " + url);
        logger.info("HTTP URL: " + url);
        
        // Every request carries the fixed SOAPAction value TRAFHTTP, whatever the command holds.
        String response = cmd.callWebService(url, "TRAFHTTP", httpclient, inputData);

        logger.debug("RESPONSE: " + response);
        
        return response.getBytes();
    }

    @Override
    public void closeUp() {
        super.closeUp();
        
        httpclient.getConnectionManager().shutdown();
    }
    
    /**
     * Returns the trimmed text between the first "<tag>" and the first "</tag>", both searched
     * from the start of xmlData, and throws if either is absent. For tag ID and "<ID> 7 </ID>" it
     * gives "7".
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
