package com.hp.nis.drivers.cfgmgr.h3c;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.hp.nis.cfgmgr.drivers.CfgMgrScpConstants;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;

import standin.DeviceStandIn;

/** Each job of both drivers, run as the host runs it, against a device stand-in on free ports of 127.0.0.1. */
class DriverJobsTest {
	/** Longer than the device's screen of 5 lines. */
	private static final String CONFIG = "#\n sysname test-switch\n#\ninterface GigabitEthernet1/0/1\n port access vlan 10\n#\n"
			+ "interface GigabitEthernet1/0/2\n shutdown\n#\nreturn\n";

	@TempDir
	Path dir;
	/**
	 * Its default communities, public for reads and private for writes, match read.community and
	 * write.community in the properties; JUnit makes a new instance per test, so a community
	 * changed in one test does not carry over.
	 */
	private final DevID devid = new DevID(InetAddress.getLoopbackAddress(), "127.0.0.1");

	/** Starts a device whose entity 2 runs the given software, and points the drivers at it. */
	private void startDevice(String entity2Software) throws IOException {
		int snmpPort;
		int cliPort;
		try (DatagramSocket udp = new DatagramSocket(0); ServerSocket tcp = new ServerSocket(0)) {
			snmpPort = udp.getLocalPort();
			cliPort = tcp.getLocalPort();
		}
		Files.writeString(dir.resolve("device.cfg"), CONFIG);
		Files.writeString(dir.resolve("device.properties"), String.join("\n", "snmp.port=" + snmpPort, "cli.port=" + cliPort,
				"read.community=public", "write.community=private", "sysObjectID=1.3.6.1.4.1.25506.1.1", "sysname=test-switch",
				"username=admin", "password=secret", "entity.1.name=Chassis", "entity.1.descr=Test chassis",
				"entity.1.software=5.20 Release 1", "entity.1.firmware=101", "entity.2.name=Board", "entity.2.descr=Main board",
				"entity.2.software=" + entity2Software, "entity.2.firmware=202", "config=device.cfg", "reboot.seconds=1",
				"screen.length=5"));
		new DeviceStandIn(dir.resolve("device.properties").toFile()).start();
		// The drivers' SNMP target and telnet session read these ports, falling back to 161 and 23
		// when they are unset.
		System.setProperty("snmp.port", String.valueOf(snmpPort));
		System.setProperty("cli.port", String.valueOf(cliPort));
		devid.setMgrUsername("admin");
		devid.setMgrPasswod("secret");
	}

	@AfterEach
	void pointAtNoDevice() {
		System.clearProperty("snmp.port");
		System.clearProperty("cli.port");
		System.clearProperty("snmp.host");
	}

	private static List<CmH3CCommon> drivers() {
		return List.of(new CmH3C(), new Cm3Com());
	}

	@Test
	void scanReturnsTheRunningConfiguration() throws Exception {
		startDevice("5.20 Release 2");
		for (CmH3CCommon driver : drivers()) {
			assertEquals(CONFIG, driver.getSwConfig(devid, 0));
		}
	}

	@Test
	void scpOnlyIsRefusedWith42() {
		for (CmH3CCommon driver : drivers()) {
			assertEquals(42, assertThrows(CfgMgrException.class,
					() -> driver.getSwConfig(devid, CfgMgrScpConstants.CFGMGR_SCP_ONLY)).getExceptionCode());
			assertEquals(42, assertThrows(CfgMgrException.class,
					() -> driver.sendConfig(devid, "x", "127.0.0.1", CfgMgrScpConstants.CFGMGR_SCP_ONLY)).getExceptionCode());
		}
	}

	@Test
	void scanThatTheDeviceReportsFailedOrLeavesUnansweredEndsWith18() throws Exception {
		startDevice("5.20 Release 2");
		// a folder where the device writes the file makes its transfer fail
		Path blocked = Files.createDirectories(Path.of("data/download/127.0.0.1.cfg"));
		try {
			for (CmH3CCommon driver : drivers()) {
				assertEquals(18, assertThrows(CfgMgrException.class, () -> driver.getSwConfig(devid, 0)).getExceptionCode());
			}
		} finally {
			Files.delete(blocked);
		}
		// the device takes the SETs but leaves the status walk unanswered
		devid.setSnmpReadCommName("unknown");
		try {
			for (CmH3CCommon driver : drivers()) {
				assertEquals(18, assertThrows(CfgMgrException.class, () -> driver.getSwConfig(devid, 0)).getExceptionCode());
			}
		} finally {
			Files.deleteIfExists(blocked);
		}
	}

	@Test
	void deployedConfigurationRunsAfterTheReload() throws Exception {
		assertDeployRuns(new CmH3C(), "5.20 Release 2");
		// Cm3Com names the file by the major OS version of entity 2: <name>.cfg for 5, <name>_1.cfg for others
		assertDeployRuns(new Cm3Com(), "5.20 Release 2");
		assertDeployRuns(new Cm3Com(), "3.10 Release 2");
	}

