// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces.enums;

public enum EParamType {
	MAC_ADDRESS, IP_ADDR, HOST, LOGIN, PASSWORD, SSH_PORT, CUSTOM_TYPE, CUSTOM_PARAM, CUSTOM_VAR_TYPE;

	public int get_id() {
		return ordinal();
	}

	public static EParamType from_id(int l_id) {
		return 0 <= l_id && l_id < values().length ? values()[l_id] : null;
	}
}
