/*
 * Keeps certificate entries in a list; subclasses fill it through the list that getEntries
 * returns.
 */
package pl.com.galmelix.xml.archive;

import java.util.ArrayList;

import pl.com.galmelix.xml.AbstractXmlNode;

/**
 * List of certificate entries.
 */
public class CertificateList extends AbstractXmlNode {
	private ArrayList<CertificateEntry> entries = new ArrayList<CertificateEntry>();

	public ArrayList<CertificateEntry> getEntries() {
		return entries;
	}
}
