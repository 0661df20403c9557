/* Stand-in for the config-manager host's H3C CLI session: turns paging off for its line after login. */
package com.hp.nis.cli;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractCliH3C extends AbstractDeviceCliSession {
	public AbstractCliH3C(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
	}

	public AbstractCliH3C(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout) {
		super(devid, t, privateData, telnetTimeout, cliTimeout);
	}

	@Override
	public int performLogin() {
		int status = super.performLogin();
		if (status == 0) {
			try {
				disablePageMode();
			} catch (CfgMgrException e) {
				stackTrace(1, "Failed to disable page mode on " + m_devid.getIpAddress(), e);
			}
		}
		return status;
	}

	protected String disablePageMode() throws CfgMgrException {
		return sendCLICommand("screen-length disable");
	}
}
