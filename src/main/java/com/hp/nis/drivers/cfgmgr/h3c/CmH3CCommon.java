package com.hp.nis.drivers.cfgmgr.h3c;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cfgmgr.agent.ConfigManagerAgentComponent;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;
import com.procurve.netmgmt.core.fsnmp.Msg;
import com.procurve.netmgmt.core.fsnmp.Pdu;
import com.procurve.netmgmt.core.fsnmp.WalkTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

/**
 * A common class to have all the common methods for SRC and Deploy
 */
public abstract class CmH3CCommon extends CfgMgrDevDriverObj {

	/**
	 * Resolved once, when the class loads; the property file path below is built relative to this
	 * working folder.
	 */
	private static final String RT_TORNOADO = JCoreFramework.getWorkingFolder();

    private static final String colubrisPropertiesFile = RT_TORNOADO + "/config/devConfig/cfgMgrH3C.pdt";
    
    /**Try period before next retry.*/
    protected static long TRY_PERIOD;
    /**Initial wait before device can start getting polled*/
    protected static long INITIAL_WAIT;
    /**Number of retries allowed Per Device*/
    protected static int DEPLOY_WAIT_TRIES;
    /**Number of scan wait tries*/
    protected static int SCAN_WAIT_TRIES;
    
	/**
	 * Constructor
	 */
	public CmH3CCommon(){
		// The timing fields are static, so every new driver instance re-reads the file and
		// overwrites the values seen by all instances.
		loadConstantsFromPropertyFile();
	}
	
	private void loadConstantsFromPropertyFile() {
		
		InputStream file = null;
		
		try{
			file = new FileInputStream(colubrisPropertiesFile);
			Properties colubrisProperty = new Properties();
			colubrisProperty.load(file);
			
			// A missing key makes getProperty return null and parseInt throw, as does a
			// non-integer value. The catch below then resets all four fields, including any
			// already parsed.
			TRY_PERIOD = Integer.parseInt(colubrisProperty.getProperty("TRY_PERIOD"));
			INITIAL_WAIT = Integer.parseInt(colubrisProperty.getProperty("INITIAL_WAIT"));
			DEPLOY_WAIT_TRIES = Integer.parseInt(colubrisProperty.getProperty("DEPLOY_WAIT_TRIES"));
			SCAN_WAIT_TRIES = Integer.parseInt(colubrisProperty.getProperty("SCAN_WAIT_TRIES"));
		}
		catch(Exception e){
			// Fallbacks in milliseconds and attempts: 2000 ms between polls, 15000 ms initial
			// wait.
			TRY_PERIOD = Constants.TRY_PERIOD;
			INITIAL_WAIT = 15000; 
			DEPLOY_WAIT_TRIES = 300;	
			SCAN_WAIT_TRIES = 50;
			
			writeInLog("CmColubris :: loadConstantsFromPropertyFile() : Exception occured. Using default values");
		}
		finally{
			// Closed in finally so the stream is released whether loading succeeded or fell back
			// to defaults.
			if(file != null){
				try{
					file.close();
				}
				catch(Exception e){
					
				}
			}
		}
	}
	
	/**
	 * Method getHwConfig
	 * Gets the hardware configuration for the given device for SCAN and DEPLOYMENT operations 
	 * Returns Hardware configuration in String format
	 * @param devid DevID
	 * @return String
	 * @throws CfgMgrException
	 */
	@Override
	public String getHwConfig(DevID devid) throws CfgMgrException {
		// An IOException from open or the walk is returned as text starting with "Error Initiating
		// Snmp" rather than thrown, so callers must inspect the string.
		String res = "";
		try {
			open(devid);
			res = getHwConfigFromDevice(devid);
		} catch (IOException ioe) {
			res = "Error Initiating Snmp" + ioe.toString();
		} finally {
			close();
		}
		return res;
	}
	
	/**
	 * 
	 * Gets the hardware configuration of Switches for SRC and Deploy ops
	 * @param devid DevID handle to device
	 * @return String Hardware configuration for the device as a String
	 * @throws CfgMgrException
	 */
	
