/*
 * Adapts the CLI session to devices where paging is set per VTY line. After the inherited login
 * enters system-view, it reads this session's VTY number from "display users", enters that
 * user-interface, sets screen-length 0 and quits. On logout it reverses this with undo
 * screen-length before running the inherited logout. isLoginCompleted links the two steps, so
 * paging is restored only if all three setup commands succeeded.
 */
package com.hp.nis.drivers.cfgmgr.h3c;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CmCli3Com extends CmCliH3C {

	private static final String USER_INTERFACE_VTY = "user-interface vty";
	private static final String NO_PAGE = "screen-length 0";
	private static final String ENABLE_PAGE = "undo  screen-length";
	String SHOW_USERS = "display users";
	
	/**
	 * Captures the digits after "VTY" on a line containing "+", e.g. "+ 1  VTY 0" gives "0"; tabs,
	 * spaces and "|" may come between them.
	 */
	String REGEX_VTY_NUMBER = "\\+.*VTY[\\t|\\s| ]*([0-9]+)";
	private boolean isLoginCompleted;


	private int currentUserVtyNumber; 

	/**
	 * A failure while setting up paging is logged but not returned, so status still reflects only
	 * the inherited login.
	 */
	@Override
	protected int loginAsManager() {
		int status = super.loginAsManager();
		if (status == 0) {
			try {
				currentUserVtyNumber = getCurrentVtyNumber();
				String response = sendCLICommand(USER_INTERFACE_VTY + " " + currentUserVtyNumber);
				response = response + sendCLICommand(NO_PAGE);
				response = response + sendCLICommand("quit");
				isLoginCompleted = true;
				trace(4, "CmCli3Com: loginAsManager: Disabled page mode");
			}
			catch (CfgMgrException e) {
				stackTrace(1, "ERROR: Failed to disable page mode. Commands with output > 1 page WILL FAIL", e);
				//Do not consider it as failure so that other commands successfully work
			}
		}
		return status;
	}

	/**
	 * Does not disable page mode on 3COM (non-H3C) devices; only logs a warning.
	 */
	protected String disablePageMode() throws CfgMgrException {
		trace(1, "WARN: screen disable is NOT supported in 3COM (non-H3C) devices");
		return null;
	}
	
	/**
	 * Uses the first match in the output. It falls back to 0 when the command fails, no line
	 * matches or the digits do not parse, and logs the response each time.
	 */
	protected int getCurrentVtyNumber() {
		int vty = 0; //used when the VTY number cannot be read
		String response = null;
		try {
			response = sendCLICommand(SHOW_USERS);
			Pattern pattern = Pattern.compile(REGEX_VTY_NUMBER);
			Matcher matcher = pattern.matcher(response);
			if (matcher.find()) {
				String vtyStr = matcher.group(1);
				vty = Integer.parseInt(vtyStr);
				trace(4, "Current users VTY session ID is: " + vty);
			}
			else {
				throw new CfgMgrException("Did not match pattern '" + pattern.pattern() + "i in " + response);
			}
			
		} catch (Exception e) {
			stackTrace(1, "ERROR: Failed to extract current user's VTY session "
					+ "from response " + response + ". Defaulting to " + vty, e);
		} 
		return vty;
	}
	
	/**
	 * The finally block runs the inherited logout even when restoring paging fails.
	 */
	@Override
	protected void executeLogoutCommand() {
		try {
			if (isLoginCompleted) {
				String response = sendCLICommand(USER_INTERFACE_VTY + " " + currentUserVtyNumber);
				response = sendCLICommand(ENABLE_PAGE);
				response = sendCLICommand("quit");
				trace(4, "CmCli3Com: executeLogoutCommand: Enabled page mode (" + response + ")");
			}
		}
		catch (CfgMgrException e) {
			stackTrace(1, "Failed to enable page mode on " + m_devid.getIpAddress(), e);
		}
		finally {
			super.executeLogoutCommand();
		}
	}

	public CmCli3Com(DevID devid, TracerIF t, PropertyDB privateData) {
		super(devid, t, privateData);
	}
	
	public CmCli3Com(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout) {
		super(devid, t, privateData, telnetTimeout, cliTimeout);
	}
	
	public static void main(String[] args) {
		if (args.length != 3) {
			System.err.println("Usage: java com.hp.nis.drivers.cfgmgr.h3c.CmCli3Com <ip_address> <userName> <password>");
			return;
		}
		testCommandExecution(args[0], args[1], args[2]);
		System.out.println("\t\tTEST ENDED\n");
		System.exit(0);
	}
}
