// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces.instances;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.events.Event;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

// Base of a driver: the host creates it, calls init() with its params, then polls inquire().
public abstract class DeviceInstance {
	private final LogHandler log_handler;
	protected String version;
	protected HashMap<Integer, String> params;

	public DeviceInstance(LogHandler l_log, long l_time_delta) {
		log_handler = l_log;
	}

	protected void log(Exception l_ex) {
		log(ELogType.ERR, l_ex);
	}

	protected void log(ELogType l_type, Exception l_ex) {
		log(l_type, l_ex.toString());
	}

	protected void log(ELogType l_type, String l_text) {
		log_handler.log(l_type, l_text);
	}

	public abstract EProcResult init(Instance l_parent_gateway, Interface l_iface, HashMap<Integer, String> l_params);

	public abstract EProcResult inquire(HashMap<Integer, Object> l_measures, HashMap<Integer, Event> l_events);

	public abstract EProcResult exec(ECommandType l_command, int l_channel_num, byte[] l_param);

	public abstract EProcResult info(DeviceInfo l_info, boolean l_uid_addressing);
}
