/*
 * Replacement for the jmgmt SNMP agent library (not on any registry): an SNMP value,
 * a number or a text (an OID is held as its dotted text).
 */
package jmgmt.asn1;

public class Asn1Value {

	private final Object value;

	public Asn1Value(long value) {
		this.value = Long.valueOf(value);
	}

	public Asn1Value(String value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
