/*
 * Replacement for the jmgmt SNMP agent library (not on any registry), built on snmp4j.
 * new Agent({host, port, mibFile}) loads the MIB file (one "OID class-name" a line, # for
 * comments), binds UDP host:port and answers SNMP v1/v2c GET and GETNEXT from each class's
 * getValue on snmp4j's own listener thread.
 */
package jmgmt;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.InetAddress;
import java.util.Map;
import java.util.TreeMap;

import jmgmt.asn1.Asn1Value;
import jmgmt.data.Mib_Interface;
import jmgmt.data.Mib_LoadInterface;
import jmgmt.snmp.io.Varbind;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class Agent implements CommandResponder {

	private final TreeMap<OID, Mib_Interface> mib = new TreeMap<OID, Mib_Interface>();
	private final Snmp snmp;

	public Agent(String[] args) throws Exception {
		BufferedReader reader = new BufferedReader(new FileReader(args[2]));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				String[] parts = line.split("\\s+");
				Mib_Interface object = (Mib_Interface) Class.forName(parts[1]).getDeclaredConstructor().newInstance();
				mib.put(new OID(parts[0]), object);
				if (object instanceof Mib_LoadInterface)
					((Mib_LoadInterface) object).startSampling();
			}
		} finally {
			reader.close();
		}
		DefaultUdpTransportMapping transport =
				new DefaultUdpTransportMapping(new UdpAddress(InetAddress.getByName(args[0]), Integer.parseInt(args[1])));
		snmp = new Snmp(transport);
		snmp.addCommandResponder(this);
		transport.listen();
	}

	@Override
	public <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		if (request == null || (request.getType() != PDU.GET && request.getType() != PDU.GETNEXT))
			return;
		boolean v1 = event.getMessageProcessingModel() == SnmpConstants.version1;
		PDU response = (PDU) request.clone();
		response.setType(PDU.RESPONSE);
		response.setErrorStatus(PDU.noError);
		response.setErrorIndex(0);
		for (int i = 0; i < response.size(); i++) {
			VariableBinding vb = response.get(i);
			Map.Entry<OID, Mib_Interface> entry = request.getType() == PDU.GET
					? (mib.containsKey(vb.getOid()) ? mib.ceilingEntry(vb.getOid()) : null)
					: mib.higherEntry(vb.getOid());
			if (entry == null) {
				if (v1) {
					response.setErrorStatus(PDU.noSuchName);
					response.setErrorIndex(i + 1);
				} else {
					vb.setVariable(request.getType() == PDU.GET ? Null.noSuchObject : Null.endOfMibView);
				}
				continue;
			}
			Varbind varbind = entry.getValue().getValue(new Asn1Value(entry.getKey().toDottedString()));
			vb.setOid(entry.getKey());
			vb.setVariable(toVariable(varbind.getValue()));
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		} catch (Exception e) {
			e.printStackTrace();
		}
		event.setProcessed(true);
	}

	static Variable toVariable(Asn1Value value) {
		Object v = value.getValue();
		if (v instanceof Long)
			return new Gauge32(Math.max(0, Math.min((Long) v, 4294967295L)));
		return new OctetString(String.valueOf(v));
	}
}
