/*
 * Drives a remote computer as a device by pinging its IP address, running local shell scripts as
 * custom measures, and waking it with a Wake-on-LAN packet. init must run first, because it fills
 * the MAC, IP, custom measure list and script environment that inquire and exec read. inquire
 * stores reachability on channel 1 of the data port measure, then runs each configured script and
 * converts its first output line to the configured variable type. exec broadcasts the magic packet
 * on every up, non-loopback interface that has a broadcast address. info is not supported and
 * throws.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Percentage;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EMeasureCustomType;
import c5277_interfaces.enums.EMeasureType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.EVarType;
import c5277_interfaces.events.Event;
import c5277_interfaces.instances.DeviceInstance;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

public class x0010x0001_other_computer extends DeviceInstance {
	/**
	 * One custom measure built from a group of parameters that share the same high byte, which
	 * becomes the measure channel.
	 */
	private class CustomObject {
		private int id;
		private EMeasureCustomType type;
		private String param;
		private EVarType var_type;

		public CustomObject(int l_id, EMeasureCustomType l_type, String l_param, EVarType l_var_type) {
			id = l_id;
			type = l_type;
			param = l_param;
			var_type = l_var_type;
		}

		public int get_id() {
			return id;
		}

		public EMeasureCustomType get_type() {
			return type;
		}

		public String get_param() {
			return param;
		}

		public EVarType get_var_type() {
			return var_type;
		}
	}

	private static final int WAKE_ON_LAN_PORT = 9;
	
	/**
	 * Colon-separated hex MAC; exec needs at least six parts, otherwise parsing throws and exec
	 * returns FAULT.
	 */
	private String mac = null;
	private String ip_addr;
	private LinkedList<CustomObject> cobjects = new LinkedList<>();
	/**
	 * Entries of the form NAME=value, passed to scripts as their whole environment.
	 */
	private LinkedList<String> script_vars = new LinkedList<>();

	public x0010x0001_other_computer(LogHandler l_log, long l_time_delta) {
		super(l_log, l_time_delta);
		version = "0.0.1";
	}

	@Override
	public EProcResult init(Instance l_parent_gateway, Interface l_iface, HashMap<Integer, String> l_params) {
		params = l_params;
		mac = l_params.get(EParamType.MAC_ADDRESS.get_id());
		ip_addr = l_params.get(EParamType.IP_ADDR.get_id());
		// Both lists are cleared so that calling init again does not duplicate measures or
		// variables.
		cobjects.clear();
		script_vars.clear();
		for (int id : l_params.keySet()) {
			// A parameter id keeps its type in the low 24 bits and a subtype index in the high
			// byte, so masking finds the type for any subtype.
			EParamType ept = EParamType.from_id(id & 0xFFFFFF);
			String param_value = l_params.get(id);
			// The password value is masked in console output.
			System.out.println(ept + " " + Utils.Int2Hex(id) + " = " + (EParamType.PASSWORD == ept ? "***" : param_value));
			switch (ept) {
			case IP_ADDR:
			case HOST:
				script_vars.add("HOST=" + param_value);
				break;
			case LOGIN:
				script_vars.add("LOGIN=" + param_value);
				break;
			case PASSWORD:
				script_vars.add("PASSWORD=" + param_value);
				break;
			case SSH_PORT:
				script_vars.add("SSH_PORT=" + param_value);
				break;
			default:
				// Only a non-empty custom type entry starts a measure; for example id
				// (2<<24)+CUSTOM_TYPE gives subtype 2, whose parameter and variable type are read
				// from (2<<24)+CUSTOM_PARAM and (2<<24)+CUSTOM_VAR_TYPE.
				if (EParamType.CUSTOM_TYPE.get_id() == (id & 0xFFFFFF) && null != param_value && !param_value.isEmpty()) {
					int subtype_id = id >> 24;
					String param = l_params.get((subtype_id<<24)+EParamType.CUSTOM_PARAM.get_id());
					EVarType var_type = EVarType.STRING;
					String var_type_id = l_params.get((subtype_id<<24)+EParamType.CUSTOM_VAR_TYPE.get_id());
					// A missing, non-numeric or UNSUPPORTED variable type falls back to STRING.
					try {
						var_type = EVarType.fromInt(Integer.parseInt(var_type_id));
						if(EVarType.UNSUPPORTED == var_type) var_type = EVarType.STRING;
					}catch(Exception ex) {}
					cobjects.add(new CustomObject(subtype_id, EMeasureCustomType.fromInt(Integer.parseInt(param_value)), 
							param, var_type));
				}
			}
		}
		return EProcResult.OK;
	}

	@Override
	public EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events) {
		// simple ping mode
		if(null != ip_addr && !ip_addr.trim().isEmpty()) {
			try {
				// A failed lookup or ping leaves the reachability measure unset rather than false.
				l_measures.put((0x1000000 | EMeasureType.DATA_PORT.get_id()), InetAddress.getByName(ip_addr).isReachable(1000));
			}catch(Exception ex) {}
			// communications by commands support
			for(CustomObject cobject : cobjects) {
				StringBuilder sb = new StringBuilder("inquire:");
				String result = null;
				try {
					sb.append(cobject.get_type()).append("|");
					switch (cobject.get_type()) {
					case CMD_SHELL:
						sb.append(cobject.get_param()).append("|");
						// The parameter is split on whitespace; the first token names a script
						// under the scripts directory relative to the working directory, and the
						// rest are its arguments.
						String[] commands = cobject.get_param().split("\\s+");
						commands[0] = "scripts" + File.separator + commands[0];
						File file = new File(commands[0]);
						// A missing script leaves the result null, so only the log line is
						// written.
						if (file.exists()) {
							for (String sv : script_vars)
								sb.append(sv.startsWith("PASSWORD=") ? "PASSWORD=***" : sv).append(" ");
							// Because an environment array is given, the script sees only these
							// variables, not the parent's environment.
							Process process = Runtime.getRuntime().exec(commands, script_vars.toArray(new String[0]));
							// After 10 seconds without exit the script is killed, the result stays
							// null and no measure is stored.
							if (process.waitFor(10, TimeUnit.SECONDS)) {
								Scanner sc = null;
								try {
									sc = new Scanner(process.getInputStream());
									if (sc.hasNextLine()) {
										// Only the first output line is used.
										result = sc.nextLine().trim();
									}
								} catch (Exception ex) {
								}
								if (null != sc)
									sc.close();
							} else {
								process.destroyForcibly();
							}
						}
						break;
					}

					// An empty or null result stores nothing; a parse failure below is logged and
					// the measure is skipped, while the summary log line is still written.
					if(null != result && !result.isEmpty()) {
						Object obj;
						switch(cobject.get_var_type()) {
						case BOOLEAN:
							// Case-insensitive "y" or "true", or exactly "1", gives true; any
							// other text gives false.
							obj = result.equalsIgnoreCase("y") || result.equalsIgnoreCase("true") || result.equals("1");
							break;
						case DOUBLE:
							obj = Double.parseDouble(result);
							break;
						case FLOAT:
							obj = Float.parseFloat(result);
							break;
						case HEXBYTES:
							obj = Utils.parseHexBinary(result);
							break;
						case INTEGER:
						case TIMESTAMP:	
							obj = Integer.parseInt(result);
							break;
						case LONG:
							obj = Long.parseLong(result);
							break;
						case PERCENTAGE:
							obj = Percentage.parsePercentage(result);
							break;
						default:
							obj = result;
						}
						// The key puts the subtype in the high byte, matching the parameter layout
						// read in init.
						l_measures.put((cobject.get_id() << 24) + EMeasureType.CUSTOM.get_id(), obj);
					}
				} catch (Exception ex) {
					log(ex);
				}
				// The summary reads type|script|environment=result, with the password hidden.
				sb.append("=").append(result);
				log(ELogType.PNC, sb.toString());
			}
		}

		return EProcResult.OK;
	}

	@Override
	public EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_param) {
		EProcResult result = EProcResult.REJECTED;
		// Only EXECUTE on channel 1 with a MAC set is accepted; anything else returns REJECTED.
		if (ECommandType.EXECUTE == l_command && 1 == l_channel_num && null != mac && !mac.trim().isEmpty()) {
			try{
				byte[] _mac = new byte[6];
				String[] parts = mac.split(":");
				for(int index = 0; index <6; index++) {
					_mac[index] = (byte)Integer.parseInt(parts[index], 16);
				}
				// Wake-on-LAN magic packet: 6 x 0xFF followed by the MAC repeated 16 times
				byte[] magic = new byte[6 + 16 * _mac.length];
				int offset = 0;
				Arrays.fill(magic, 0, 6, (byte)0xFF);
				offset = 6;
				for(int iteration=0; iteration<16; iteration++) {
					System.arraycopy(_mac, 0, magic, offset, _mac.length);
					offset += _mac.length;
				}
				DatagramSocket socket = new DatagramSocket();
				socket.setBroadcast(true);
				// A failure on one address is logged and the rest are still tried; the result
				// stays OK.
				for(InetAddress _address : get_broadcast_addrs()) {
					try {
						DatagramPacket request = new DatagramPacket(magic, magic.length, _address, WAKE_ON_LAN_PORT);
						socket.send(request);
					}catch(Exception ex) {
						log(ELogType.ERR, ex);
					}
				}
				try {
					socket.close();
				}catch(Exception ex) {
				}
				result = EProcResult.OK;
			}catch(Exception ex) {
				log(ELogType.ERR, ex);
				result = EProcResult.FAULT;
			}
		}
		return result;
	}

	LinkedList<InetAddress> get_broadcast_addrs() throws SocketException{
		LinkedList<InetAddress> result = new LinkedList<>();
		Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
		while(ifaces.hasMoreElements()) {
			NetworkInterface iface = ifaces.nextElement();
			// Loopback and down interfaces cannot reach the target network, so they are skipped.
			if(iface.isLoopback() || !iface.isUp()) continue;
			for(InterfaceAddress addr : iface.getInterfaceAddresses()) {
				// Only addresses that report a broadcast address are used, which excludes IPv6
				// addresses.
				if(null != addr.getBroadcast()) {
					result.add(addr.getBroadcast());
				}
			}
		}
		return result;
	}

	@Override
	public EProcResult info(DeviceInfo l_info, boolean l_uid_addressing) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

}
