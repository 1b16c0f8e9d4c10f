// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public class LogHandler {
	public void log(ELogType l_type, String l_text) {
		System.out.println(l_type + ": " + l_text);
	}
}
