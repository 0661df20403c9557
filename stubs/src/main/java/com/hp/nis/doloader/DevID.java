/* Stand-in for the config-manager host's device handle: address, unique id, credentials, communities. */
package com.hp.nis.doloader;

import java.net.InetAddress;

public class DevID {
	private final InetAddress address;
	private final String uniqueId;
	private String mgrUsername;
	private String mgrPassword;
	private String opUsername;
	private String opPassword;
	private String snmpReadCommName = "public";
	private String snmpWriteCommName = "private";

	public DevID(InetAddress address, String uniqueId) {
		this.address = address;
		this.uniqueId = uniqueId;
	}

	public InetAddress getAddress() {
		return address;
	}

	public String getIpAddress() {
		return address.getHostAddress();
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getMgrUsername() {
		return mgrUsername;
	}

	public void setMgrUsername(String username) {
		mgrUsername = username;
	}

	public String getMgrPassword() {
		return mgrPassword;
	}

	public void setMgrPasswod(String password) {
		mgrPassword = password;
	}

	public void setOpUsername(String username) {
		opUsername = username;
	}

	public void setOpPassword(String password) {
		opPassword = password;
	}

	public String getSnmpReadCommName() {
		return snmpReadCommName;
	}

	public void setSnmpReadCommName(String community) {
		snmpReadCommName = community;
	}

	public String getSnmpWriteCommName() {
		return snmpWriteCommName;
	}

	public void setSnmpWriteCommName(String community) {
		snmpWriteCommName = community;
	}

	@Override
	public String toString() {
		return getIpAddress() + " (" + uniqueId + ")";
	}
}