	protected String getHwConfigFromDevice(DevID devid) throws CfgMgrException
	{
		// One walk fetches both Entity MIB columns, so each row pairs a name with its description.
		// For example, 3 physical entities give 3 rows of 2 columns and 3 output lines of the form
		// "name  \tdescr\n".
		String res = "";
		//SNMP Walk over the Entity MIB physical name and description columns
		Msg req = m_snmp.createMsg(m_ftarget);
		Pdu pdu = req.getPdu();
		pdu.addOid(Constants.OID_entPhysicalName);
		pdu.addOid(Constants.OID_entPhysicalDescr);
		WalkTable walk = m_snmp.walk(m_ftarget, req);
		if (walk != null && !walk.getEndMsg().isOk()) 
		{
			stackTrace(5,"CmAlphinity: getHwConfig: Accessing Entity MIB Physical Table: Failure: " + devid.toString(), new IOException(walk.getEndMsg().getErrString()));
			// Processing continues after this, so the marker word can be followed by whatever rows
			// the walk returned.
			res +="Exception";
		}
		if (walk == null) 
		{
			stackTrace(5,"CmAlphinity: getHwConfig: Device Timeout: Failure: " + devid.toString(), null);
			res += "Timeout";
			return res;
		}
		int rows = walk.getNumRows();
		int cols = walk.getNumCols();
		String sName,sDesc;
		for (int r = 0; r < rows; r++) 
		{
			int c= 0;
			while (c < cols) 
			{
				// c advances by two per pass, taking the name from the even column and the
				// description from the next one.
				sName = walk.getVal(r, c++).asString();
				sDesc = walk.getVal(r, c++).asString();
				res += sName+"  \t"+sDesc+"\n";
			}
		}
		return res;
	}

