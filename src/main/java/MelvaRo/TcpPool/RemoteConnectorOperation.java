/*
 * Holds the target of one remote pool command and sends it as a DiagTrxThread. The caller fills in
 * the public fields. Each of the three operations acts only when action matches its own constant,
 * and otherwise returns null. The command text is the operation keyword followed by ENV and POOLID
 * tags built from remoteEnv and remotePoolId.
 */
package MelvaRo.TcpPool;

import MelvaRo.Diagnostics.DiagTrxThread;

import org.apache.log4j.Logger;

public class RemoteConnectorOperation{
	
    static final Logger logger = Logger.getLogger(RPC_Connector.class);
    
    static final String ENABLE 	= "ENABLE", 
	DISABLE 			= "DISABLE",
	STATUS 				= "STATUS"; 
    
    public String desc = null,
    	host = null, 
    	diagPort = null,
    	remoteEnv = null,
    	remotePoolId = null, 
    	action = null;
    
    /**
     * This field is built only while it is null. Once any operation has set it, later calls send
     * that same text unchanged, even if remoteEnv or remotePoolId change.
     */
    String command = null;
    
    
    /**
     * diagPort is parsed here, so a value that is not a number throws NumberFormatException to the
     * caller.
     */
    public DiagTrxThread runRemoteCommand(String command) throws Exception{

    	return new DiagTrxThread(
    			host, Integer.parseInt(diagPort), 
    			10000, command );    	
    }
    
    
    public DiagTrxThread disableRemoteConnector() throws Exception{
    	// The comparison is case-sensitive, so "disable" does not match.
    	if (action.equals(DISABLE)) {
    		if(command == null)
    			command = "DISABLE_POOL"+
    				"<ENV>" + remoteEnv + "</ENV>" +
    				"<POOLID>" + remotePoolId + "</POOLID>";
    		return runRemoteCommand(command);    			
    	}
    	return null;
    }

    public DiagTrxThread enableRemoteConnector() throws Exception{
    	if (action.equals(ENABLE)){
    		if(command == null)
    			command = "ENABLE_POOL"+
					"<ENV>" + remoteEnv + "</ENV>" +
					"<POOLID>" + remotePoolId + "</POOLID>";
    		return runRemoteCommand(command);    			
    	}
    	return null;
    }
    
    public DiagTrxThread remoteConnectorStatus() throws Exception{
    	if (action.equals(STATUS)){
    		if(command == null)
    			command = "CONNECTOR_STATUS"+
					"<ENV>" + remoteEnv + "</ENV>" +
					"<POOLID>" + remotePoolId + "</POOLID>";
    		return runRemoteCommand(command);    			
    	}
    	return null;
    }
    
    /**
     * The arguments here are (tag, val), the reverse of Tail.taggedString. A null value is written
     * as "null".
     */
    String taggedString(String tag, String val){ return "<"+tag+">"+val+"</"+tag+">"; }
	public String toXmlString(){
		StringBuffer sb = new StringBuffer();
		sb.append("<RemoteConnectorOperation>");
		sb.append(taggedString("host", host));
		sb.append(taggedString("diagPort", diagPort));
		sb.append(taggedString("remoteEnv", remoteEnv));
		sb.append(taggedString("remotePoolId", remotePoolId));		
		sb.append("</RemoteConnectorOperation>");
		return sb.toString();
	}    
 
}
