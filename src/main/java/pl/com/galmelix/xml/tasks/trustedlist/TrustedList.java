package pl.com.galmelix.xml.tasks.trustedlist;

import pl.com.galmelix.xml.tasks.TrustedListInformation;

/**
 * Trusted list of a trust anchor: the trusted-list information element under the name the
 * trust anchor writes it with.
 */
public class TrustedList extends TrustedListInformation {

	/**
	 * Same output as encodeXML of the trusted-list information.
	 */
	public byte[] toXml(String prefix, String uri) {
		return encodeXML(prefix, uri);
	}
}