	private void assertDeployRuns(CmH3CCommon driver, String entity2Software) throws Exception {
		startDevice(entity2Software);
		String deployed = CONFIG.replace("test-switch", "deployed-switch");
		Files.createDirectories(Path.of("data/download"));
		Files.writeString(Path.of("data/download/deployed"), deployed);
		assertEquals(" Success:deployed.cfg", driver.sendConfig(devid, "deployed", "127.0.0.1", 0));
		assertTrue(driver.waitForReboot(devid, 10000));
		assertEquals(deployed, driver.getSwConfig(devid, 0));
	}

	@Test
	void waitForRebootIsFalseWhenNothingAnswers() throws Exception {
		// The socket is closed before the driver polls, so nothing listens on the borrowed port
		// and no SNMP answer comes within 500 ms.
		try (DatagramSocket nothing = new DatagramSocket(0)) {
			System.setProperty("snmp.port", String.valueOf(nothing.getLocalPort()));
		}
		assertFalse(new CmH3C().waitForReboot(devid, 500));
	}

	@Test
	void hardwareInventoryHasALinePerEntity() throws Exception {
		startDevice("5.20 Release 2");
		for (CmH3CCommon driver : drivers()) {
			// One line per entity row in index order: name, two spaces, a tab, then the
			// description.
			assertEquals("Chassis  \tTest chassis\nBoard  \tMain board\n", driver.getHwConfig(devid));
		}
	}

	@Test
	void versionsComeFromEntity1ForH3CAndEntity2For3Com() throws Exception {
		startDevice("3.10 Release 9");
		assertEquals("5.20 Release 1", new CmH3C().getOsVersion(devid));
		assertEquals("101", new CmH3C().getRomVersion(devid));
		assertEquals("3.10 Release 9", new Cm3Com().getOsVersion(devid));
		assertEquals("202", new Cm3Com().getRomVersion(devid));
	}

	@Test
	void extractIpAddressKeepsTheOldAddress() {
		for (CmH3CCommon driver : drivers()) {
			assertEquals("127.0.0.5", driver.extractIpAddress(CONFIG, "127.0.0.5"));
		}
	}

	@Test
	void mainScansItsFixedDeviceAtSnmpHost() throws Exception {
		startDevice("5.20 Release 2");
		System.setProperty("snmp.host", "127.0.0.1");
		String out = printed(false, () -> CmH3C.main(new String[0]));
		assertTrue(out.contains("trace2") && !out.contains("Error"), out);
	}

	@Test
	void h3cSessionReturnsOutputLongerThanAPage() throws Exception {
		startDevice("5.20 Release 2");
		AbstractDeviceCliSession session = new CmH3C().openSession(devid);
		try {
			assertEquals(CONFIG, session.sendCLICommand("display current-configuration").replace("\r", ""));
		} finally {
			session.performLogout();
		}
	}

	@Test
	void threeComSessionTurnsPagingOffOnItsOwnLineAndBackOnAtLogout() throws Exception {
		startDevice("5.20 Release 2");
		AbstractDeviceCliSession onLine0 = new AbstractDeviceCliSession(devid, null, null, 2000, 1000) { };
		assertEquals(0, onLine0.performLogin());
		AbstractDeviceCliSession session = new Cm3Com().openSession(devid);
		assertEquals(CONFIG, session.sendCLICommand("display current-configuration").replace("\r", ""));
		session.performLogout();
		AbstractDeviceCliSession onLine1 = new AbstractDeviceCliSession(devid, null, null, 2000, 1000) { };
		assertEquals(0, onLine1.performLogin());
		assertThrows(CfgMgrException.class, () -> onLine1.sendCLICommand("display current-configuration"));
		onLine1.performLogout();
		onLine0.performLogout();
	}

	@Test
	void cliProgramsPrintLocalUsersAndConfigurationOrFailedLogin() throws Exception {
		startDevice("5.20 Release 2");
		String out = printed(false, () -> CmCliH3C.testCommandExecution("127.0.0.1", "admin", "secret")).replace("\r", "");
		assertTrue(out.contains("Response to display local-user is:   The contents of local user admin:"), out);
		assertTrue(out.contains("Response to display current-configuration is: " + CONFIG), out);
		assertTrue(printed(true, () -> CmCliH3C.testCommandExecution("127.0.0.1", "admin", "wrong")).contains("Failed to login!!"));
	}

	/** What the action prints to standard output, or to standard error. */
	private static String printed(boolean err, Runnable action) {
		// Swaps in an autoflushing stream over a byte buffer and restores the original in finally
		// even when the action throws; the text decodes with the default charset.
		PrintStream original = err ? System.err : System.out;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		if (err) {
			System.setErr(new PrintStream(text, true));
		} else {
			System.setOut(new PrintStream(text, true));
		}
		try {
			action.run();
		} finally {
			if (err) {
				System.setErr(original);
			} else {
				System.setOut(original);
			}
		}
		return text.toString();
	}
}
