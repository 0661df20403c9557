/* Replacement for the host's SNMP library (over SNMP4J): the variable bindings of a request or response. */
package com.procurve.netmgmt.core.fsnmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class Pdu {
	final List<VariableBinding> bindings = new ArrayList<>();

	static OID oid(String dotted) {
		return new OID(dotted.startsWith(".") ? dotted.substring(1) : dotted);
	}

	private void add(String oid, Variable value) {
		bindings.add(new VariableBinding(oid(oid), value));
	}

	public void addVB(String oid, int value) {
		add(oid, new Integer32(value));
	}

	public void addVB(String oid, String value) {
		add(oid, new OctetString(value));
	}

	public void addVB(String oid, AsnObj value) {
		add(oid, value.variable);
	}

	public void addOid(String oid) {
		bindings.add(new VariableBinding(oid(oid)));
	}

	public void clearVBs() {
		bindings.clear();
	}

	public AsnObj getVal(int index) {
		return new AsnObj(bindings.get(index).getVariable());
	}

	PDU toPDU(int type) {
		PDU pdu = new PDU();
		pdu.setType(type);
		pdu.addAll(bindings);
		return pdu;
	}
}
