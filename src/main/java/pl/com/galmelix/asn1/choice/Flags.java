package pl.com.galmelix.asn1.choice;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * The switches that the CHOICE classes read: both follow the shared node state.
 */
public class Flags {

	/** 1 while the node state is clear, else 0. */
	public static int primary() {
		// Read on each call; nothing is cached here.
		return AbstractXmlNode.isReady();
	}

	/** The node state itself (0 while it is clear). */
	public static int secondary() {
		// Likewise read fresh on each call.
		return AbstractXmlNode.getState();
	}
}
