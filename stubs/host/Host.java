// Stand-in for the host program: it loads the driver with the params given on the command line,
// runs init and one inquire, and with exec=CHANNEL one exec.
package host;

import c5277_interfaces.LogHandler;
import c5277_interfaces.Utils;
import c5277_interfaces.enums.ECommandType;
import c5277_interfaces.enums.EParamType;
import root.x0010x0001_other_computer;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class Host {
	// Use: java -cp target/classes host.Host [N.]NAME=value ... [exec=CHANNEL]
	public static void main(String[] l_args) {
		HashMap<Integer, String> params = new HashMap<>();
		Integer channel = null;
		for (String arg : l_args) {
			String name = arg.substring(0, arg.indexOf('='));
			String value = arg.substring(arg.indexOf('=') + 1);
			int dot = name.indexOf('.');
			if ("exec".equals(name)) {
				channel = Integer.parseInt(value);
			} else {
				int index = 0 < dot ? Integer.parseInt(name.substring(0, dot)) : 0;
				params.put((index << 24) + EParamType.valueOf(name.substring(dot + 1)).get_id(), value);
			}
		}
		x0010x0001_other_computer device = new x0010x0001_other_computer(new LogHandler(), 0);
		System.out.println("init: " + device.init(null, null, params));
		HashMap<Integer, Object> measures = new HashMap<>();
		System.out.println("inquire: " + device.inquire(measures, new HashMap<>()));
		for (Map.Entry<Integer, Object> measure : measures.entrySet()) {
			Object value = measure.getValue();
			System.out.println(Utils.Int2Hex(measure.getKey()) + " = "
					+ (value instanceof byte[] ? HexFormat.of().formatHex((byte[]) value) : value));
		}
		if (null != channel) {
			System.out.println("exec: " + device.exec(ECommandType.EXECUTE, channel, null));
		}
	}
}
