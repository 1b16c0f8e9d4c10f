// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces;

import java.util.HexFormat;

public class Utils {
	public static String Int2Hex(int l_value) {
		return String.format("0x%08X", l_value);
	}

	public static byte[] parseHexBinary(String l_hex) {
		return HexFormat.of().parseHex(l_hex);
	}
}
