/* Stand-in for the host framework: its working folder (setting jcore.workingFolder) and its own address. */
package com.hp.jcore.framework;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class JCoreFramework {
	public static String getWorkingFolder() {
		return System.getProperty("jcore.workingFolder", ".");
	}

	/** The address at which devices reach the host's TFTP folder; the devices here are stand-ins on this machine. */
	public static InetAddress getLocalHost() throws UnknownHostException {
		return InetAddress.getLoopbackAddress();
	}
}
