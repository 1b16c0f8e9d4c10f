// Stand-in for the host's c5277_interfaces library: only what the driver calls.
package c5277_interfaces;

public class Percentage {
	private final double value;

	private Percentage(double l_value) {
		value = l_value;
	}

	// Takes "42" or "42.5%".
	public static Percentage parsePercentage(String l_text) {
		String text = l_text.trim();
		return new Percentage(Double.parseDouble(text.endsWith("%") ? text.substring(0, text.length() - 1) : text));
	}

	@Override
	public String toString() {
		return value + "%";
	}
}
