/*
 * Holds a DOM node and its nesting level for subclasses, plus a class-wide enabled flag that the
 * XML writer and transformer read; loading the class turns the flag on.
 */
package pl.com.galmelix.xml;

import org.w3c.dom.Node;

public abstract class XmlNodeBase {

	/**
	 * Stays -1 until a level is set.
	 */
	protected int level = -1;
	protected boolean valid = false;
	protected Node node;
	private static boolean enabled;

	static {
		if (!XmlNodeBase.isEnabled())
			XmlNodeBase.setEnabled(true);
	}

	public int getLevel() {
		return this.level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}

	public static void setEnabled(boolean enabled0) {
		XmlNodeBase.enabled = enabled0;
	}

	public static boolean isEnabled() {
		return XmlNodeBase.enabled;
	}

	public static boolean isDisabled() {
		return !XmlNodeBase.isEnabled();
	}
}
