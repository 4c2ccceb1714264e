/*
 * Calls a kSOAP web service method named in each command and returns the call's result as bytes.
 * The method runs on an endpoint below a base URL fixed at construction from the server, the port
 * and the first additional argument. Each call reads ENDPOINT and METHOD from the command, appends
 * the endpoint to the base and sends a request object with no parameters.
 */
package MelvaRo.TcpPool.Connectors.webservice;

import MelvaRo.TcpPool.TCPIPClient;

import java.util.List;

import org.apache.log4j.Logger;
import org.ksoap.SoapObject;
import org.ksoap.transport.HttpTransportSE;

public class WebserviceConnector extends TCPIPClient {

    static final Logger logger = Logger.getLogger(WebserviceConnector.class);

    /**
     * These fields hide the server and port inherited from the parent, so the values passed in are
     * kept here.
     */
    String server = null;
    Integer port = null;
    Long connectionTimeout = null;
    List<String> additionalArguments = null;

    String serverBase = null;

    public WebserviceConnector(String server, Integer port, Long connectionTimeout, List<String> additionalArguments) throws Exception {
        super();

        this.server = server;
        this.port = port;
        this.connectionTimeout = connectionTimeout;
        this.additionalArguments = additionalArguments;

        serverBase = "http://" + server + ":" + port + additionalArguments.get(0) + "/";
        isOpen = true;

        logger.debug("Creating WebserviceConnector Instance base = " + serverBase);
    }

    @Override
    public byte[] doHP_XML_RPC(byte[] bCommand) throws Exception {
        String inputData = new String(bCommand);

        String endPoint = getContent("ENDPOINT", inputData);
        String method = getContent("METHOD", inputData);

        if (endPoint != null && method != null) {
            String url = serverBase + endPoint;

            // The request object has an empty namespace and the method name as its element name;
            // no properties are added to it.
            SoapObject inSoap = new SoapObject("", method);

            HttpTransportSE http = new HttpTransportSE(url, method);

            // The result is cast to String, so a service returning any other type ends in a
            // ClassCastException.
            String reqResult = (String) http.call(inSoap);

            return reqResult.getBytes();
        } else {
            throw new Exception("Endpoint or method not setup");
        }
    }

    /**
     * Returns the trimmed text between the first "<tag>" and the first "</tag>" in xmlData, and
     * throws if either tag is missing.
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
