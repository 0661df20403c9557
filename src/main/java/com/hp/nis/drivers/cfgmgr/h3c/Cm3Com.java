/*
 * Captures a device's running configuration and deploys a configuration file to it over SNMP, with
 * the device moving the file over TFTP to and from this host. Both directions follow the same
 * sequence: destroy the operation row at index .74753, recreate it active in one SET that carries
 * operation type, server address, protocol and file name, wait INITIAL_WAIT, then poll
 * getOperationStatus until the status reads 2. Capture then reads the local file into a string.
 * Deploy renames the file first through getdeployfilename, and afterwards sends a reload request
 * and deletes the file. Secure copy requested alone is refused, and in three flag combinations it
 * is noted in a prefix before the plain transfer goes ahead.
 */
package com.hp.nis.drivers.cfgmgr.h3c;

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

public class Cm3Com extends CmH3CCommon {
	private static final String RUNNING_CONFIG_FILENAME = "runCfgFilename";
    private static final String RUNNING_CONFIG_SCP_FILENAME = "runCfgSCPFilename";
    private static final String STARTUP_CONFIG_SCP_FILENAME = "startupCfgSCPFilename";
	
	/**
	 * Returns the captured configuration text, prefixed by a notice ending in the $&$ separator
	 * when the option asks for secure copy together with the not-supported or failed-over flags.
	 * An option of exactly CFGMGR_SCP_ONLY aborts with code 42 before any device contact, and any
	 * other value gives no prefix.
	 */
	@Override
	public String getSwConfig(DevID devid, long scpOption) throws CfgMgrException
	{
		String res = "";
		
		if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) { 	
			      writeInLog("CmColubris :: getSwConfigFromDevice() : " + "SCP ONLY selected. But, SCP not supported. Aborting!");
			      throw new CfgMgrException ("",42);
		} else if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) || 
		           (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
		           (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
		        // Reached only by the three exact combinations above: options are compared by
		        // equality, not by bit test, so any extra bit set alongside them skips the notice.
		        res += "SecureCopy not supported for this device.";
	       		res += " Proceeding with Unsecure Transfer...$&$";
		}
		   
	      System.out.println("Inside the getSwConfig for the device");
		
		try {
			open(devid);
			// getSwConfigFromDevice closes the session itself on success, so only the error paths
			// below call close.
			res += getSwConfigFromDevice(devid,scpOption);
			System.out.println("Response got from calling the capture config function");
			return res;
			
		} catch (CfgMgrException cme) {
			close();
			// Rewrapping keeps only the exception code; the original message is replaced by an
			// empty one.
			throw new CfgMgrException ("",cme.getExceptionCode());
		} catch (IOException e) {
			close();
			throw new CfgMgrException (e.toString());
		}
	}
	
	/**
	 * Drives one capture: reset the row, start a scan that uploads to this host, poll with
	 * SCAN_WAIT_TRIES, then return the local file's contents. A refused SET throws code 22, an
	 * SNMP I/O error throws 25, and an empty result throws 18. Closes the session on success and
	 * leaves closing on failure to the caller.
	 */
	public String getSwConfigFromDevice(DevID devId,long scpOption) throws CfgMgrException
	{
	    String remoteAddress = devId.getAddress().getHostAddress();
		String res = "";
		
		System.out.println("The scp option that is got from the GUI " + scpOption);
		String uniqueID = "";
		String fileName = "";
		String hostAddress = getHostAddress();
		uniqueID = getUniqueIDOfDevice(devId);
		// The device's unique ID names the transfer file, so captures of different devices do not
		// share a file.
		fileName=Constants.TFTPServerDirectory+uniqueID;
		writeInLog("Filename to be used for Config Scan" + fileName);
		writeInLog("Address of the server " + remoteAddress);
		//Step 1 Issue the Set Command to get the Config file from the Location
		
		try {			     		      
			Msg req = m_snmp.createMsg(m_ftarget);
			// Capture and deploy use the same row index, so this destroy also clears any deploy
			// left on that row.
			req.getPdu().addVB(Constants.OID_h3cCfgOperateRowStatus + ".74753", Constants.ROW_STATUS_DESTROY); //Destroy any Previous Operation
			Msg resp = m_snmp.set(m_ftarget, req);
			if(!resp.isOk()) {
				writeInLog("Cm3com :: makeSNMPSets() : " + "SNMP SET FAILED for LOCATION (Response NOT OK)");
				processSnmpMsgForError(resp, "Cm3com :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp.getErrString(), 22);
			}

			Msg req1 = m_snmp.createMsg(m_ftarget);

			// All five columns travel in one PDU, so the row becomes active with its parameters
			// set in a single SET.
			req1.getPdu().addVB(Constants.OID_h3cCfgOperateRowStatus + ".74753", Constants.ROW_STATUS_ACTIVE);
			req1.getPdu().addVB(Constants.OID_h3cCfgOperateType + ".74753", Constants.CONFIG_SCAN);
			// The server address is this host's address from getHostAddress, wrapped as an AsnObj
			// with type byte 64.
			req1.getPdu().addVB(Constants.OID_h3cCfgOperateServerAddress + ".74753",new AsnObj((byte) 64,hostAddress));
			req1.getPdu().addVB(Constants.OID_h3cCfgOperateProtocol + ".74753", Constants.TFTP);
			req1.getPdu().addVB(Constants.OID_h3cCfgOperateFileName + ".74753", (uniqueID + ".cfg"));
			Msg resp1 = m_snmp.set(m_ftarget,req1);
			System.out.println("SNmp Set Success");
			if (!resp1.isOk()){
				writeInLog("Cm3com :: makeSNMPSets() : " + "SNMP SET FAILED for OPERATION and INITIATE (Response NOT OK)");
				processSnmpMsgForError(resp1, "Cm3com :: makeSNMPSets()", "SET");
				throw new CfgMgrException("SNMP Set Failure: " + resp1.getErrString(), 22);
			}

		} catch (IOException e) {
			writeInLog("Cm3com :: getSwConfigFromDevice() : IOException occured. Config Scan Failure for device :" + devId + " " + e.toString());
			throw new CfgMgrException("SNMP Failure: " + e.toString(), 25);
		}
		
		try{			
			// Gives the device INITIAL_WAIT before the first status read; an interrupt is
			// swallowed and polling starts early.
			Thread.sleep(INITIAL_WAIT);
		}
		catch(Exception ie){}
		
		int opresult=getOperationStatus(devId, SCAN_WAIT_TRIES);

		// Only a final status of 2 leads to reading the file; any other status leaves res empty
		// and reaches the error below.
		if(opresult == 2) {
			res += fileToString(fileName);
		}

		// An operation that did not reach status 2 and a file read as empty both end here with
		// code 18.
		if (res.equals("")) {
			System.out.println("********* File donwloaded doen not exist");
			throw new CfgMgrException("Error retrieving downloaded file: File does not exist ", 18);

		}

		close();
		return res;
	}

	/**
	 * Deploys the named file and returns its outcome text, with the same secure-copy checks and
	 * prefix as getSwConfig. res starts as a single space, so the result always begins with one,
	 * e.g. " Success:abc.cfg".
	 */
	@Override
	public String sendConfig(DevID devid, String fName, String hostName, long scpOption) throws CfgMgrException{
		String res=" ";
		
		if (scpOption == CfgMgrScpConstants.CFGMGR_SCP_ONLY) { 	
			  writeInLog("Cm3Com:: sendConfig() : " + "SCP ONLY selected. But, SCP not supported. Aborting!");
			  throw new CfgMgrException ("",42);
		} else if ((scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED)) || 
				       (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP)) ||
			           (scpOption == (CfgMgrScpConstants.CFGMGR_SCP_ONLY | CfgMgrScpConstants.CFGMGR_SCP_NOT_SUPPORTED | CfgMgrScpConstants.CFGMGR_SCP_FAILED_OVER_TFTP))) {
		        res += "SecureCopy not supported for this device.";
	        	res += " Proceeding with Unsecure Transfer...$&$";
		    }
		  
		try{
			// sendConfigToDevice opens the session and closes it on its own success path; the
			// catches below close on failure.
			res+=sendConfigToDevice(devid, fName);
		   return res;
		}catch(CfgMgrException cme){
		   close();
		   throw new CfgMgrException ("",cme.getExceptionCode());
		}catch(IOException e){
		   close();
		   throw new CfgMgrException (e.toString());
		}
	
	}


	/**
	 * Pushes ./data/download/fName to the device and then asks it to reload. The request differs
	 * from the capture request only in the value of column .2 (5 instead of 3) and in the file
	 * name, the one that getdeployfilename gave the file.
	 */
	protected String sendConfigToDevice(DevID devId,String fName) throws CfgMgrException
	{   
		String res = "";
		String fileName=Constants.TFTPServerDirectory+fName;
		// The file is renamed before any SNMP traffic: with OS version "5.20", fileName "dir/abc"
		// becomes "dir/abc.cfg", and with "7.1" it becomes "dir/abc_1.cfg".
		String newfileName = getdeployfilename(fileName,devId);
		try {
		open(devId);
		String hostAddress = getHostAddress();
		Msg req = m_snmp.createMsg(m_ftarget);
		req.getPdu().addVB(Constants.OID_h3cCfgOperateRowStatus + ".74753", Constants.ROW_STATUS_DESTROY); //Destroy any Previous Operation
		Msg resp = m_snmp.set(m_ftarget, req);
		if(!resp.isOk()) {
			writeInLog("Cm3com :: makeSNMPSets() : " + "SNMP SET FAILED for LOCATION (Response NOT OK)");
			processSnmpMsgForError(resp, "Cm3com :: makeSNMPSets()", "SET");
			throw new CfgMgrException("SNMP Set Failure: " + resp.getErrString(), 22);
		}
		System.out.println("Snmp Set1 Success");
		Msg req1 = m_snmp.createMsg(m_ftarget);

		req1.getPdu().addVB(Constants.OID_h3cCfgOperateRowStatus + ".74753", Constants.ROW_STATUS_ACTIVE);
		req1.getPdu().addVB(Constants.OID_h3cCfgOperateType + ".74753", 5);
		req1.getPdu().addVB(Constants.OID_h3cCfgOperateServerAddress + ".74753",new AsnObj((byte) 64,hostAddress));
		req1.getPdu().addVB(Constants.OID_h3cCfgOperateProtocol + ".74753", Constants.TFTP);
		// Only the renamed file's base name is sent, without the local directory.
		req1.getPdu().addVB(Constants.OID_h3cCfgOperateFileName + ".74753", new File(newfileName).getName());
		Msg resp1 = m_snmp.set(m_ftarget,req1);
		if (!resp1.isOk()){
                        writeInLog("Cm3com :: makeSNMPSets() : " + "SNMP SET FAILED for OPERATION and INITIATE (Response NOT OK)");
                        processSnmpMsgForError(resp1, "Cm3com :: makeSNMPSets()", "SET");
                        throw new CfgMgrException("SNMP Set Failure: " + resp1.getErrString(), 22);
                }
		writeInLog("SNmp Set2 Success");

	}
	catch (IOException e) {
		writeInLog("Cm3com :: getSwConfigFromDevice() : IOException occured. Config Scan Failure for device :" + devId + " " + e.toString());
		throw new CfgMgrException("SNMP Failure: " + e.toString(), 25);
	}

	try{			
		Thread.sleep(INITIAL_WAIT);
		}
	catch(Exception ie){}
	// Waits up to DEPLOY_WAIT_TRIES. Neither outcome throws: status 2 appends "Success:" + fName +
	// ".cfg", and anything else appends " Failure:" + fName.
	int opresult=getOperationStatus(devId, DEPLOY_WAIT_TRIES);
	if(opresult == 2) {
		 res =res+ "Success:"+fName+".cfg";
	} else {
		res =res+ " Failure:"+fName;
	}

	// The reload request is sent whatever the transfer outcome, and its failure is only logged,
	// never added to the result.
	Msg req2 = m_snmp.createMsg(m_ftarget);
		req2.getPdu().addVB(Constants.OID_h3cSysReloadAction, 3);
	Msg resp2 = m_snmp.set(m_ftarget, req2);
	if(!resp2.isOk()){
		writeInLog("SNmp set to reboot failure " + resp2.getErrString());
		writeInLog("Reload action failed");
	} else {
		writeInLog("Reload action Succeeded for the device");
	}

	// The renamed copy is removed whether the deploy succeeded or not.
	deleteTempFile(newfileName);
	close();
	return res;
  }


	/**
	 * Polls the status table until a row reads 2 or counter + 1 walks have been made, with counter
	 * 3 giving at most 4 walks, or until a walk returns null. It sleeps TRY_PERIOD after every walk,
	 * the last one included. The last row of the walk is taken as the current status, and a walk
	 * with no rows leaves it unchanged. A failed open is ignored and polling uses the existing
	 * session.
	 */
	protected int getOperationStatus(DevID devId,int counter) {
		try {
						open(devId);
		} catch (Exception e)
		{
		}
		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();
		// Starting at 1 makes the loop run at least once; any value other than 2 keeps it polling.
		int opresult=1;
		for(int count=0;(opresult!=2 && count<=counter);count++)
		{
			// The column OID is added again on each pass because clearVBs at the end of the loop
			// empties the PDU.
			pdu.addOid(".1.3.6.1.4.1.43.45.1.6.10.1.2.5.1.4");
			WalkTable walk = m_snmp.walk(m_ftarget, req);
			System.out.println("performing walk");
			// A walk whose end message is not OK is only logged; any rows it returned are still
			// read below.
			if ( walk != null && !walk.getEndMsg().isOk() ) {
				stackTrace(5, "Cm3Com: getOperationStatus: Getoperationstatus: Failure: " + devId.toString(), new IOException(walk.getEndMsg().getErrString()));
			}
			if (walk == null) {
				stackTrace(5, "Cm3Com: getOperationStatus: Device Timeout: Failure: " + devId.toString(), null);
				break;
			}
			int rows = walk.getNumRows();
			if (rows > 0) {
				// Reads column 0 of the last row, so when the table holds several rows the earlier
				// ones are ignored.
				opresult = walk.getVal(rows-1, 0).asInt();
			}
			
			writeInLog("Cm3Com::operation result "+opresult);
			writeInLog("Cm3Com::Sleeping 200 ms before getting the status next time");
			try{
				Thread.sleep(TRY_PERIOD);
			}
			catch(Exception ie){}
			pdu.clearVBs();
		}
		return opresult;
	}
	
	
	/**
	 * Renames fileName according to the major number of the device's OS version and returns the
	 * new path: a first dot-separated part of 5 appends ".cfg", and any other number appends
	 * "_1.cfg". When that part is not a number, the exception is swallowed, no rename happens and
	 * an empty string is returned.
	 */
	public String getdeployfilename(String fileName, DevID devId) throws CfgMgrException {
		
		String fwVer = getOsVersion(devId);
		String[] vers = fwVer.split("[.]");
		File f = new File(fileName);
		String newfilename="";
		// Existence is only logged; the rename below is attempted either way.
		if (f.exists()) {
			writeInLog("getdeployfilename::File exists");
		}
		if (vers!=null)
		{
			try {
				int ver = Integer.parseInt(vers[0]);
				if (ver == 5) {
					File f1=new File(fileName+".cfg");
					f.renameTo(f1);
					newfilename=fileName+".cfg";
				} else {
					File f2=new File(fileName+"_1.cfg");
					f.renameTo(f2);
					newfilename=fileName+"_1.cfg";
				}
			} catch (Exception ex) {
			}
		 }
		return newfilename;
	}
	
	/**
	 * Maps error codes 1 to 6, the same codes whose messages getErrorCodeResultMap gives, to
	 * exception codes. For example, 1 gives 42, the code also used when secure copy alone is
	 * requested. Any other code gives 0.
	 */
	protected int getCfgMgrExceptionCode (int code) {
		switch(code)
	    {
		  case 1:
			  return 42;
		  case 2:
			  return 41;
		  case 3:
			  return 40;
		  case 4:
			  return 39;
		  case 5:
			  return 43;
		  case 6:
			  return 45;
		  default:
			  return 0;
		}
	}
	
	/**
	 * Each message for codes 1 to 6 ends in a semicolon; any other code gives an empty string.
	 */
	protected String getErrorCodeResultMap (int code) {
		switch(code)
	    {
		  case 1:
			  return "SSH is not supported on the device. SecureCopy cannot be performed;";
		  case 2:
			  return  "SSH is not enabled on the device. SecureCopy cannot be performed;";
		  case 3:
			  return "Failed to enable SCP on the device. SecureCopy cannot be performed;";
		  case 4:
			  return "SSH is not the preferred CLI mode in PCM. SecureCopy cannot be performed;";
		  case 5:
			  return "Manager Passwords are not set. SecureCopy cannot be performed;";
		  case 6:
			  return "SSH Public Key is not configured. SecureCopy cannot be performed;";
		  default:
			  return "";
		}
	}

	/**
	 * Returns a CmCli3Com session after loginAsManager, which in that class also turns off paging
	 * for the session's VTY line.
	 */
	@Override
	public AbstractDeviceCliSession openSession(DevID devid) throws CfgMgrException {
		CmCli3Com cliDriver = new CmCli3Com(devid, getTracer(), m_privateData);
		cliDriver.loginAsManager();
		return cliDriver;
	}

	/*
	 * (non-Javadoc)
	 * @see com.hp.nis.drivers.cfgmgr.h3c.CmH3CCommon#extractIpAddress(java.lang.String, java.lang.String)
	 */
	@Override
	public String extractIpAddress(String config, String oldIpAddress) {
		/*
		 * returns old Ip address unchanged
		 */
		return oldIpAddress;

	}

}
