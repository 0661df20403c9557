/* Stand-in for the host's secure-copy request flags; 0 asks for a plain TFTP transfer. */
package com.hp.nis.cfgmgr.drivers;

public interface CfgMgrScpConstants {
	long CFGMGR_SCP_ONLY = 1;
	long CFGMGR_SCP_NOT_SUPPORTED = 2;
	long CFGMGR_SCP_FAILED_OVER_TFTP = 4;
}
