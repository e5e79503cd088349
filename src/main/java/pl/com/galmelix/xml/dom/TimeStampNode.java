package pl.com.galmelix.xml.dom;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * A time stamp of a signature: its encapsulated time stamp token.
 */
public abstract class TimeStampNode extends AbstractXmlNode {
	/**
	 * Static, so one switch serves every time stamp node in the process; it starts as false.
	 */
	private static boolean enabled = false;
	private static boolean flagSet = false;

	protected Base64Value encapsulatedValue = null;

	public Base64Value getEncapsulatedValue() {
		return encapsulatedValue;
	}

	public void setEncapsulatedValue(Base64Value encapsulatedValue) {
		this.encapsulatedValue = encapsulatedValue;
	}

	// the encapsulated token: its Id and its base64 value
	public Base64Value getContent() {
		return encapsulatedValue;
	}

	public static boolean isEnabled() {
		return enabled;
	}

	public static boolean isDisabled() {
		return !isEnabled();
	}

	/**
	 * Changes the switch for every instance at once, not just for one node.
	 */
	public static void setEnabled(boolean value) {
		enabled = value;
	}

	public static boolean isFlagSet() {
		return flagSet;
	}
}
