/* Replacement for the host's SNMP library (over SNMP4J): GET, SET and GETNEXT walks; failures come back as a Msg that is not ok. */
package com.procurve.netmgmt.core.fsnmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public class SnmpSession {
	private final Snmp snmp;

	public SnmpSession() throws IOException {
		snmp = new Snmp(new DefaultUdpTransportMapping());
		snmp.listen();
	}

	public Msg createMsg(SnmpTarget target) {
		return new Msg(new Pdu(), null);
	}

	public Msg get(SnmpTarget target, Msg msg) {
		return send(target.toTarget(false), msg.getPdu().toPDU(PDU.GET));
	}

	public Msg set(SnmpTarget target, Msg msg) {
		return send(target.toTarget(true), msg.getPdu().toPDU(PDU.SET));
	}

	private Msg send(org.snmp4j.Target<?> target, PDU request) {
		Pdu answer = new Pdu();
		try {
			ResponseEvent<?> event = snmp.send(request, target);
			PDU response = event.getResponse();
			if (response == null) {
				return new Msg(answer, "Timeout: no answer from " + target.getAddress());
			}
			answer.bindings.addAll(response.getVariableBindings());
			if (response.getErrorStatus() != PDU.noError) {
				return new Msg(answer, response.getErrorStatusText() + " at binding " + response.getErrorIndex());
			}
			for (VariableBinding vb : response.getVariableBindings()) {
				if (vb.isException()) {
					return new Msg(answer, vb.getOid() + ": " + vb.getVariable());
				}
			}
			return new Msg(answer, null);
		} catch (IOException e) {
			return new Msg(answer, e.toString());
		}
	}

	/** Walks the columns that the message names with GETNEXT: one row per instance. */
	public WalkTable walk(SnmpTarget target, Msg msg) {
		List<VariableBinding> asked = msg.getPdu().bindings;
		OID[] columns = new OID[asked.size()];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = asked.get(i).getOid();
		}
		TableUtils table = new TableUtils(snmp, new DefaultPDUFactory(PDU.GETNEXT));
		List<VariableBinding[]> rows = new ArrayList<>();
		String error = null;
		for (TableEvent event : table.getTable(target.toTarget(false), columns, null, null)) {
			if (event.isError()) {
				error = event.getErrorMessage();
			} else {
				rows.add(event.getColumns());
			}
		}
		return new WalkTable(rows, new Msg(new Pdu(), error));
	}

	public void close() {
		try {
			snmp.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
