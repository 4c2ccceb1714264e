/*
 * Replacement for the jmgmt SNMP agent library (not on any registry): one object of the
 * agent's MIB file, asked for its value on each SNMP GET.
 */
package jmgmt.data;

import jmgmt.asn1.Asn1Value;
import jmgmt.snmp.io.Varbind;

public abstract class Mib_Interface {

	public abstract Varbind getValue(Asn1Value name);
}
