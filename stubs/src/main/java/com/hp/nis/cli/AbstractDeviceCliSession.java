/*
 * Stand-in for the config-manager host's CLI session: a telnet session (commons-net) to the
 * device's address at the cli.port setting, logged in with the device's manager credentials.
 */
package com.hp.nis.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.net.telnet.TelnetClient;

import com.hp.jcore.util.PropertyDB;
import com.hp.nis.doloader.CfgMgrException;
import com.hp.nis.doloader.DevID;
import com.hp.nis.doloader.TracerIF;

public abstract class AbstractDeviceCliSession {
	/** A device prompt: {@code <name>}, {@code [name]} or {@code [name-view]}. */
	private static final Pattern PROMPT = Pattern.compile("<[^<>]+>|\\[[^\\[\\]]+\\]");

	protected DevID m_devid;
	private final TracerIF tracer;
	private final int telnetTimeout;
	private final int cliTimeout;
	private final TelnetClient telnet = new TelnetClient();

	public AbstractDeviceCliSession(DevID devid, TracerIF t, PropertyDB privateData) {
		this(devid, t, privateData, 10000, 10000);
	}

	public AbstractDeviceCliSession(DevID devid, TracerIF t, PropertyDB privateData, int telnetTimeout, int cliTimeout) {
		m_devid = devid;
		tracer = t;
		this.telnetTimeout = telnetTimeout;
		this.cliTimeout = cliTimeout;
	}

	/** Connects and answers the Username and Password prompts: 0 when logged in, -1 when not. */
	public int performLogin() {
		try {
			telnet.setReaderThread(false);
			telnet.setConnectTimeout(telnetTimeout);
			telnet.connect(m_devid.getAddress(), Integer.getInteger("cli.port", 23));
			readUntil(line -> line.endsWith("Username:"));
			send(m_devid.getMgrUsername());
			readUntil(line -> line.endsWith("Password:"));
			send(m_devid.getMgrPassword());
			readUntil(line -> PROMPT.matcher(line).matches());
			return 0;
		} catch (IOException e) {
			stackTrace(1, "Login to " + m_devid.getIpAddress() + " failed", e);
			disconnect();
			return -1;
		}
	}

	/** Runs a command and returns what the device printed before its next prompt. */
	public String sendCLICommand(String command) throws CfgMgrException {
		if (!telnet.isConnected()) {
			throw new CfgMgrException("Not connected to " + m_devid.getIpAddress());
		}
		try {
			send(command);
		} catch (IOException e) {
			throw new CfgMgrException("Sending '" + command + "' failed: " + e);
		}
		String text = readUntil(line -> PROMPT.matcher(line).matches());
		return text.substring(0, text.lastIndexOf('\n') + 1);
	}

	public boolean hasCommandError(String response) {
		return response != null && Pattern.compile("^\\s*%", Pattern.MULTILINE).matcher(response).find();
	}

	public int performLogout() {
		int res = telnet.isConnected() ? 0 : -1;
		executeLogoutCommand();
		disconnect();
		return res;
	}

	/** Leaves each view until the device closes the line. */
	protected void executeLogoutCommand() {
		try {
			for (int i = 0; i < 5; i++) {
				sendCLICommand("quit");
			}
		} catch (CfgMgrException e) {
			// the device closed the line
		}
	}

	private void send(String line) throws IOException {
		OutputStream out = telnet.getOutputStream();
		out.write((line + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** Reads until the last line, trimmed, passes the test, or throws when the line closes or cliTimeout passes. */
	private String readUntil(Predicate<String> lastLineDone) throws CfgMgrException {
		StringBuilder text = new StringBuilder();
		long deadline = System.currentTimeMillis() + cliTimeout;
		try {
			InputStream in = telnet.getInputStream();
			while (!lastLineDone.test(text.substring(text.lastIndexOf("\n") + 1).trim())) {
				long left = deadline - System.currentTimeMillis();
				if (left > 0) {
					telnet.setSoTimeout((int) left);
				}
				int b = left > 0 ? in.read() : -1;
				if (b < 0) {
					throw new CfgMgrException((System.currentTimeMillis() >= deadline ? "No prompt within "
							+ cliTimeout + " ms" : "Line closed") + " by " + m_devid.getIpAddress() + " after: " + text);
				}
				text.append((char) b);
			}
		} catch (CfgMgrException e) {
			throw e;
		} catch (IOException e) {
			throw new CfgMgrException(e.toString());
		}
		return text.toString();
	}

	private void disconnect() {
		try {
			telnet.disconnect();
		} catch (IOException e) {
			// not connected
		}
	}

	protected void trace(int level, String message) {
		if (tracer != null) {
			tracer.trace(level, message);
		} else {
			System.out.println("[" + level + "] " + message);
		}
	}

	protected void stackTrace(int level, String message, Exception e) {
		trace(level, e == null ? message : message + ": " + e);
	}
}
