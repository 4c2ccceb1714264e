/*
 * Answers each SNMP get with InterfaceClientServer.getConnectorsSnmpStatus using selector 1, bound
 * to the requested name in a Varbind.
 */
package MelvaRo.Diagnostics.snmp;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import jmgmt.asn1.Asn1Value;
import jmgmt.data.Mib_Interface;
import jmgmt.snmp.io.Varbind;

import org.apache.log4j.Logger;

public class MIB_ConnectorInSyncWaitState extends Mib_Interface {
	static final Logger logger = Logger.getLogger(MIB_ConnectorInSyncWaitState.class);
	
	@Override
	public Varbind getValue(Asn1Value name)
	{
		return new Varbind(name, new Asn1Value(InterfaceClientServer.getConnectorsSnmpStatus(1)));
	}
	
}
