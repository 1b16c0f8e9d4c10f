// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces.enums;

public enum EVarType {
	STRING, BOOLEAN, INTEGER, LONG, FLOAT, DOUBLE, HEXBYTES, PERCENTAGE, TIMESTAMP, UNSUPPORTED;

	// UNSUPPORTED for a number it does not know.
	public static EVarType fromInt(int l_id) {
		return 0 <= l_id && l_id < values().length ? values()[l_id] : UNSUPPORTED;
	}
}
