/*
 * Base for DOM-backed XML items: holds the wrapped node, an index that stays -1 until set, an
 * initialized flag, and one integer state shared by every subclass.
 */
package pl.com.galmelix.xml;

import org.w3c.dom.Node;

public abstract class AbstractXmlNode {
	protected boolean initialized = false;
	protected Node node;
	protected int index = -1;
	
	private static int state = 0;
	static {
		if (getState() != 0) {
			setState(5);
		}
	}
	
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public Node getNode() {
		return node;
	}

	public void setNode(Node node) {
		this.node = node;
	}
	
	public static void setState(int val) {
		state = val;
	}
	
	public static int getState() {
		return state;
	}
	
	/**
	 * Returns 1 when the shared state is 0 and 0 otherwise, as an int rather than a boolean.
	 */
	public static int isReady() {
		return getState() == 0 ? 1 : 0;
	}
}
