/*
 * Fetches and deploys device configurations over SNMP and TFTP, and reads firmware versions over
 * SNMP. For a scan or a deploy, one set destroys a row of the device's config-operation table at a
 * fixed index, and a second set recreates it with the operation type, the local host's address as
 * TFTP server, the protocol and a file name. The code then polls the operation-result table until
 * it reports 2. A scan then reads the transferred file from the local download directory. A deploy
 * reports success or failure and then sends a reload set. Every SNMP call uses m_snmp and
 * m_ftarget, so open(devid) must run before them.
 */
package com.hp.nis.drivers.cfgmgr.h3c;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.procurve.netmgmt.core.fsnmp.AsnObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class CmH3C extends CmH3CCommon {
	/**
	 * Every column below is addressed with the same ".74753" row suffix in both transfer methods,
	 * so a scan and a deploy reuse one table row.
	 */
	private static final String OID_h3cCfgOperateType = ".1.3.6.1.4.1.2011.10.2.4.1.2.4.1.2";

	private static final String OID_h3cCfgOperateProtocol = ".1.3.6.1.4.1.2011.10.2.4.1.2.4.1.3";

	private static final String OID_h3cCfgOperateRowStatus = ".1.3.6.1.4.1.2011.10.2.4.1.2.4.1.9";

	private static final String OID_h3cCfgOperateServerAddress = ".1.3.6.1.4.1.2011.10.2.4.1.2.4.1.5";

	private static final String OID_h3cCfgOperateFileName = ".1.3.6.1.4.1.2011.10.2.4.1.2.4.1.4";

	private static final String OID_h3cSysReloadAction = ".1.3.6.1.4.1.2011.10.2.3.1.3.2.0";

	/**
	 * Local path prefix: a scan reads its result from here, and a deploy looks here for the file
	 * it serves.
	 */
	private static final String TFTPServerDirectory = "./data/download/";

	private static final int TFTP = 2;

	/**
	 * Written in a set of its own before the create set, so any existing row at the shared index
	 * is cleared before it is reused.
	 */
	private static final int ROW_STATUS_DESTROY = 6;

	private static final int ROW_STATUS_ACTIVE = 4;

	/**
	 * Operation type written for a scan; a deploy writes the literal 5 into the same column
	 * instead.
	 */
	private static final int CONFIG_SCAN = 3;

	/**
	 * This method does the config Scan from h3cs device
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException {

		String res = "";

		// Only an exact CFGMGR_SCP_ONLY aborts with code 42. The three combinations tested next
		// add a notice and carry on. Any other value goes straight to the transfer with no notice.
		if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
			// SCP only was requested, but SCP is not supported by this driver.
			writeInLog("CmColubris :: getSwConfigFromDevice() : SCP ONLY selected. But, SCP not supported. Aborting!");
			throw new CfgMgrException("", 42);
		}

		// SCP was requested but is not available; note it and proceed with
		// the unsecure transfer.
		if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_ONLY))
				|| (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP | CfgMgrScpConstants.CFGMGR_SCP_ONLY))
				|| (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
			res += "SecureCopy not supported for this device.";
			res += " Proceeding with Unsecure Transfer...$&$";
		}

		// On either failure the session is closed before rethrowing. A CfgMgrException keeps only
		// its code, and an IOException keeps only its text.
		try {
			open(devid);
			res += getSwConfigFromDevice(devid);
			return res;
		} catch (CfgMgrException cme) {
			close();
			throw new CfgMgrException("", cme.getExceptionCode());
		} catch (IOException e) {
			close();
			throw new CfgMgrException(e.toString());
		}
	}

	/**
	 * Runs a scan from start to finish: two SNMP sets start the device-side transfer, a pause and
	 * a poll wait for it to finish, and the file is then read locally. The session is closed only
	 * on the success path.
	 */
	public String getSwConfigFromDevice(DevID devId) throws CfgMgrException {

		String res = "";

		String fileName = "";
		String hostAddress;

		// The TFTP server is the local host.
		try {
			// The device is told to send its configuration to this machine's address, so a lookup
			// failure ends the scan with code 17 before any SNMP traffic.
			InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			hostAddress = tftpServerAddress.getHostAddress();
		} catch (UnknownHostException uhe) {
			writeInLog("CmColubris :: formURL() : Could not get IP Address of FTP Server");
			writeInLog("CmColubris :: formURL() :" + uhe.toString());
			throw new CfgMgrException("Accessing FTP Server IP address: " + uhe.toString(), 17);
		}

		String ipaddr = devId.getIpAddress();
		// For a device whose IP address is ipaddr, the local file read later is "./data/download/"
		// + ipaddr.
		fileName = TFTPServerDirectory + ipaddr;
		System.out.println("Filename to be used for Config Scan" + fileName);
		System.out.println("Address of the server " + hostAddress);

		try {
			open(devId);
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addVB(OID_h3cCfgOperateRowStatus + ".74753", ROW_STATUS_DESTROY);
			Msg resp = m_snmp.set(m_ftarget, req);
			if (!resp.isOk()) {
				// operation failed
				System.out.println("SNmp set 1 failure " + resp.getErrString());
				writeInLog("CmColubris :: makeSNMPSets() : SNMP SET FAILED for LOCATION (Response NOT OK)");
				processSnmpMsgForError(resp, "CmColubris :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp.getErrString(), 22);
			}

			// All five columns go in one PDU, so the row is activated together with its type,
			// server, protocol and file name.
			Msg req1 = m_snmp.createMsg(m_ftarget);
			req1.getPdu().addVB(OID_h3cCfgOperateRowStatus + ".74753", ROW_STATUS_ACTIVE);
			req1.getPdu().addVB(OID_h3cCfgOperateType + ".74753", CONFIG_SCAN);
			req1.getPdu().addVB(OID_h3cCfgOperateServerAddress + ".74753",
					new AsnObj((byte) 64, hostAddress));
			req1.getPdu().addVB(OID_h3cCfgOperateProtocol + ".74753", TFTP); // 2= TFTP
			req1.getPdu().addVB(OID_h3cCfgOperateFileName + ".74753", ipaddr + ".cfg"); // ipaddress

			Msg resp1 = m_snmp.set(m_ftarget, req1);
			System.out.println("SNmp Set Success");

			// operation failed
			if (!resp1.isOk()) {

				writeInLog("CmColubris :: makeSNMPSets() : SNMP SET FAILED for OPERATION and INITIATE (Response NOT OK)");
				processSnmpMsgForError(resp1, "CmColubris :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp1.getErrString(), 22);
			}

		} catch (IOException e) {
			writeInLog("Exception caught for snmp sets");
			writeInLog("CmColubris :: getSwConfigFromDevice() : IOException occured. Config Scan Failure for device :"
					+ devId + " " + e.toString());
			throw new CfgMgrException("SNMP Failure: " + e.toString(), 25);
		}

		// Gives the device time before the first poll; an interrupted sleep is ignored.
		try {
			Thread.sleep(INITIAL_WAIT);
		} catch (Exception ie) {
		}

		// The file is read only when the final status is 2. Any other status, or an empty file,
		// leaves res as "" and ends in exception code 18.
		int opresult = getOperationStatus(devId, SCAN_WAIT_TRIES);
		if (opresult == 2) {
			res += fileToString(fileName);
		}

		if (res.equals("")) {
			System.out.println("********* File donwloaded doen not exist");
			throw new CfgMgrException("Error retrieving downloaded file: File does not exist ", 18);
		}

		close();
		return res;
	}

	/** This method checks for the status of the operation */
	protected int getOperationStatus(DevID devId, int counter) {
		// Performs at most counter + 1 walks, each followed by a TRY_PERIOD sleep; for example, a
		// counter of 3 allows 4 walks. Returns the last status read, or 1 if no row was ever read.
		// A failure from open is ignored.
		System.out.println("Creating messages");
		try {
			open(devId);
		} catch (Exception e) {
		}

		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();

		int opresult = 1;
		// poll the operation result table until it reports 2 (completed) or the tries run out
		for (int count = 0; (opresult != 2) && (count <= counter); count++) {
			// The OID is added on each pass and removed again by clearVBs at the end of the loop,
			// so each walk request carries exactly one OID.
			pdu.addOid(".1.3.6.1.4.1.2011.10.2.4.1.2.5.1.4");
			WalkTable walk = m_snmp.walk(m_ftarget, req);
			System.out.println("performing walk");
			// A null walk stops polling and returns whatever status was last read.
			if (walk == null) {
				stackTrace(5, "CmH3C: getOperationStatus: Device Timeout: Failure: " + devId.toString(), null);
				break;
			}
			// An error at the end of the walk is only traced; the rows it did return are still
			// read.
			if (!walk.getEndMsg().isOk()) {
				stackTrace(5, "CmH3C: getOperationStatus: Getting operation status " + devId.toString(),
						new IOException(walk.getEndMsg().getErrString()));
			}
			int rows = walk.getNumRows();
			// Only the first column of the last row of the walk is read, when the walk has rows.
			if (rows > 0) {
				opresult = walk.getVal(rows - 1, 0).asInt();
			}
			writeInLog("CmH3C :: Operation result " + opresult);
			try {
				Thread.sleep(TRY_PERIOD);
			} catch (Exception ie) {
			}
			pdu.clearVBs();
		}
		return opresult;
	}

	@Override
	public String sendConfig(DevID devid, String fName, String hostName, long scpOption) throws CfgMgrException {
		String res = " ";

		if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) {
			// SCP only was requested, but SCP is not supported by this driver.
			writeInLog("CmH3C :: sendConfig() : SCP ONLY selected. But, SCP not supported. Aborting!");
			throw new CfgMgrException("", 42);
		}

		// SCP was requested but is not available; note it and proceed with
		// the unsecure transfer.
		if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_ONLY))
				|| (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP | CfgMgrScpConstants.CFGMGR_SCP_ONLY))
				|| (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
			res += "SecureCopy not supported for this device.";
			res += " Proceeding with Unsecure Transfer...$&$";
		}

		try {
			open(devid);
			res += sendConfigToDevice(devid, fName);
			return res;
		} catch (CfgMgrException cme) {
			close();
			throw new CfgMgrException("", cme.getExceptionCode());
		} catch (IOException e) {
			close();
			throw new CfgMgrException(e.toString());
		}
	}

	/**
	 * Deploys a file: it renames the local copy to carry ".cfg", starts a device-side TFTP
	 * download with the same two-set sequence as a scan, and polls for completion. It then
	 * requests a reload, deletes the renamed file and closes the session.
	 */
	protected String sendConfigToDevice(DevID devId, String fName) throws CfgMgrException {
		String res = "";
		String fileName = TFTPServerDirectory + fName;

		// rename the file to carry a .cfg extension
		String newfileName = getdeployfilename(fileName, devId);
		try {
			String hostAddress = getHostAddress();

			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addVB(OID_h3cCfgOperateRowStatus + ".74753", ROW_STATUS_DESTROY);
			Msg resp = m_snmp.set(m_ftarget, req);
			if (!resp.isOk()) {
				// operation failed
				writeInLog("CmH3C :: makeSNMPSets() : SNMP SET FAILED for LOCATION (Response NOT OK)");
				processSnmpMsgForError(resp, "Cm3com :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp.getErrString(), 22);
			}
			writeInLog("Snmp Set1 Success");

			Msg req1 = m_snmp.createMsg(m_ftarget);
			req1.getPdu().addVB(OID_h3cCfgOperateRowStatus + ".74753", ROW_STATUS_ACTIVE);
			req1.getPdu().addVB(OID_h3cCfgOperateType + ".74753", 5); // download
			req1.getPdu().addVB(OID_h3cCfgOperateServerAddress + ".74753",
					new AsnObj((byte) 64, hostAddress));
			req1.getPdu().addVB(OID_h3cCfgOperateProtocol + ".74753", TFTP); // 2= TFTP
			// The device asks for fName + ".cfg", which matches the name the local file was just
			// renamed to.
			req1.getPdu().addVB(OID_h3cCfgOperateFileName + ".74753", fName + ".cfg");

			Msg resp1 = m_snmp.set(m_ftarget, req1);
			// operation failed
			if (!resp1.isOk()) {

				writeInLog("CmH3C :: makeSNMPSets() : SNMP SET FAILED for OPERATION and INITIATE (Response NOT OK)");
				processSnmpMsgForError(resp1, "Cm3com :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp1.getErrString(), 22);
			}
			writeInLog("SNmp Set2 Success");
			// operation succeeded
		} catch (IOException e) {
			writeInLog("CmH3C :: getSwConfigFromDevice() : IOException occured. Config Scan Failure for device :"
					+ devId + " " + e.toString());
			throw new CfgMgrException("SNMP Failure: " + e.toString(), 25);
		}// catch

		try {
			Thread.sleep(INITIAL_WAIT);
		} catch (Exception ie) {
		}

		int opresult = getOperationStatus(devId, DEPLOY_WAIT_TRIES);
		// Produces, for example, "Success:x.cfg" when the status is 2, and " Failure:x" for
		// anything else, including a poll that timed out.
		if (opresult == 2) {
			res += "Success:" + fName + ".cfg";
		} else {
			res += " Failure:" + fName;
		}

		// The reload set is sent whatever the deploy result was. A failed reload is only logged
		// and does not change the returned string.
		Msg req2 = m_snmp.createMsg(m_ftarget);
		req2.getPdu().addVB(OID_h3cSysReloadAction, 3);

		Msg resp2 = m_snmp.set(m_ftarget, req2);
		if (!resp2.isOk()) {
			// operation failed
			writeInLog("SNmp set 3 failure " + resp2.getErrString());
			writeInLog("Reload action failed");
		} else {
			writeInLog("Reload action Succeeded for the device");
		}

		deleteTempFile(newfileName);
		close();
		return res;
	}

	@Override
	protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
		String res = "";
		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			// The ".1" instance selects entity index 1 of the physical entity table.
			req.getPdu().addOid(Constants.OID_entPhysicalSoftwareRev + ".1");
			Msg resp = m_snmp.get(m_ftarget, req);
			writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET msg sent. Checking Response...");

			if (!resp.isOk()) {
				// operation failed
				writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET FAILED (Response NOT OK)");
				processSnmpMsgForError(resp, "CmH3c :: getOsVersionFromDevice", "GET");
				throw new CfgMgrException("SNMP Get Failure: " + resp.getErrString(), 25);
			}
			writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET success (Response OK)");

			res = resp.getPdu().getVal(0).asString();
			writeInLog("CmH3c :: getOsVersionFromDevice : OS VERSION = " + res);

		} catch (Exception e) {
			writeInLog("CmH3c :: getOsVersionFromDevice : Could not get os version (Exception:" + e.toString() + ")");
			throw new CfgMgrException("SNMP Get Failure: " + e.toString(), 25);
		}
		// close runs only after a successful read; every exception path skips it.
		close();
		return res;
	}

	@Override
	protected String getRomVersionFromDevice(DevID devid) throws CfgMgrException {
		String res = "";
		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addOid(Constants.OID_entPhysicalFirmwareRev + ".1");
			Msg resp = m_snmp.get(m_ftarget, req);
			writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET msg sent. Checking Response...");

			if (!resp.isOk()) {
				// operation failed
				writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET FAILED (Response NOT OK)");
				processSnmpMsgForError(resp, "CmH3c :: getRomVersionFromDevice", "GET");
				throw new CfgMgrException("SNMP Get Failure: " + resp.getErrString(), 25);
			}
			writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET success (Response OK)");

			res = resp.getPdu().getVal(0).asString();
			writeInLog("CmH3c :: getRomVersionFromDevice : ROM VERSION = " + res);

		} catch (Exception e) {
			writeInLog("CmH3c :: getRomVersionFromDevice : Could not get ROM version. Exception :" + e.toString());
			throw new CfgMgrException("SNMP Get Failure: " + e.toString(), 25);
		}

		return res;
	}

	/**
	 * When the file exists, it is renamed to fileName + ".cfg" and that name is returned; for
	 * example, "./data/download/x" becomes "./data/download/x.cfg". The return value does not
	 * depend on whether renameTo succeeded. A missing file returns "".
	 */
	public String getdeployfilename(String fileName, DevID devId) throws CfgMgrException {
		File f = new File(fileName);
		String newfilename = "";
		if (f.exists()) {
			writeInLog("File exists");
			try {
				File f1 = new File(fileName + ".cfg");
				f.renameTo(f1);
				newfilename = fileName + ".cfg";
			} catch (Exception ex) {
			}
		}
		return newfilename;
	}

	@Override
	public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
		// The CLI session is returned already logged in as manager.
		CmCliH3C cliDriver = new CmCliH3C(devid, getTracer(), m_privateData);
		cliDriver.loginAsManager();
		return cliDriver;
	}

	@Override
	public String extractIpAddress(String config, String oldIpAddress) {
		return oldIpAddress;
	}

	/**
	 * Runs a scan by hand against one fixed device with fixed SNMP community names; any failure
	 * only prints "Error".
	 */
	public static void main(String[] args) {
		try {
			DevID devId = new DevID(InetAddress.getByName("10.11.12.13"), "H3C");
			devId.setSnmpWriteCommName("private");
			devId.setSnmpReadCommName("public");
			System.out.println("trace1");

			CmH3C c = new CmH3C();
			System.out.println("trace2");

			c.getSwConfigFromDevice(devId);

		} catch (Exception e) {
			System.out.println("Error");
		}
	}
}
