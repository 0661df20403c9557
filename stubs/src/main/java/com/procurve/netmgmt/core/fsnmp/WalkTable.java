/* Replacement for the host's SNMP library (over SNMP4J): the rows of a walk, one column per walked OID. */
package com.procurve.netmgmt.core.fsnmp;

import java.util.List;

import org.snmp4j.smi.VariableBinding;

public class WalkTable {
	private final List<VariableBinding[]> rows;
	private final Msg endMsg;

	WalkTable(List<VariableBinding[]> rows, Msg endMsg) {
		this.rows = rows;
		this.endMsg = endMsg;
	}

	public Msg getEndMsg() {
		return endMsg;
	}

	public int getNumRows() {
		return rows.size();
	}

	public int getNumCols() {
		return rows.isEmpty() ? 0 : rows.get(0).length;
	}

	public AsnObj getVal(int row, int col) {
		return new AsnObj(rows.get(row)[col].getVariable());
	}
}