	/**
     * Get the Os version from a device as a String value
	 * @param devid DevID handle to the device
	 * @return String OS Version in string format
	 * @throws CfgMgrException
	 */
	@Override
	public String getOsVersion(DevID devid) throws CfgMgrException {
		String res = null;
		try {
			open(devid);
			res = getOsVersionFromDevice(devid);
		}
		catch (CfgMgrException cme)
		{
			close();
			// Only the exception code is carried over; the message text is dropped.
			throw new CfgMgrException("", cme.getExceptionCode());
		}
		catch (IOException e) {
			close();
			throw new CfgMgrException(e.toString());
		}
		close();
		return res;
	}
    /**
     * Get the Os version from a H3C device. 
     *
     * Input : devid DeviceID handle to the device
     * Output: String OS Version in string format.
     *
     * @param devid DevID DevID handle to the device
     * @return String Software verion.
     * @throws CfgMgrException
     */
	protected String getOsVersionFromDevice(DevID devid) throws CfgMgrException {
		String res = "";
		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			// The ".2" suffix asks for the column instance with index 2, not the whole column.
			req.getPdu().addOid(Constants.OID_entPhysicalSoftwareRev+".2");
			Msg resp = m_snmp.get(m_ftarget, req);
			// Check if OS Version fetched from Device
			writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET msg sent. Checking Response...");
			if (!resp.isOk()) { 
				writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET FAILED (Response NOT OK)");
				// snmp error 
				processSnmpMsgForError(resp,"CmH3c :: getOsVersionFromDevice", "GET");
				// Code 25 marks SNMP failure. This exception is caught just below and wrapped
				// again, also with code 25.
				throw new CfgMgrException("SNMP Get Failure: " + resp.getErrString(), 25);
			}
			writeInLog("CmH3c :: getOsVersionFromDevice : SNMP GET success (Response OK)");
			Pdu r = resp.getPdu();
			// Only the first value in the response PDU is read.
			res = r.getVal(0).asString();
			writeInLog("CmH3c :: getOsVersionFromDevice : OS VERSION = " + res);
			
		} 
		catch (Exception e) {
			writeInLog("CmH3c :: getOsVersionFromDevice : Could not get os version (Exception:" + e.toString() + ")");
			throw new CfgMgrException("SNMP Get Failure: " + e.toString(), 25);
		}
		return res;
	}
    /**
	 * Get the ROM version(Firmware) version from a device as a String value
	 * @param devid DevID Device handle for the device
	 * @return String ROM Version in string format
	 * @throws CfgMgrException
	 */
	public String getRomVersion(DevID devid) throws CfgMgrException 
	{
		String res = "";
		try {
			open(devid);
			res = getRomVersionFromDevice(devid);
		}
		catch (CfgMgrException cme)
		{
			close();
			throw new CfgMgrException("", cme.getExceptionCode());
		}
		catch (IOException e) {
			close();
			throw new CfgMgrException(e.toString());
		}
		close();
		return res;
	}	
	
	/**
	 * Method getRomVersionFromDevice
	 * Gets the Firmware version for a given device
	 * @param devid DevID 
	 * @return String
	 * @throws CfgMgrException
	 */
	protected String getRomVersionFromDevice(DevID devid) throws CfgMgrException {
		String res="";
		try {
			Msg req = m_snmp.createMsg(m_ftarget);
			req.getPdu().addOid(Constants.OID_entPhysicalFirmwareRev+".2");
			Msg resp = m_snmp.get(m_ftarget, req);
            writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET msg sent. Checking Response...");
			if (!resp.isOk()) { // snmp error 
				writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET FAILED (Response NOT OK)");
				processSnmpMsgForError(resp,"CmH3c :: getRomVersionFromDevice", "GET");
				throw new CfgMgrException("SNMP Get Failure: " +resp.getErrString(), 25 );
			}
			writeInLog("CmH3c :: getRomVersionFromDevice : SNMP GET success (Response OK)");
			Pdu r = resp.getPdu(); 
			res = r.getVal(0).asString();
			writeInLog("CmH3c :: getRomVersionFromDevice : ROM VERSION = " + res);
		}
		catch (Exception e) {
			writeInLog("CmH3c :: getRomVersionFromDevice : Could not get ROM version. Exception :"+e.toString());
			throw new CfgMgrException("SNMP Get Failure: "+e.toString(), 25);
		}
		return res;
	}

	
    /**
     * Waits for a device to come back again to a reachable state after a reboot.
     * Implemented based on the property files configuration 
     * 
     * Input : devid DevID handle to the device
     * Input : timeout Timeout value in millisec
     * Output: boolean true if device comes back again; false if not
     * 
     * @param devid DevID handle to the device
     * @param timeout Timeout value in millisec
     * @return boolean true - Device came back; False - Device did not come back
     * @throws CfgMgrException
     */
	@Override
	public boolean waitForReboot(DevID devid, long timeout) throws CfgMgrException {
		return waitForDeviceReboot(devid, timeout);
	}
	
	
    /**
     * Waits for a device to come back again to a reachable state after a reboot.
     * Implemented based on the property files configuration 
     * 
     * Input : devid DevID handle to the device
     * Input : timeout Timeout value in millisec
     * Output: boolean true if device comes back again; false if not
     * 
     * @param devid DevID handle to the device
     * @param timeout Timeout value in millisec
     * @return boolean true - Device came back; False - Device did not come back
     * @throws CfgMgrException
     */
	private boolean waitForDeviceReboot(DevID devid, long timeout) throws CfgMgrException {
		
		// INITIAL_WAIT runs before t1 is taken, so it is not counted against timeout. The worst
		// case is about INITIAL_WAIT + timeout + TRY_PERIOD plus one poll's duration.
		writeInLog("Cm3com :: waitForDeviceReboot() : devid=" + devid.toString()+" \ttimeout="+timeout);
		try {
			Thread.sleep(INITIAL_WAIT);
		} catch (InterruptedException ie) {
            // ignore sleep interrupts
        }
		
		int loop = 0;
		boolean bDevReady = false;
		long t1 = System.currentTimeMillis();
		long t2 = System.currentTimeMillis();
		long elapsed = (t2 - t1);

		// If timeout is zero or negative, the device is never polled and false is returned after
		// the initial wait. With timeout 60000 and TRY_PERIOD 2000, there are about 30 polls.
		while (!bDevReady && (elapsed) < timeout) {
			
			loop++;
			try
			{
				// Only an IOException counts as "not up yet"; any other exception from this poll
				// propagates to the caller.
				getSysOID(devid);
				System.out.println("Cm3com:: waitForDeviceReboot() : returned");
				bDevReady = true;  //Switch is up as there have been no exceptions
			}
			catch(IOException ie)
			{
				System.out.println("Cm3com :: waitForDeviceReboot() : waiting for reboot: attempt=" +loop+ " Elapsed="  +elapsed);
			}
				
			try {
				// This sleep also runs after a successful poll, so a ready device is reported one
				// TRY_PERIOD later.
				Thread.sleep(TRY_PERIOD);
			} catch (InterruptedException ie) {
                // ignore sleep interrupts
            }

			t2 = System.currentTimeMillis();
			elapsed= t2 - t1;
		}
		writeInLog("Cm3com :: waitForDeviceReboot() : Complete bDevRead="+ bDevReady+" \tElapsed="+elapsed);
		return bDevReady;
	}
   
	
	protected String getUniqueIDOfDevice(DevID devid) throws CfgMgrException
	{
		String uniqueId = devid.getUniqueId();
		writeInLog("Unique ID of the device is "+uniqueId);
		return uniqueId;
	}

    /**
     * A small method for getting the contents of a file to  a string.
     * If the file is not found, the method assumes the second filename.
     * In either case, the found file is deleted.
     * 
     * @param fName String Filename pattern
     * @return String File contents
     * @throws CfgMgrException CfgMgrException with contents.
     */
    protected String fileToString(String fName) throws CfgMgrException
    {
        
        String result = "";
        try
        {
            // The plain ".cfg" name is preferred; the "_1.cfg" variant is read only when it is
            // absent. Whichever file is read is deleted afterwards.
            File f = new File(fName + ".cfg"); // String concat
            if (f.exists())
            {
                FileInputStream fis = new FileInputStream(f);
                byte buffer[] = new byte[512];
                int numBytes;
                // read returns -1 at end of file, which ends the loop. Each chunk is decoded with
                // the platform default charset.
                while ( (numBytes = fis.read(buffer)) >= 0 ) { //While they are more of data
                    String s = new String(buffer, 0, numBytes);
                    result += s; 
                }
                fis.close();
                // delete the file.
                f.delete();
            }
            else
            {
                File f1 = new File(fName + "_1.cfg");
                if (!f1.exists())
                {
                    System.out.println("File not found in the data/download directory , Hence exception thrown");
                    // Code 18 is used when neither file exists, and also for read errors; code 17
                    // is used when the open itself fails.
                    throw new CfgMgrException("Error retrieving downloaded file: File does not exist ", 18);
                }
                
                FileInputStream fis = new FileInputStream(f1);
                byte buffer[] = new byte[512];
                int numBytes;
                while ( (numBytes = fis.read(buffer)) >= 0) { //While they are more of data
                    String s = new String(buffer, 0, numBytes);
                    result += s; 
                }
                fis.close();
                // delete the file.
                f1.delete();
            }
            return result;
        }
        catch ( FileNotFoundException  e)
        {
            writeInLog("CmH3C :: fileToString() :: File not found exception encountered!");
            throw new CfgMgrException("Error retrieving downloaded file: " + e.toString(), 17);
        }
        catch ( IOException e2)
        {
            writeInLog("CmH3C :: fileToString() :: Error reading downloaded file: "+fName);
            throw new CfgMgrException("Error reading downloaded file: " + e2.toString(), 18);
        }
    }
    
	/**
	 * Deletes the given temporary file.
	 * 
	 * @param FileNameOfTempFile String name of the file to delete
	 * @return boolean true if the file was deleted; false otherwise
	 */
	
	protected boolean deleteTempFile(String FileNameOfTempFile)
	{
	   try{
		   File fd = new File(FileNameOfTempFile );
		   boolean ret = fd.delete( );
		   // A false result covers both a file that was already gone and one that could not be
		   // removed.
		   if ( ret == false ) { //if file is already delete or could not be deleted
			   writeInLog("Cm3Com :: deleteTempFile() : File already deleted or could not delete file: "+FileNameOfTempFile);
		   }
		   else
		   {
			   writeInLog("Cm3Com :: deleteTempFile() : File deleted successfully! File name ="+FileNameOfTempFile);
			   return true;
		   }
	   }
	   catch(Exception e2)
	   {
		   writeInLog("Cm3Com :: deleteTempFile() : File already deleted or could not delete file: "+FileNameOfTempFile);
	   }
	   
	   return false;
	}
	
	/**
	 * Get address of the host	
	 * @return String Host address
	 * @throws CfgMgrException
	 */
	protected String getHostAddress() throws CfgMgrException
	{
		try
		{
			// The local host address is resolved through JCoreFramework, and resolution failure is
			// reported with code 17.
			InetAddress tftpServerAddress = JCoreFramework.getLocalHost();
			String hostAddress = tftpServerAddress.getHostAddress(); 
			return hostAddress;
		}
		catch(UnknownHostException uhe)
		{
			writeInLog("Cm3com :: formURL() : Could not get IP Address of FTP Server");
			writeInLog("Cm3com :: formURL() :"+uhe.toString());
			throw new CfgMgrException("Accessing FTP Server IP address: "+uhe.toString(), 17);
		}
	}
	
	/**
	 * Process SNMP messages for Error
	 * @param resp
	 * @param method
	 * @param snmpOp
	 */
	protected void processSnmpMsgForError(Msg resp, String method, String snmpOp) {
		writeInLog("Cm3com :: processSnmpMsgForError() : " +snmpOp+ " failed for " + method + " method");
		writeInLog("Cm3com :: processSnmpMsgForError() :  Error is :" +resp.getErrString());
	}
	

	
	/**
	 * Wrapper method to log messages
	 * @param s
	 */
	protected void writeInLog(String s) {
		
		try {
    		// Logged at trace level 5. If the tracer is unavailable, the message goes to standard
    		// output so logging never throws.
    		ConfigManagerAgentComponent.getTracer().trace(5, s);
	   }
	   catch (Exception e) 	{
		   	System.out.println("UNABLE TO LOG:" + s);
	   }
	}

}
