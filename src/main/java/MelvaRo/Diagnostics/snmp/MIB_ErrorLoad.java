/*
 * Load MIB entry over faulty transactions. Each getData call writes the current faulty-transaction
 * count into data at historyIndex and then advances it. getValue reports the inherited result
 * field.
 */
package MelvaRo.Diagnostics.snmp;

import MelvaRo.InterfaceClient.InterfaceClientServer;

import jmgmt.asn1.Asn1Value;
import jmgmt.data.Mib_LoadInterface;
import jmgmt.snmp.io.Varbind;

import org.apache.log4j.Logger;

public class MIB_ErrorLoad extends Mib_LoadInterface {
	static final Logger logger = Logger.getLogger(MIB_ErrorLoad.class);

	@Override
	public Varbind getValue(Asn1Value name) {
		return new Varbind(name, new Asn1Value(this.result));
	}

	@Override
	public void getData() {
		data[historyIndex++] = InterfaceClientServer.getAllFaultyTransactions();
	}

}
