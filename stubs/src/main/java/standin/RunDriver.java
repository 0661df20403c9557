/*
 * The host's part, as a short example: creates a driver by class name and a DevID for the device
 * address, runs one job and prints its result or its CfgMgrException code.
 */
package standin;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import com.hp.jcore.framework.JCoreFramework;
import com.hp.nis.cli.AbstractDeviceCliSession;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.drivers.cfgmgr.CfgMgrDevDriverObj;

/**
 * Exits with 2 on fewer than three arguments or an unknown job, with 1 on a CfgMgrException, and
 * with 0 after a printed result. The deploy job first copies the config file into data/download
 * and passes the driver only its file name.
 */
public class RunDriver {
	private static final String USAGE = "Usage: java standin.RunDriver <driver class> <device address> <job> [arguments]\n"
			+ "jobs: scan [scpOption] | deploy <config file> [scpOption] | hw | os | rom | reboot <timeout ms>\n"
			+ "      | cli <user> <password> <command> | ip <config file> <old address>";

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.err.println(USAGE);
			System.exit(2);
		}
		CfgMgrDevDriverObj driver = (CfgMgrDevDriverObj) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		DevID devid = new DevID(InetAddress.getByName(args[1]), args[1]);
		try {
			System.out.println(run(driver, devid, args));
		} catch (CfgMgrException e) {
			System.out.println("CfgMgrException code " + e.getExceptionCode() + ": " + e.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}

	private static String run(CfgMgrDevDriverObj driver, DevID devid, String[] args) throws Exception {
		long scpOption = 0;
		switch (args[2]) {
		case "scan":
			return driver.getSwConfig(devid, args.length > 3 ? Long.parseLong(args[3]) : scpOption);
		case "deploy":
			Path file = Path.of(args[3]);
			Files.createDirectories(Path.of("data/download"));
			Files.copy(file, Path.of("data/download", file.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
			return driver.sendConfig(devid, file.getFileName().toString(), JCoreFramework.getLocalHost().getHostAddress(),
					args.length > 4 ? Long.parseLong(args[4]) : scpOption);
		case "hw":
			return driver.getHwConfig(devid);
		case "os":
			return driver.getOsVersion(devid);
		case "rom":
			return driver.getRomVersion(devid);
		case "reboot":
			return String.valueOf(driver.waitForReboot(devid, Long.parseLong(args[3])));
		case "cli":
			devid.setMgrUsername(args[3]);
			devid.setMgrPasswod(args[4]);
			AbstractDeviceCliSession session = driver.openSession(devid);
			try {
				return session.sendCLICommand(args[5]);
			} finally {
				session.performLogout();
			}
		case "ip":
			return driver.extractIpAddress(Files.readString(Path.of(args[3])), args[4]);
		default:
			System.err.println(USAGE);
			System.exit(2);
			return null;
		}
	}
}
