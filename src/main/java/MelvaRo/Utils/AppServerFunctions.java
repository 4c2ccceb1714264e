/*
 * Asks a remote server for its list of services and returns them as routing entries keyed by route
 * name. getServicesNames builds a tagged request from the account, the service name, the caller's
 * name and IP, and a millisecond timestamp. It then loads the connector class named at
 * construction through reflection, creates a TCPIPClient from it and sends the request with
 * doHP_XML_RPC. parseResult walks a fixed JDOM path in the reply and turns each D1 row into a
 * RoutingEntity. getConnectorInstance works only after getConnectorConstructor has filled
 * connectorImplementationConstructor, and both fields are overwritten on every call.
 */
package MelvaRo.Utils;

import MelvaRo.TcpPool.RoutingEntity;
import MelvaRo.TcpPool.TCPIPClient;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class AppServerFunctions {

    static final Logger logger = Logger.getLogger(AppServerFunctions.class);
    TCPIPClient tcpipClient = null;
    String hostName = null;
    Integer portNumber = null;
    String connectorImplementationClassName = null;
    Constructor<?> connectorImplementationConstructor = null;
    String account;
    String serviceName;

    public AppServerFunctions() {
    }

    public AppServerFunctions(String connectorImplementationClassName, String hostName, Integer portNumber,
        String account, String serviceName) {
        super();
        this.connectorImplementationClassName = connectorImplementationClassName;
        this.hostName = hostName;
        this.portNumber = portNumber;
        this.account = account;
        this.serviceName = serviceName;
    }

    /**
     * Looks up a public constructor whose declared parameter types are exactly String, Integer,
     * Long and List; Class.forName throws if the class name is unknown, and getConstructor throws
     * NoSuchMethodException if no such constructor exists.
     */
    Constructor getConnectorConstructor() throws Exception {
        Class cls = Class.forName(connectorImplementationClassName);
        Class[] argumentsTypes = new Class[4];
        argumentsTypes[0] = String.class;
        argumentsTypes[1] = Integer.class;
        argumentsTypes[2] = Long.class;
        argumentsTypes[3] = List.class;
        return cls.getConstructor(argumentsTypes);
    }

    /**
     * Requires connectorImplementationConstructor to be set first. Passes the host, the port, the
     * fixed Long 30000 and a null List, and the cast throws if the created object is not a
     * TCPIPClient.
     */
    TCPIPClient getConnectorInstance() throws Exception {
        Object[] arguments = new Object[4];
        arguments[0] = hostName;
        arguments[1] = portNumber;
        arguments[2] = new Long(30000);
        arguments[3] = null;
        return (TCPIPClient) connectorImplementationConstructor.newInstance(arguments);
    }

    /**
     * Any exception, including a NullPointerException from a missing element on the path, is
     * logged as fatal and rethrown unchanged to the caller.
     */
    Map<String/*serviceName*/, RoutingEntity> parseResult(byte[] bResult) throws Exception {
        Map<String, RoutingEntity> result = new HashMap<String, RoutingEntity>();

        try {
            SAXBuilder builder = new SAXBuilder();
            // These three SAX features stop the parser from resolving external entities and from
            // loading an external DTD while it builds the document.
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            // strip ampersands so the response parses
            byte[] input = org.apache.commons.lang.StringUtils.replace(new String(bResult), "&", "").getBytes();
            // Both new String(bResult) and getBytes above use the platform default charset.
            Document doc = builder.build(new ByteArrayInputStream(input));
            Element root = doc.getRootElement();

            if (logger.isDebugEnabled()) {
                logger.debug(">>> " + root.getText());
            }

            // getChild returns null when an element is absent, so a reply missing any of these
            // four levels throws at the next call and lands in the outer catch.
            root = root.getChild("serviceResult");
            root = root.getChild("ListServicesNames");
            root = root.getChild("listServicesNames");
            root = root.getChild("TBL");

            List<Element> services = root.getChildren("D1");
            RoutingEntity routingEntity;
            for (Iterator<Element> i = services.iterator(); i.hasNext();) {
                routingEntity = new RoutingEntity();
                Element current = i.next();
                routingEntity.setRouteName(current.getChild("name").getText());
                routingEntity.setRouteDescription(current.getChild("description").getText());
                // A missing class element makes getChild return null and getText throw, which the
                // catch turns into the name fallback.
                try {
                    routingEntity.setRouteClass(current.getChild("class").getText());
                } catch (Exception ce) {
                    // some routes have no class, make it the same as the name
                    routingEntity.setRouteClass(current.getChild("name").getText());
                    logger.error("No ROUTE class for " + current.getChild("name").getText() + " \n" +
                        ce.getMessage(), ce);
                }
                // Keyed by route name, so a later D1 row with a repeated name replaces the earlier
                // entry.
                result.put(routingEntity.getRouteName(), routingEntity);

                if (logger.isDebugEnabled()) {
                    logger.info("\n\nName " + routingEntity.getRouteName());
                    logger.info("Description " + routingEntity.getRouteDescription() + " \r\n");
                    logger.info("Class " + routingEntity.getRouteClass() + " \r\n");
                }
            }

            return result;

        } catch (Exception e) {
            logger.fatal("Failed to read functionDefinitions: " + e.getMessage());
            throw e;
        }
    }

    public Map<String/*serviceName*/, RoutingEntity> getServicesNames(String serverIp, String serverName)
        throws Exception {

        String out = "<ID>TRAFFIC Server</ID>" + "<CLM_ACCOUNT>" + account + "</CLM_ACCOUNT>" + "<TQ-FUNCTION>" +
            serviceName +
            "</TQ-FUNCTION>" + "<CLASS_NAME>" + serviceName + "</CLASS_NAME>" + "<CLM_DEST>SYSTEM</CLM_DEST>";

        // Spaces become dots, so "app server 1" is sent as "app.server.1"; a null serverName
        // throws here, before any connection is made.
        serverName = serverName.replace(' ', '.');
        String requestStr = out + "<USER-ID>" + serverName + "</USER-ID>" + "<CLM_SOURCE>" + serverIp +
            "</CLM_SOURCE>" + "<CLM_TRX_ID>" + System.currentTimeMillis() + "</CLM_TRX_ID>";

        // The reflection lookup and client creation run on every call, so each request uses a new
        // TCPIPClient.
        connectorImplementationConstructor = getConnectorConstructor();
        tcpipClient = getConnectorInstance();
        byte[] dataRead = tcpipClient.doHP_XML_RPC(requestStr.getBytes());
        if (logger.isDebugEnabled()) {
            logger.debug("> " + new String(dataRead));
        }

        return parseResult(dataRead);
    }

    public static void main(String[] args) {
    }

}
