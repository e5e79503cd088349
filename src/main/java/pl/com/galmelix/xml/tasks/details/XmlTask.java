package pl.com.galmelix.xml.tasks.details;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * Base of the task elements of a signature block: the data the task works on and the
 * flow guard shared by the readers and writers of this package.
 */
public abstract class XmlTask extends AbstractXmlNode {

	// flow guard shared by the task readers and writers; the full path runs while it is unset
	private static AbstractXmlNode[] nodes;

	public static AbstractXmlNode[] getNodes() {
		return nodes;
	}

	/**
	 * Stores the given array itself; being static, it applies to every reader and writer at once,
	 * with no synchronization.
	 */
	public static void setNodes(AbstractXmlNode[] guard) {
		nodes = guard;
	}

	protected Reference reference = null;

	public Reference getReference() {
		return reference;
	}

	public void setReference(Reference reference) {
		this.reference = reference;
	}
}
