package com.hp.nis.drivers.cfgmgr.h3c;

/**
 * Shared by the H3C drivers. CmH3CCommon and Cm3Com reference these by qualified name rather
 * than implementing the interface.
 */
public interface Constants
{
	//SNMP OIDS Used By the Device Drivers
	public static final 	String 	OID_entPhysicalName = ".1.3.6.1.2.1.47.1.1.1.1.7";
	/**
	 * Entity MIB table columns. An instance index must be appended for a single GET, and they are
	 * used as-is for a walk.
	 */
	public static final		String	OID_entPhysicalDescr = ".1.3.6.1.2.1.47.1.1.1.1.2";
	
	public final static String TFTPServerDirectory = "./data/download/";

	/**
	 * Same directory as TFTPServerDirectory.
	 */
	public final static String filePath = "./data/download/";

	// SNMP related Constants
		public final static String OID_h3cCfgOperateType = ".1.3.6.1.4.1.43.45.1.6.10.1.2.4.1.2";
		public final static String OID_h3cCfgOperateProtocol = ".1.3.6.1.4.1.43.45.1.6.10.1.2.4.1.3";
		public final static String OID_h3cCfgOperateRowStatus = ".1.3.6.1.4.1.43.45.1.6.10.1.2.4.1.9";
		public final static String OID_h3cCfgOperateServerAddress = ".1.3.6.1.4.1.43.45.1.6.10.1.2.4.1.5";
		public final static String OID_h3cCfgOperateFileName = ".1.3.6.1.4.1.43.45.1.6.10.1.2.4.1.4";

		
		public final static String OID_entPhysicalSoftwareRev = ".1.3.6.1.2.1.47.1.1.1.1.10";
		public final static String OID_entPhysicalFirmwareRev = ".1.3.6.1.2.1.47.1.1.1.1.9";

		/**
		 * Ends in ".0", so it is a scalar instance usable directly in GET or SET.
		 */
		public final static String OID_h3cSysReloadAction = ".1.3.6.1.4.1.43.45.1.5.25.19.1.3.2.0";
		
		
		public static final int TFTP = 2;

		public static final int ROW_STATUS_DESTROY = 6;
		public static final int ROW_STATUS_ACTIVE = 4;

		public static final int CONFIG_SCAN = 3;
		public static final int CONFIG_DEPLOY = 4;
		
		/**
		 * Time to wait before polling device for next retry.
		 */
		public static final long TRY_PERIOD = 2000;	
		
		/**
		 * Initial wait time for bringing the device back again.
		 * After this a device is pinged to reach a 
		 * reachable state and then it is put to final SCAN
		 * or DEPLOY operation.
		 */
		public static final long INITIAL_WAIT = 20000;   
	
}
