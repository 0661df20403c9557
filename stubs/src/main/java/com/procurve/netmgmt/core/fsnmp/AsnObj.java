/* Replacement for the host's SNMP library (over SNMP4J): one typed SNMP value. */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.smi.AbstractVariable;
import org.snmp4j.smi.AssignableFromString;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class AsnObj {
	final Variable variable;

	/** A value of the given BER type (64 is IpAddress) read from its text. */
	public AsnObj(byte type, String value) {
		variable = AbstractVariable.createFromSyntax(type & 0xFF);
		((AssignableFromString) variable).setValue(value);
	}

	AsnObj(Variable variable) {
		this.variable = variable;
	}

	public int asInt() {
		return variable.toInt();
	}

	public String asString() {
		return variable instanceof OctetString ? new String(((OctetString) variable).getValue()) : variable.toString();
	}
}
