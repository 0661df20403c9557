/* Replacement for the host's SNMP library (over SNMP4J): an SNMP v2c agent's address and communities. */
package com.procurve.netmgmt.core.fsnmp;

import org.snmp4j.CommunityTarget;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.GenericAddress;
import org.snmp4j.smi.OctetString;

public class SnmpTarget {
	private final String address;
	private final String readCommunity;
	private final String writeCommunity;

	public SnmpTarget(String host, int port, String readCommunity, String writeCommunity) {
		this.address = "udp:" + host + "/" + port;
		this.readCommunity = readCommunity;
		this.writeCommunity = writeCommunity;
	}

	CommunityTarget<?> toTarget(boolean write) {
		CommunityTarget<org.snmp4j.smi.Address> target = new CommunityTarget<>(GenericAddress.parse(address),
				new OctetString(write ? writeCommunity : readCommunity));
		target.setVersion(SnmpConstants.version2c);
		target.setTimeout(1500);
		target.setRetries(1);
		return target;
	}
}
