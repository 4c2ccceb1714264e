/*
 * Wraps values in XML-style open and close tags, with no escaping. It sends a pool's id,
 * environment and connection count to the diagnostics server when
 * InterfaceClientServer.diagTailWatchServer is set, and does nothing otherwise.
 */
package MelvaRo.TcpPool;

import MelvaRo.InterfaceClient.InterfaceClientServer;

public class TaggedTextUtility 
{
	public static String taggedString(String tag, String val)
	{
		return("<"+tag+">"+val+"</"+tag+">");
	}

	public static String taggedString(String tag, int val)
	{
		return("<"+tag+">"+val+"</"+tag+">");
	}
	
	public static void streamCurrentConnectionsStatus(String envName, String poolName, int nrConnections)
	{
		if (InterfaceClientServer.diagTailWatchServer != null)
	    {
	      StringBuffer sb = new StringBuffer();
	      
	      sb.append("<POOL>");
	      sb.append(taggedString("id", poolName));
	      sb.append(taggedString("env", envName));
	      sb.append(taggedString("size", nrConnections));
	      sb.append("</POOL>");
	      
	      InterfaceClientServer.diagTailWatchServer.streamData(sb.toString());
	    }		
	}
}
