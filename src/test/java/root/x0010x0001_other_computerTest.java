/*
 * Exercises the computer driver through its host calls, with each test building a params map,
 * calling init and then inquire or exec, and checking the returned measures, the log lines or a
 * received packet. Keys in both params and measures put an index in the top byte and a type id
 * below it. Custom measures run shell scripts written into a scripts directory beside the working
 * directory. JUnit makes a fresh instance for each test, so params and log_lines carry over only
 * between calls inside one test.
 */
package root;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureCustomType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.EVarType;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class x0010x0001_other_computerTest {
	/**
	 * Holds every log call as "TYPE text", so tests can check the last entry or search all of
	 * them.
	 */
	private final LinkedList<String> log_lines = new LinkedList<>();
	private final HashMap<Integer, String> params = new HashMap<>();
	// Wakes go to loopback alone.
	private final x0010x0001_other_computer device = new x0010x0001_other_computer(new LogHandler() {
		@Override
		public void log(ELogType l_type, String l_text) {
			log_lines.add(l_type + " " + l_text);
		}
	}, 0) {
		@Override
		LinkedList<InetAddress> get_broadcast_addrs() {
			return new LinkedList<>(List.of(InetAddress.getLoopbackAddress()));
		}
	};

	/**
	 * Packs the index into the top byte; for example, index 1 with CUSTOM_TYPE (id 6) gives key
	 * 0x01000006. A repeated call with the same key overwrites the earlier value.
	 */
	private void param(int l_index, EParamType l_type, Object l_value) {
		params.put((l_index << 24) + l_type.get_id(), String.valueOf(l_value));
	}

	// Custom measure l_index runs the script line l_script with the argument l_arg.
	private void custom(int l_index, String l_script, String l_arg, int l_var_type) throws Exception {
		File file = new File("scripts", "s" + l_index);
		file.getParentFile().mkdirs();
		if (null != l_script) {
			Files.writeString(file.toPath(), "#!/bin/sh\n" + l_script + "\n");
			file.setExecutable(true);
		} else {
			// A null script removes any file left by an earlier test, so the measure finds no
			// script.
			file.delete();
		}
		param(l_index, EParamType.CUSTOM_TYPE, EMeasureCustomType.CMD_SHELL.ordinal());
		// The driver gets the script name and its argument in one string, split by a space.
		param(l_index, EParamType.CUSTOM_PARAM, file.getName() + " " + l_arg);
		param(l_index, EParamType.CUSTOM_VAR_TYPE, l_var_type);
	}

	private HashMap<Integer, Object> inquire() {
		// init runs before every inquire so changes made to params between calls take effect.
		assertEquals(EProcResult.OK, device.init(null, null, params));
		HashMap<Integer, Object> measures = new HashMap<>();
		assertEquals(EProcResult.OK, device.inquire(measures, new HashMap<>()));
		return measures;
	}

	private static int custom_id(int l_index) {
		// For example, custom_id(3) with CUSTOM id 1 gives 0x03000001.
		return (l_index << 24) + EMeasureType.CUSTOM.get_id();
	}

	@Test
	public void ping() throws Exception {
		param(0, EParamType.IP_ADDR, "127.0.0.1");
		custom(1, "echo $1", "x", EVarType.STRING.ordinal());
		// Key 0x1000000 plus the DATA_PORT id reads the index 1 data port measure; a blank address
		// below should leave no measures at all.
		assertEquals(true, inquire().get(0x1000000 | EMeasureType.DATA_PORT.get_id()));
		param(0, EParamType.IP_ADDR, "  ");
		assertTrue(inquire().isEmpty());
	}

	@Test
	public void scriptMeasureGetsEnvironmentAndHidesPassword() throws Exception {
		param(0, EParamType.IP_ADDR, "127.0.0.1");
		param(0, EParamType.LOGIN, "bob");
		param(0, EParamType.PASSWORD, "secret");
		param(0, EParamType.SSH_PORT, 22);
		custom(3, "echo \"$HOST $LOGIN $SSH_PORT $1\"", "arg", EVarType.STRING.ordinal());
		assertEquals("127.0.0.1 bob 22 arg", inquire().get(custom_id(3)));
		assertTrue(log_lines.toString(), log_lines.getLast().startsWith("PNC ") && log_lines.getLast().contains("PASSWORD=***"));
		assertFalse(log_lines.toString().contains("secret"));
		// Removing only the index 0 login leaves an empty LOGIN, hence the double space expected.
		params.remove(EParamType.LOGIN.get_id());
		assertEquals("127.0.0.1  22 arg", inquire().get(custom_id(3)));
	}

	@Test
	public void scriptOutputIsTypedByVarType() throws Exception {
		param(0, EParamType.IP_ADDR, "127.0.0.1");
		// The script prints "y" and then "n", yet the test expects true.
		custom(1, "echo $1; echo n", "y", EVarType.BOOLEAN.ordinal());
		custom(2, "echo $1", "0aFF", EVarType.HEXBYTES.ordinal());
		// 99 is past the known type numbers, so EVarType.fromInt yields UNSUPPORTED, and the raw
		// text "12" is expected.
		custom(3, "echo $1", "12", 99);
		HashMap<Integer, Object> measures = inquire();
		assertEquals(true, measures.get(custom_id(1)));
		assertArrayEquals(new byte[] {0x0a, (byte) 0xff}, (byte[]) measures.get(custom_id(2)));
		assertEquals("12", measures.get(custom_id(3)));
	}

	@Test
	public void missingScriptOrUnparsableOutputStoresNothing() throws Exception {
		param(0, EParamType.IP_ADDR, "127.0.0.1");
		custom(1, null, "x", EVarType.STRING.ordinal());
		custom(2, "echo $1", "12x", EVarType.INTEGER.ordinal());
		// exec keeps the shell's pid for sleep, so the pid file names the process that must be
		// killed.
		custom(3, "echo $$ > scripts/pid; exec sleep 30", "x", EVarType.STRING.ordinal());
		HashMap<Integer, Object> measures = inquire();
		assertFalse(measures.containsKey(custom_id(1)));
		assertFalse(measures.containsKey(custom_id(2)));
		assertFalse(measures.containsKey(custom_id(3)));
		// A script still running after 10 seconds is killed.
		Optional<ProcessHandle> script = ProcessHandle.of(Long.parseLong(Files.readString(Path.of("scripts", "pid")).trim()));
		// An empty handle means the process is already gone; otherwise get throws if it has not
		// exited within 5 seconds.
		if (script.isPresent())
			script.get().onExit().get(5, TimeUnit.SECONDS);
		assertTrue(log_lines.toString(), log_lines.stream().anyMatch(l -> l.startsWith("ERR ") && l.contains("12x")));
	}

	@Test
	public void wakeSendsMagicPacket() throws Exception {
		assertEquals(EProcResult.OK, device.init(null, null, params));
		// Without a MAC address the wake command is rejected.
		assertEquals(EProcResult.REJECTED, device.exec(ECommandType.EXECUTE, 1, null));
		param(0, EParamType.MAC_ADDRESS, "01:23:45:67:89:ab");
		device.init(null, null, params);
		assertEquals(EProcResult.REJECTED, device.exec(ECommandType.EXECUTE, 2, null));
		// The 5 second timeout makes receive throw rather than block if no packet arrives.
		try (DatagramSocket listener = new DatagramSocket(9, InetAddress.getLoopbackAddress())) {
			listener.setSoTimeout(5000);
			assertEquals(EProcResult.OK, device.exec(ECommandType.EXECUTE, 1, null));
			DatagramPacket packet = new DatagramPacket(new byte[200], 200);
			listener.receive(packet);
			byte[] mac = {0x01, 0x23, 0x45, 0x67, (byte) 0x89, (byte) 0xab};
			// A magic packet is six 0xff bytes and then the MAC sixteen times, 102 bytes in all;
			// index 7 gives mac[1], which is 0x23.
			byte[] expected = new byte[102];
			Arrays.fill(expected, 0, 6, (byte) 0xff);
			for (int index = 6; index < 102; index++) {
				expected[index] = mac[index % 6];
			}
			assertArrayEquals(expected, Arrays.copyOf(packet.getData(), packet.getLength()));
		}
		// A two-byte MAC cannot fill the packet, so exec is expected to return FAULT.
		param(0, EParamType.MAC_ADDRESS, "aa:bb");
		device.init(null, null, params);
		assertEquals(EProcResult.FAULT, device.exec(ECommandType.EXECUTE, 1, null));
	}
}
