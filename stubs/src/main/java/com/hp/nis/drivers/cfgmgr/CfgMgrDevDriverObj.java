/*
 * Stand-in for the config-manager host's driver base class: the SNMP session and target of the
 * device (settings snmp.host and snmp.port), tracing, and the jobs that the host calls.
 */
package com.hp.nis.drivers.cfgmgr;

import java.io.IOException;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cfgmgr.agent.ConfigManagerAgentComponent;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.SnmpSession;
import com.procurve.netmgmt.core.fsnmp.SnmpTarget;

public abstract class CfgMgrDevDriverObj {
	private static final String OID_sysObjectID = ".1.3.6.1.2.1.1.2.0";

	protected SnmpSession m_snmp;
	protected SnmpTarget m_ftarget;
	protected PropertyDB m_privateData;

	private static SnmpTarget targetOf(DevID devid) {
		return new SnmpTarget(System.getProperty("snmp.host", devid.getIpAddress()),
				Integer.getInteger("snmp.port", 161), devid.getSnmpReadCommName(), devid.getSnmpWriteCommName());
	}

	/** Opens an SNMP session and target for the device, replacing one already open. */
	public void open(DevID devid) throws IOException {
		close();
		m_snmp = new SnmpSession();
		m_ftarget = targetOf(devid);
	}

	public void close() {
		if (m_snmp != null) {
			m_snmp.close();
			m_snmp = null;
		}
	}

	public TracerIF getTracer() {
		return ConfigManagerAgentComponent.getTracer();
	}

	public void stackTrace(int level, String message, Exception e) {
		getTracer().trace(level, e == null ? message : message + ": " + e);
	}

	/** Reads sysObjectID.0 on a session of its own; IOException when the device does not answer. */
	public String getSysOID(DevID devid) throws IOException {
		SnmpSession session = new SnmpSession();
		try {
			SnmpTarget target = targetOf(devid);
			Msg req = session.createMsg(target);
			req.getPdu().addOid(OID_sysObjectID);
			Msg resp = session.get(target, req);
			if (!resp.isOk()) {
				throw new IOException(resp.getErrString());
			}
			return resp.getPdu().getVal(0).asString();
		} finally {
			session.close();
		}
	}

	public abstract String getSwConfig(DevID devid, long scpOption) throws CfgMgrException;

	public abstract String sendConfig(DevID devid, String fName, String hostName, long scpOption) throws CfgMgrException;

	public abstract String getHwConfig(DevID devid) throws CfgMgrException;

	public abstract String getOsVersion(DevID devid) throws CfgMgrException;

	public abstract String getRomVersion(DevID devid) throws CfgMgrException;

	public abstract boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException;

	public abstract AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException;

	public abstract String extractIpAddress(String config, String oldIpAddress);
}
