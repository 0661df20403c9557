/*
 * A plain stand-in for one H3C or 3Com switch on 127.0.0.1, for trying and testing the drivers.
 * It is no switch: an SNMP v2c agent (entity table, the config-operation table of both families
 * over a TFTP folder, reload) and a telnet CLI (login, views, display commands, paging), set up by
 * a properties file. It prints each SET and each CLI command it receives.
 * Start: java standin.DeviceStandIn <device.properties>
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageException;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.StatusInformation;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

public class DeviceStandIn implements CommandResponder {
	/** Per family (H3C, 3Com): the config-operation table entry, its result column and the reload scalar. */
	private static final OID[] OPERATIONS = { new OID("1.3.6.1.4.1.2011.10.2.4.1.2.4.1"),
			new OID("1.3.6.1.4.1.43.45.1.6.10.1.2.4.1") };
	private static final OID[] RESULTS = { new OID("1.3.6.1.4.1.2011.10.2.4.1.2.5.1.4"),
			new OID("1.3.6.1.4.1.43.45.1.6.10.1.2.5.1.4") };
	private static final List<OID> RELOADS = List.of(new OID("1.3.6.1.4.1.2011.10.2.3.1.3.2.0"),
			new OID("1.3.6.1.4.1.43.45.1.5.25.19.1.3.2.0"));
	private static final int COL_TYPE = 2, COL_PROTOCOL = 3, COL_FILE = 4, COL_ROW_STATUS = 9;
	/** entPhysicalEntry columns by the property name that gives them. */
	private static final Map<String, String> ENTITY_COLUMNS = Map.of("name", "7", "descr", "2", "firmware", "9", "software", "10");
	private static final String UNRECOGNIZED = "% Unrecognized command found at '^' position.";

	private final Properties props = new Properties();
	private final TreeMap<OID, Variable> mib = new TreeMap<>();
	private final int[] results = new int[OPERATIONS.length];
	private final Path tftpFolder;
	private final int screenLength;
	private String running;
	private String startup;
	private volatile long downUntil;
	/** Connected users by VTY line, and the lines whose paging is off. */
	private final Map<Integer, String> users = new TreeMap<>();
	private final Set<Integer> linesWithoutPaging = new HashSet<>();
	private Thread cliThread;

	public DeviceStandIn(File propertiesFile) throws IOException {
		try (InputStream in = new FileInputStream(propertiesFile)) {
			props.load(in);
		}
		running = Files.readString(propertiesFile.getAbsoluteFile().toPath().resolveSibling(props.getProperty("config")));
		tftpFolder = Path.of(props.getProperty("tftp.folder", "data/download"));
		screenLength = Integer.parseInt(props.getProperty("screen.length", "24"));
		mib.put(new OID("1.3.6.1.2.1.1.2.0"), new OID(props.getProperty("sysObjectID")));
		mib.put(new OID("1.3.6.1.2.1.1.5.0"), new OctetString(props.getProperty("sysname")));
		for (String key : props.stringPropertyNames()) {
			String[] parts = key.split("\\.");
			if (parts.length == 3 && parts[0].equals("entity") && ENTITY_COLUMNS.containsKey(parts[2])) {
				// Only four entPhysicalTable columns are served (descr, name, firmware and
				// software revision), where a device following ENTITY-MIB has more; a walk of any
				// other column finds nothing.
				mib.put(new OID("1.3.6.1.2.1.47.1.1.1.1." + ENTITY_COLUMNS.get(parts[2]) + "." + parts[1]),
						new OctetString(props.getProperty(key)));
			}
		}
	}

	public void start() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress(loopback, port("snmp.port"))));
		snmp.addCommandResponder(this);
		snmp.listen();
		ServerSocket server = new ServerSocket(port("cli.port"), 50, loopback);
		cliThread = new Thread(() -> {
			while (true) {
				try {
					Socket socket = server.accept();
					new Thread(() -> serve(socket)).start();
				} catch (IOException e) {
					return;
				}
			}
		});
		cliThread.setDaemon(true);
		cliThread.start();
		System.out.println("Device stand-in " + props.getProperty("sysname") + ": SNMP on udp 127.0.0.1/" + port("snmp.port")
				+ ", telnet CLI on tcp 127.0.0.1/" + port("cli.port"));
	}

	private int port(String key) {
		return Integer.parseInt(props.getProperty(key));
	}

	private boolean down() {
		return System.currentTimeMillis() < downUntil;
	}

	// ---- SNMP ----

	@Override
	public <A extends org.snmp4j.smi.Address> void processPdu(CommandResponderEvent<A> event) {
		PDU request = event.getPDU();
		String community = new String(event.getSecurityName(), StandardCharsets.ISO_8859_1);
		boolean set = request.getType() == PDU.SET;
		if (down() || !community.equals(props.getProperty(set ? "write.community" : "read.community"))) {
			event.setProcessed(true);
			return;
		}
		PDU response = new PDU();
		response.setType(PDU.RESPONSE);
		response.setRequestID(request.getRequestID());
		boolean reload;
		synchronized (this) {
			reload = set ? set(request, response) : read(request, response);
		}
		try {
			event.getMessageDispatcher().returnResponsePdu(event.getMessageProcessingModel(), event.getSecurityModel(),
					event.getSecurityName(), event.getSecurityLevel(), response, event.getMaxSizeResponsePDU(),
					event.getStateReference(), new StatusInformation());
		} catch (MessageException e) {
			System.out.println("SNMP answer failed: " + e);
		}
		event.setProcessed(true);
		if (reload) {
			synchronized (this) {
				if (startup != null) {
					running = startup;
				}
			}
			downUntil = System.currentTimeMillis() + 1000L * Integer.parseInt(props.getProperty("reboot.seconds", "5"));
			System.out.println("Reloading: no answer until " + new java.util.Date(downUntil));
		}
	}

	private boolean read(PDU request, PDU response) {
		for (VariableBinding vb : request.getVariableBindings()) {
			// Any request type but GETNEXT is answered as a GET, so a GETBULK gets back the
			// requested OIDs themselves and its repetitions are ignored, unlike an SNMPv2c agent,
			// which returns their successors.
			OID oid = request.getType() == PDU.GETNEXT ? mib.higherKey(vb.getOid()) : vb.getOid();
			// A missing OID always gives noSuchObject, where a standard agent gives noSuchInstance
			// when the object exists but the instance does not.
			Variable value = oid == null ? Null.endOfMibView : mib.getOrDefault(oid, Null.noSuchObject);
			response.add(new VariableBinding(oid == null ? vb.getOid() : oid, value));
		}
		return false;
	}

	/** Stores the config-operation columns; row status 6 clears the row, 4 runs its operation. Returns true for a reload. */
	private boolean set(PDU request, PDU response) {
		System.out.println("SNMP SET " + request.getVariableBindings());
		response.addAll(request.getVariableBindings());
		boolean reload = false;
		int family = -1;
		OID activated = null;
		for (int i = 0; i < request.size(); i++) {
			OID oid = request.get(i).getOid();
			Variable value = request.get(i).getVariable();
			if (RELOADS.contains(oid)) {
				reload |= value.toInt() == 3;
				continue;
			}
			int f = OPERATIONS.length - 1;
			while (f >= 0 && !(oid.startsWith(OPERATIONS[f]) && oid.size() > OPERATIONS[f].size() + 1)) {
				f--;
			}
			if (f < 0) {
				// Bindings before this one are already stored and stay so, whereas a standard SET
				// takes effect for all its bindings or none.
				response.setErrorStatus(PDU.notWritable);
				response.setErrorIndex(i + 1);
				return false;
			}
			int column = oid.get(OPERATIONS[f].size());
			OID row = new OID(oid.getValue(), OPERATIONS[f].size() + 1, oid.size() - OPERATIONS[f].size() - 1);
			if (column == COL_ROW_STATUS && value.toInt() == 6) {
				for (int c = 1; c <= COL_ROW_STATUS; c++) {
					mib.remove(cell(f, c, row));
				}
				continue;
			}
			if (column == COL_ROW_STATUS && value.toInt() == 4) {
				family = f;
				activated = row;
			}
			mib.put(oid, value);
		}
		if (family >= 0) {
			runOperation(family, activated);
		}
		return reload;
	}

	private static OID cell(int family, int column, OID row) {
		return new OID(OPERATIONS[family].getValue()).append(column).append(row);
	}

	/** Type 3 writes the running configuration to the TFTP folder, type 5 reads the startup one from it. */
	private void runOperation(int family, OID row) {
		Variable type = mib.get(cell(family, COL_TYPE, row));
		Variable protocol = mib.get(cell(family, COL_PROTOCOL, row));
		Variable file = mib.get(cell(family, COL_FILE, row));
		boolean ok = false;
		try {
			if (type == null || protocol == null || file == null || protocol.toInt() != 2) {
				throw new IOException("operation, TFTP protocol or file name missing");
			}
			Path path = tftpFolder.resolve(file.toString());
			if (type.toInt() == 3) {
				Files.createDirectories(tftpFolder);
				Files.writeString(path, running);
				ok = true;
			} else if (type.toInt() == 5) {
				startup = Files.readString(path);
				ok = true;
			}
			System.out.println("Operation " + type + " on " + path + (ok ? " done" : " unknown"));
		} catch (IOException e) {
			System.out.println("Operation failed: " + e);
		}
		mib.put(new OID(RESULTS[family].getValue()).append(++results[family]), new Integer32(ok ? 2 : 3));
	}

	// ---- telnet CLI ----

	private void serve(Socket socket) {
		Integer vty = null;
		try (socket; PushbackInputStream in = new PushbackInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream()) {
			write(out, "\r\nUsername:");
			String user = readLine(in);
			write(out, "\r\nPassword:");
			String password = readLine(in);
			if (down() || !props.getProperty("username").equals(user) || !props.getProperty("password").equals(password)) {
				write(out, "\r\n% Login failed!\r\n");
				return;
			}
			synchronized (this) {
				for (vty = 0; users.containsKey(vty); vty++) {
				}
				users.put(vty, user);
			}
			String sysname = props.getProperty("sysname");
			String view = null; // null: user view; "": system view; "-ui-vtyN": that line's view
			boolean screenDisabled = false;
			write(out, "\r\n");
			while (true) {
				write(out, (view == null ? "<" + sysname + ">" : "[" + sysname + view + "]"));
				String line = readLine(in);
				if (line == null) {
					return;
				}
				String command = line.trim().replaceAll("\\s+", " ");
				System.out.println("CLI VTY " + vty + ": " + command);
				String output = "";
				if (command.isEmpty()) {
					continue;
				} else if (command.equals("quit")) {
					if (view == null) {
						return;
					}
					view = view.isEmpty() ? null : "";
				} else if (command.equals("system-view") && view == null) {
					view = "";
				} else if (command.matches("user-interface vty \\d+") && "".equals(view)) {
					view = "-ui-vty" + command.substring(command.lastIndexOf(' ') + 1);
				} else if (command.equals("screen-length disable")) {
					screenDisabled = true;
				} else if ((command.equals("screen-length 0") || command.equals("undo screen-length"))
						&& view != null && view.startsWith("-ui-vty")) {
					int uiLine = Integer.parseInt(view.substring("-ui-vty".length()));
					synchronized (this) {
						if (command.startsWith("undo")) {
							linesWithoutPaging.remove(uiLine);
						} else {
							linesWithoutPaging.add(uiLine);
						}
					}
				} else if (command.equals("display users")) {
					output = displayUsers(vty);
				} else if (command.equals("display local-user")) {
					output = "  The contents of local user " + props.getProperty("username") + ":\n  State:        Active\n"
							+ "  ServiceType:  telnet\n  Level:        3\n  Total 1 local user(s) matched.";
				} else if (command.equals("display current-configuration")) {
					synchronized (this) {
						output = running;
					}
				} else {
					output = UNRECOGNIZED;
				}
				boolean paging;
				synchronized (this) {
					paging = !screenDisabled && !linesWithoutPaging.contains(vty);
				}
				if (!print(in, out, output, paging)) {
					return;
				}
			}
		} catch (IOException e) {
			System.out.println("CLI line closed: " + e);
		} finally {
			synchronized (this) {
				users.remove(vty);
			}
		}
	}

	private synchronized String displayUsers(int asking) {
		StringBuilder text = new StringBuilder("  UI    Delay     Type  Ipaddress   Username\n");
		for (Map.Entry<Integer, String> user : users.entrySet()) {
			text.append(user.getKey() == asking ? "+ " : "  ").append(user.getKey() + 1).append("  VTY ").append(user.getKey())
					.append("   00:00:00  TEL   127.0.0.1   ").append(user.getValue()).append('\n');
		}
		return text.toString();
	}

	/** Prints the output; with paging on, stops at "---- More ----" after each screen until a key comes. */
	private boolean print(InputStream in, OutputStream out, String output, boolean paging) throws IOException {
		String[] lines = output.isEmpty() ? new String[0] : output.split("\r?\n");
		for (int i = 0; i < lines.length; i++) {
			if (paging && i > 0 && i % screenLength == 0) {
				write(out, "  ---- More ----");
				if (readByte(in) < 0) {
					return false;
				}
				write(out, "\r\n");
			}
			write(out, lines[i] + "\r\n");
		}
		return true;
	}

	private static void write(OutputStream out, String text) throws IOException {
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/** The next data byte, passing over telnet commands and option negotiation. */
	private static int readByte(InputStream in) throws IOException {
		int b = in.read();
		while (b == 255) {
			int command = in.read();
			if (command == 250) { // subnegotiation: up to IAC SE
				while ((b = in.read()) >= 0 && b != 240) {
				}
			} else if (command >= 251 && command <= 254) {
				in.read();
			} else if (command == 255 || command < 0) {
				return command;
			}
			b = in.read();
		}
		return b;
	}

	/** A line ended by LF, CR LF or CR NUL; null when the line closes. */
	private static String readLine(PushbackInputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int b;
		while ((b = readByte(in)) >= 0 && b != '\r' && b != '\n') {
			line.append((char) b);
		}
		if (b == '\r' && (b = in.read()) != '\n' && b != 0 && b >= 0) {
			in.unread(b);
		}
		return b < 0 && line.length() == 0 ? null : line.toString();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("Usage: java standin.DeviceStandIn <device.properties>");
			System.exit(2);
		}
		DeviceStandIn device = new DeviceStandIn(new File(args[0]));
		device.start();
		device.cliThread.join();
	}
}
