// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces.enums;

public enum EMeasureType {
	DATA_PORT, CUSTOM;

	public int get_id() {
		return ordinal();
	}
}
