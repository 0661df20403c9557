/*
 * Logs in over the inherited CLI, then enters system-view and warns when the response shows a
 * command error. The returned status reflects only the login, with -1 meaning failure, not whether
 * system-view was reached. testCommandExecution and main exercise a login, two display commands
 * and a logout against a device given on the command line.
 */
package com.hp.nis.drivers.cfgmgr.h3c;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.cli.AbstractCliH3C;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.net.InetAddress;

public class CmCliH3C extends AbstractCliH3C {
	
	/**
	 * Only a status other than -1 leads to system-view; a CfgMgrException or an error response
	 * leaves loggedInAsManager false and logs a warning.
	 */
	protected int loginAsManager() {
		int status = loginToDevice();
		boolean loggedInAsManager = false;
		if (status != -1) {
			try {
				String response = sendCLICommand("system-view");
				loggedInAsManager = !hasCommandError(response);
			}
			catch (CfgMgrException e) {
				stackTrace(1, "Failure when try to enter system-view mode", e);
			}
			if (!loggedInAsManager) {
				trace(1, "WARN: Unable to enter config mode in " + m_devid.getIpAddress() + ". Configuration commands will fail");
			}
		}
		else {
			trace(1, "ERROR: Failed to login to device " + m_devid.getIpAddress());
		}
		return status;
		
	}

	protected int loginToDevice() {
		int res = super.performLogin();
		return res;
	}
	
	public int logoutFromDevice() {
		int res = super.performLogout();
		return res;
	}
	
	public CmCliH3C(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
	}
	
	public CmCliH3C(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout) {
		super(devid, t, privateData, telnetTimeout, cliTimeout);
	}
	
	/**
	 * Uses the same username and password for manager and operator, with null tracer and private
	 * data. Logout runs in finally whenever the object was built, including after a failed login.
	 */
	static void testCommandExecution(String ipAddr, String username, String password) {
		CmCliH3C cli = null;
		
		try {
			DevID devId = new DevID(InetAddress.getByName(ipAddr),  null);
			devId.setMgrUsername(username);
			devId.setMgrPasswod(password);
			devId.setOpUsername(username);
			devId.setOpPassword(password);
		
			cli = new CmCliH3C(devId, null, null);
		
			int status = cli.loginAsManager();
			if (status == -1) {
				System.err.println("Failed to login!!");
				return;
			}
		
			String response = null;
			String cmdToSend = "display local-user";
			response = cli.sendCLICommand(cmdToSend);
			System.out.println("Response to " + cmdToSend + " is: " + response);
			
			cmdToSend = "display current-configuration";
			response = cli.sendCLICommand(cmdToSend);
			System.out.println("Response to " + cmdToSend + " is: " + response);
		} 
		catch (Exception e) {
			e.printStackTrace();	
		}
		finally {
			if (cli != null) {
				cli.logoutFromDevice();
			}
		}
	}

	/**
	 * Needs exactly three arguments, and calls System.exit(0) after the test whatever its outcome.
	 */
	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("Usage: java com.hp.nis.drivers.cfgmgr.h3c.CmCliH3C <ip_address> <userName> <password>");
			return;
		}
		testCommandExecution(args[0], args[1], args[2]);
		System.out.println("\t\tTEST ENDED\n");
		System.exit(0);
	}
	
}
