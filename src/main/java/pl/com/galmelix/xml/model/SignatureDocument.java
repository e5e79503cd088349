package pl.com.galmelix.xml.model;

import java.util.List;

import pl.com.galmelix.xml.node.Exporter;

/**
 * A document of several signatures: the root element that lists them, as {@link Exporter} writes it.
 */
public class SignatureDocument extends Exporter {

	private String id = null;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public List<Part> getSignatures() {
		// Returns the same list as getParts, and toXml below writes what build writes.
		return getParts();
	}

	public byte[] toXml(String indent, String encoding) {
		return build(indent, encoding);
	}
}
