package pl.com.galmelix.xml.tasks;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * What the items of signing tasks and of signed collections have in common:
 * the result of signing the item and the URI of the item's data.
 */
public abstract class AbstractSigningItem extends AbstractXmlNode {

	/**
	 * Both stay null until set.
	 */
	protected SigningResult signingResult = null;
	protected URI uri = null;

	public void setSigningResult(SigningResult signingResult) {
		this.signingResult = signingResult;
	}

	public URI getURI() {
		return uri;
	}

	public void setURI(URI uri) {
		this.uri = uri;
	}
}
