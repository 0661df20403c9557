/* Replacement for the host's SNMP library (over SNMP4J): a request or its answer, with the error when it failed. */
package com.procurve.netmgmt.core.fsnmp;

public class Msg {
	private final Pdu pdu;
	private final String error;

	Msg(Pdu pdu, String error) {
		this.pdu = pdu;
		this.error = error;
	}

	public Pdu getPdu() {
		return pdu;
	}

	public boolean isOk() {
		return error == null;
	}

	public String getErrString() {
		return error == null ? "" : error;
	}
}
