/*
 * Replacement for the jmgmt SNMP agent library (not on any registry): a variable binding,
 * the OID asked for and its value.
 */
package jmgmt.snmp.io;

import jmgmt.asn1.Asn1Value;

public class Varbind {

	private final Asn1Value name;
	private final Asn1Value value;

	public Varbind(Asn1Value name, Asn1Value value) {
		this.name = name;
		this.value = value;
	}

	public Asn1Value getName() {
		return name;
	}

	public Asn1Value getValue() {
		return value;
	}
}
