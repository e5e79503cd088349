/*
 * Models one XML element whose children are time stamps, signatures, certificate and revocation
 * values and several single-valued parts, and keeps the order of those children so they can be
 * written back as they were read. parse walks the DOM children of a node, builds a child object
 * for each one it knows, stores it in a typed list or a single field, and appends a name for each
 * distinct child to usedNames. render opens the element, writes the children in usedNames order,
 * then writes anything held but never named, and closes the element. Setters and several list
 * getters also append names, so the order of those calls shapes the output; most of this
 * bookkeeping depends on the FeatureFlags alpha and beta switches.
 */
package pl.com.galmelix.xml.dom;

import java.util.ArrayList;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.xml.AbstractXmlNode;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.xmldsig.ArchiveTimeStamp;
import pl.com.galmelix.xml.xmldsig.SigAndRefsTimeStamp;
import pl.com.galmelix.xml.xmldsig.SignatureTimeStamp;
import pl.com.galmelix.xml.xmldsig.SigningTimeRef;
import pl.com.galmelix.xml.xmldsig.XmlSignature;
import pl.com.galmelix.xml.signing.KeyInfoFactory;

/**
 * setNode, setIndex and the initialized value passed to the start tag in render are not declared
 * in this class, so they come from its superclass chain.
 */
public class XmlTemplate extends UnsignedSignatureProperties {
	/**
	 * Assigned in the static block from STRINGS slot 6, the same slot render uses for the closing
	 * element name.
	 */
	public static final String ROOT_NAME;
	/**
	 * Raw list of Filter objects; render casts each entry. Each filter is keyed in usedNames by
	 * STRINGS[15] followed by its attribute value, so filters with different values get separate
	 * positions.
	 */
	private ArrayList filters = new ArrayList<>();
	/**
	 * Mixes SigningTimeRef entries (parsed when n is 1) with EncapsulatedTimeStamp entries (any
	 * other n); render picks the type with instanceof and treats anything that is not an
	 * EncapsulatedTimeStamp as a SigningTimeRef.
	 */
	private ArrayList groups = new ArrayList<>();
	private ArrayList<SignatureTimeStamp> sections = new ArrayList<>();
	private ArrayList<SigAndRefsTimeStamp> blocks = new ArrayList<>();
	/**
	 * Keyed in usedNames per attribute value, in the same way as filters.
	 */
	private ArrayList<ArchiveTimeStamp> links = new ArrayList<>();
	/**
	 * Signatures are keyed in usedNames by node id, or by key info when the id is empty; render
	 * writes them with sign rather than serialize.
	 */
	private ArrayList<XmlSignature> items = new ArrayList<>();
	/**
	 * Single-valued children start null; render skips a null child but still marks its slot as
	 * handled.
	 */
	private CrlRevocationRefs head = null;
	private RevocationValues body = null;
	private Footer footer = null;
	private Sidebar sidebar = null;
	private OcspValues toolbar = null;
	private CertificateValues menu = null;
	private Header header = null;
	private Aside aside = null;
	// names of the child elements in the order in which they were read or set
	private ArrayList<String> usedNames = new ArrayList<>();
	/**
	 * Fixed table of element names filled once by the static block; every method reads it by
	 * constant index, so 29 is the highest usable index.
	 */
	private static final String[] STRINGS;

	static {
		final String[] strings = new String[30];
		int count = 0;
		String data = "";
		int dataLength = "".length();
		char chunkLength = '\u0011';
		int position = -1;
		int seed = 93;
		boolean lastPart = false;
		// each chunk is prefixed by its length and xor-decoded with the seed and a rotating mask
		while (true) {
			position++;
			if (data.isEmpty()) {
				break;
			}
			final char[] chars = data.substring(position, position + chunkLength).toCharArray();
			int index = 0;
			do {
				int mask;
				switch (index % 7) {
					case 0:
						mask = 50;
						break;
					case 1:
						mask = 14;
						break;
					case 2:
						mask = 86;
						break;
					case 3:
						mask = 104;
						break;
					case 4:
						mask = 118;
						break;
					case 5:
						mask = 94;
						break;
					default:
						mask = 13;
						break;
				}
				chars[index] = (char) (chars[index] ^ (seed ^ mask));
				index++;
			} while (index < chars.length);
			// Each decoded chunk fills the next slot in order; interning lets equal names share
			// one instance.
			strings[count++] = new String(chars).intern();
			position += chunkLength;
			if (position < dataLength) {
				chunkLength = data.charAt(position);
				continue;
			}
			// Once the first data string is used up, the loop switches a single time to a second
			// string with its own first chunk length and seed; lastPart ends the loop after that
			// string.
			if (lastPart) {
				break;
			}
			lastPart = true;
			data = "";
			dataLength = "".length();
			chunkLength = '\u0019';
			position = -1;
			seed = 90;
		}
		STRINGS = strings;
		// ROOT_NAME is final but can only be set after STRINGS is built, so it is assigned here
		// rather than where it is declared.
		ROOT_NAME = XmlTemplate.STRINGS[6];
	}

	/**
	 * Returns the live list rather than a copy, so a caller that edits it changes the order render
	 * uses.
	 */
	public ArrayList<String> getUsedNames() {
		return usedNames;
	}

	public CertificateValues getMenu() {
		return menu;
	}

	/**
	 * The contains check keeps at most one entry per name, so calling the setter again does not
	 * move the child's position in render order.
	 */
	public void setMenu(final CertificateValues menu) {
		final boolean alpha = FeatureFlags.isAlpha();
		this.menu = menu;
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[19])) {
			usedNames.add(XmlTemplate.STRINGS[19]);
		}
	}

	public ArrayList getFilters() {
		return filters;
	}

	public void setFilters(final ArrayList filters) {
		this.filters = filters;
		final boolean alpha = FeatureFlags.isAlpha();
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[15])) {
			usedNames.add(XmlTemplate.STRINGS[15]);
		}
	}

	/**
	 * The returned array is sized from filters; when alpha is set this call also records a name in
	 * usedNames.
	 */
	public Filter[] getFilterArray() {
		ArrayList list = usedNames;
		if (FeatureFlags.isAlpha()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[12])) {
				usedNames.add(XmlTemplate.STRINGS[15]);
			}
			list = filters;
		}
		return (Filter[]) list.toArray(new Filter[filters.size()]);
	}

	/**
	 * When beta is unset, this returns the live groups list and records the group name, so merely
	 * reading the list can fix where groups appear in render.
	 */
	public ArrayList getGroups() {
		ArrayList list = usedNames;
		if (!FeatureFlags.isBeta()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[27])) {
				usedNames.add(XmlTemplate.STRINGS[27]);
			}
			list = groups;
		}
		return list;
	}

	public void setGroups(final ArrayList groups) {
		final boolean alpha = FeatureFlags.isAlpha();
		this.groups = groups;
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[27])) {
			usedNames.add(XmlTemplate.STRINGS[27]);
		}
	}

	public CrlRevocationRefs getHead() {
		return head;
	}

	/**
	 * parse also goes through this setter, so when beta is unset the name is recorded here first
	 * and the contains check that follows in parse adds nothing.
	 */
	public void setHead(final CrlRevocationRefs head) {
		final boolean beta = FeatureFlags.isBeta();
		this.head = head;
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[4])) {
			usedNames.add(XmlTemplate.STRINGS[4]);
		}
	}

	public RevocationValues getBody() {
		return body;
	}

	public void setBody(final RevocationValues body) {
		if (!FeatureFlags.isBeta() && !usedNames.contains(XmlTemplate.STRINGS[21])) {
			usedNames.add(XmlTemplate.STRINGS[21]);
		}
		this.body = body;
	}

	public OcspValues getToolbar() {
		return toolbar;
	}

	public void setToolbar(final OcspValues toolbar) {
		final boolean beta = FeatureFlags.isBeta();
		this.toolbar = toolbar;
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[20])) {
			usedNames.add(XmlTemplate.STRINGS[29]);
		}
	}

	/**
	 * Like the other list getters, reading this list can record its name as a side effect, placing
	 * it in render order at the moment of the first read.
	 */
	public ArrayList<SignatureTimeStamp> getSections() {
		ArrayList list = usedNames;
		if (FeatureFlags.isAlpha()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[26])) {
				usedNames.add(XmlTemplate.STRINGS[26]);
			}
			list = sections;
		}
		return list;
	}

	public void setSections(final ArrayList<SignatureTimeStamp> sections) {
		this.sections = sections;
		final boolean alpha = FeatureFlags.isAlpha();
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[26])) {
			usedNames.add(XmlTemplate.STRINGS[26]);
		}
	}

	public ArrayList<SigAndRefsTimeStamp> getBlocks() {
		ArrayList list = usedNames;
		if (FeatureFlags.isAlpha()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[0])) {
				usedNames.add(XmlTemplate.STRINGS[0]);
			}
			list = blocks;
		}
		return list;
	}

	public void setBlocks(final ArrayList<SigAndRefsTimeStamp> blocks) {
		this.blocks = blocks;
		final boolean alpha = FeatureFlags.isAlpha();
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[0])) {
			usedNames.add(XmlTemplate.STRINGS[0]);
		}
	}

	public ArrayList<ArchiveTimeStamp> getLinks() {
		ArrayList list = usedNames;
		if (!FeatureFlags.isBeta()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[23])) {
				usedNames.add(XmlTemplate.STRINGS[10]);
			}
			list = links;
		}
		return list;
	}

	/**
	 * When beta is unset, the links name is recorded once; it is the same prefix parse uses for
	 * keyed archive time stamps.
	 */
	public void setLinks(final ArrayList<ArchiveTimeStamp> links) {
		final boolean beta = FeatureFlags.isBeta();
		this.links = links;
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[10])) {
			usedNames.add(XmlTemplate.STRINGS[10]);
		}
	}

	public ArrayList<XmlSignature> getItems() {
		ArrayList list = usedNames;
		if (FeatureFlags.isAlpha()) {
			if (!usedNames.contains(XmlTemplate.STRINGS[3])) {
				usedNames.add(XmlTemplate.STRINGS[3]);
			}
			list = items;
		}
		return list;
	}

	public void setItems(final ArrayList<XmlSignature> items) {
		final boolean alpha = FeatureFlags.isAlpha();
		this.items = items;
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[13])) {
			usedNames.add(XmlTemplate.STRINGS[3]);
		}
	}

	public Footer getFooter() {
		return footer;
	}

	public void setFooter(final Footer footer) {
		final boolean beta = FeatureFlags.isBeta();
		this.footer = footer;
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[14])) {
			usedNames.add(XmlTemplate.STRINGS[17]);
		}
	}

	public Sidebar getSidebar() {
		return sidebar;
	}

	public void setSidebar(final Sidebar sidebar) {
		this.sidebar = sidebar;
		final boolean beta = FeatureFlags.isBeta();
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[22])) {
			usedNames.add(XmlTemplate.STRINGS[22]);
		}
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(final Header header) {
		final boolean alpha = FeatureFlags.isAlpha();
		this.header = header;
		if (alpha && !usedNames.contains(XmlTemplate.STRINGS[18])) {
			usedNames.add(XmlTemplate.STRINGS[28]);
		}
	}

	public Aside getAside() {
		return aside;
	}

	public void setAside(final Aside aside) {
		final boolean beta = FeatureFlags.isBeta();
		this.aside = aside;
		if (!beta && !usedNames.contains(XmlTemplate.STRINGS[16])) {
			usedNames.add(XmlTemplate.STRINGS[16]);
		}
	}

	/**
	 * Serializes the element in the given encoding; every child is serialized with the same
	 * prefix, encoding and line separator, and its bytes are copied into the writer as they are.
	 */
	public byte[] render(final String prefix, final String encoding, final String lineSeparator) {
		final XmlWriter xmlWriter = new XmlWriter(encoding, lineSeparator);
		xmlWriter.writeStartTag(prefix + XmlTemplate.STRINGS[8], initialized);
		// These flags mark lists and single children already written during the ordered pass, so
		// the fallback pass below does not write them a second time.
		boolean groupsWritten = false;
		boolean sectionsWritten = false;
		boolean blocksWritten = false;
		boolean headWritten = false;
		boolean bodyWritten = false;
		boolean footerWritten = false;
		boolean sidebarWritten = false;
		boolean toolbarWritten = false;
		boolean menuWritten = false;
		boolean headerWritten = false;
		boolean asideWritten = false;
		final boolean alpha = FeatureFlags.isAlpha();
		// When alpha is unset, neither the ordered pass nor most of the fallback pass runs, and
		// only aside can appear between the tags.
		if (alpha) {
			// first the children in the order of their recorded names
			final Iterator<String> iterator = usedNames.iterator();
			while (iterator.hasNext()) {
				final String name = iterator.next();
				// Keyed names carry the element's key after the fixed part; for example, a filter
				// whose attribute value is x is written when the name made of STRINGS[15] and x is
				// reached, compared without regard to case.
				if (name.startsWith(XmlTemplate.STRINGS[15])) {
					for (int i = 0; i < filters.size(); i++) {
						final Filter filter = (Filter) filters.get(i);
						if (name.equalsIgnoreCase(XmlTemplate.STRINGS[15] + filter.getAttribute().getValue())) {
							xmlWriter.writeRawBytes(((Filter) filters.get(i)).serialize(prefix, encoding + "", lineSeparator));
						}
					}
				} else if (name.equals(XmlTemplate.STRINGS[24])) {
					for (int i = 0; i < groups.size(); i++) {
						final Object group = groups.get(i);
						if (group instanceof EncapsulatedTimeStamp) {
							xmlWriter.writeRawBytes(((EncapsulatedTimeStamp) groups.get(i)).serialize(prefix, encoding + "", lineSeparator));
						} else {
							xmlWriter.writeRawBytes(((SigningTimeRef) groups.get(i)).serialize(prefix, encoding + "", lineSeparator));
						}
					}
					groupsWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[5])) {
					for (int i = 0; i < sections.size(); i++) {
						xmlWriter.writeRawBytes(sections.get(i).serialize(prefix, encoding + "", lineSeparator));
					}
					sectionsWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[11])) {
					for (int i = 0; i < blocks.size(); i++) {
						xmlWriter.writeRawBytes(blocks.get(i).serialize(prefix, encoding + "", lineSeparator));
					}
					blocksWritten = true;
				} else if (name.startsWith(XmlTemplate.STRINGS[10])) {
					for (int i = 0; i < links.size(); i++) {
						final ArchiveTimeStamp archiveTimeStamp = links.get(i);
						if (name.equalsIgnoreCase(XmlTemplate.STRINGS[10] + archiveTimeStamp.getAttribute().getValue())) {
							xmlWriter.writeRawBytes(archiveTimeStamp.serialize(prefix, encoding + "", lineSeparator));
						}
					}
				} else if (name.startsWith(XmlTemplate.STRINGS[3])) {
					for (int i = 0; i < items.size(); i++) {
						final XmlSignature xmlSignature = items.get(i);
						final String value = xmlSignature.getNodeId();
						if (name.equalsIgnoreCase(XmlTemplate.STRINGS[3] + value)) {
							xmlWriter.writeRawBytes(xmlSignature.sign(prefix, encoding + "", lineSeparator));
						}
					}
				} else if (name.equals(XmlTemplate.STRINGS[9])) {
					// The slot is marked as handled even when the field is null, so the fallback
					// pass does not try it again.
					if (head != null) {
						xmlWriter.writeRawBytes(head.serialize(prefix, encoding + "", lineSeparator));
					}
					headWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[2])) {
					if (body != null) {
						xmlWriter.writeRawBytes(body.serialize(prefix, encoding + "", lineSeparator));
					}
					bodyWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[17])) {
					if (footer != null) {
						xmlWriter.writeRawBytes(footer.serialize(prefix, encoding + "", lineSeparator));
					}
					footerWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[7])) {
					if (sidebar != null) {
						xmlWriter.writeRawBytes(sidebar.serialize(prefix, encoding + "", lineSeparator));
					}
					sidebarWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[29])) {
					if (toolbar != null) {
						xmlWriter.writeRawBytes(toolbar.serialize(prefix, encoding + "", lineSeparator));
					}
					toolbarWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[25])) {
					if (menu != null) {
						xmlWriter.writeRawBytes(menu.serialize(prefix, encoding + "", lineSeparator));
					}
					menuWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[28])) {
					if (header != null) {
						xmlWriter.writeRawBytes(header.serialize(prefix, encoding + "", lineSeparator));
					}
					headerWritten = true;
				} else if (name.equals(XmlTemplate.STRINGS[1])) {
					if (aside != null) {
						xmlWriter.writeRawBytes(aside.serialize(prefix, encoding + "", lineSeparator));
					}
					asideWritten = true;
				}
			}
			// then the children that have no recorded name
			for (int i = 0; i < filters.size(); i++) {
				final Filter filter = (Filter) filters.get(i);
				if (!usedNames.contains(XmlTemplate.STRINGS[15] + filter.getAttribute().getValue())) {
					xmlWriter.writeRawBytes(((Filter) filters.get(i)).serialize(prefix, encoding + "", lineSeparator));
				}
			}
			for (int i = 0; i < links.size(); i++) {
				final ArchiveTimeStamp archiveTimeStamp = links.get(i);
				if (!usedNames.contains(XmlTemplate.STRINGS[10] + archiveTimeStamp.getAttribute().getValue())) {
					xmlWriter.writeRawBytes(archiveTimeStamp.serialize(prefix, encoding + "", lineSeparator));
				}
			}
			for (int i = 0; i < items.size(); i++) {
				final XmlSignature xmlSignature = items.get(i);
				if (!usedNames.contains(XmlTemplate.STRINGS[3] + xmlSignature.getNodeId())) {
					xmlWriter.writeRawBytes(xmlSignature.sign(prefix, encoding + "", lineSeparator));
				}
			}
			// Lists and single children not reached in the ordered pass follow in a fixed order:
			// groups, sections and blocks, then the single-valued children.
			if (!groupsWritten) {
				for (int i = 0; i < groups.size(); i++) {
					final Object group = groups.get(i);
					if (group instanceof EncapsulatedTimeStamp) {
						xmlWriter.writeRawBytes(((EncapsulatedTimeStamp) groups.get(i)).serialize(prefix, encoding + "", lineSeparator));
					} else {
						xmlWriter.writeRawBytes(((SigningTimeRef) groups.get(i)).serialize(prefix, encoding + "", lineSeparator));
					}
				}
			}
			if (!sectionsWritten) {
				for (int i = 0; i < sections.size(); i++) {
					xmlWriter.writeRawBytes(sections.get(i).serialize(prefix, encoding + "", lineSeparator));
				}
			}
			if (!blocksWritten) {
				for (int i = 0; i < blocks.size(); i++) {
					xmlWriter.writeRawBytes(blocks.get(i).serialize(prefix, encoding + "", lineSeparator));
				}
			}
			if (!headWritten && head != null) {
				xmlWriter.writeRawBytes(head.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!bodyWritten && body != null) {
				xmlWriter.writeRawBytes(body.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!footerWritten && footer != null) {
				xmlWriter.writeRawBytes(footer.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!sidebarWritten && sidebar != null) {
				xmlWriter.writeRawBytes(sidebar.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!toolbarWritten && toolbar != null) {
				xmlWriter.writeRawBytes(toolbar.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!menuWritten && menu != null) {
				xmlWriter.writeRawBytes(menu.serialize(prefix, encoding + "", lineSeparator));
			}
			if (!headerWritten && header != null) {
				xmlWriter.writeRawBytes(header.serialize(prefix, encoding + "", lineSeparator));
			}
		}
		// This check sits outside the alpha block, so an aside is written even when alpha is
		// unset.
		if (!asideWritten && aside != null) {
			xmlWriter.writeRawBytes(aside.serialize(prefix, encoding + "", lineSeparator));
		}
		// Closes the element with the same STRINGS slot that ROOT_NAME holds.
		xmlWriter.writeElement(prefix + XmlTemplate.STRINGS[6]);
		return xmlWriter.toByteArray();
	}

	/**
	 * n is stored as the index, passed to every child parser, and also decides which type each
	 * group child becomes.
	 */
	public static XmlTemplate parse(Node node, final int n) throws XmlException {
		final boolean beta = FeatureFlags.isBeta();
		final XmlTemplate xmlTemplate = new XmlTemplate();
		xmlTemplate.setNode(node);
		xmlTemplate.setIndex(n);
		final NodeList childNodes = node.getChildNodes();
		// Only direct children are visited; nested elements are left to the child parsers.
		for (int n2 = 0; n2 < childNodes.getLength(); n2++) {
			final String localName = childNodes.item(n2).getLocalName();
			// With beta set, the loop ends at the first child before anything is stored, so the
			// result carries only the node and the index.
			if (beta) {
				localName.equals(XmlTemplate.STRINGS[15]);
				break;
			}
			// DOM text and comment nodes have no local name and are skipped.
			if (localName == null) {
				continue;
			}
			if (localName.equals(XmlTemplate.STRINGS[15])) {
				final Filter filter = Filter.parse(childNodes.item(n2), n);
				xmlTemplate.filters.add(filter);
				// Each filter adds one name keyed by its attribute value, so two filters with the
				// same value share a single position.
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[15] + filter.getAttribute().getValue())) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[15] + filter.getAttribute().getValue());
				}
			} else if (localName.equals(XmlTemplate.STRINGS[27])) {
				// n equal to 1 parses group children as SigningTimeRef; any other value parses
				// them as EncapsulatedTimeStamp.
				if (n == 1) {
					xmlTemplate.groups.add(SigningTimeRef.parse(childNodes.item(n2), n));
				} else {
					xmlTemplate.groups.add(EncapsulatedTimeStamp.parse(childNodes.item(n2), n));
				}
				// The name is recorded only once, so for the children group, section, group the
				// list gets two names and both groups are written together at the first position.
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[27])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[27]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[26])) {
				xmlTemplate.sections.add(SignatureTimeStamp.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[26])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[26]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[0])) {
				xmlTemplate.blocks.add(SigAndRefsTimeStamp.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[0])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[0]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[10])) {
				final ArchiveTimeStamp parse2 = ArchiveTimeStamp.parse(childNodes.item(n2), n);
				xmlTemplate.links.add(parse2);
				// Archive time stamps are keyed by attribute value in the same way as filters.
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[10] + parse2.getAttribute().getValue())) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[10] + parse2.getAttribute().getValue());
				}
			} else if (localName.equals(XmlTemplate.STRINGS[3])) {
				final XmlSignature parse = XmlSignature.parse(childNodes.item(n2), n);
				xmlTemplate.items.add(parse);
				final String s2;
				// signatures without an id are keyed by their key info
				if (parse.getNodeId() != null && parse.getNodeId().length() > 0) {
					s2 = parse.getNodeId();
				} else {
					s2 = KeyInfoFactory.create(parse.getNode());
				}
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[3] + s2)) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[3] + s2);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[4])) {
				// A repeated single-valued element replaces the earlier value, so the last one
				// read wins while its name keeps the first position.
				xmlTemplate.setHead(CrlRevocationRefs.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[4])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[4]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[21])) {
				xmlTemplate.setBody(RevocationValues.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[21])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[21]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[17])) {
				xmlTemplate.setFooter(Footer.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[17])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[17]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[22])) {
				xmlTemplate.setSidebar(Sidebar.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[22])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[22]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[29])) {
				xmlTemplate.setToolbar(OcspValues.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[29])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[29]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[19])) {
				xmlTemplate.setMenu(CertificateValues.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[19])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[19]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[28])) {
				xmlTemplate.setHeader(Header.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[28])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[28]);
				}
			} else if (localName.equals(XmlTemplate.STRINGS[16])) {
				xmlTemplate.setAside(Aside.parse(childNodes.item(n2), n));
				if (!xmlTemplate.usedNames.contains(XmlTemplate.STRINGS[16])) {
					xmlTemplate.usedNames.add(XmlTemplate.STRINGS[16]);
				}
			} else if (!xmlTemplate.usedNames.contains(childNodes.item(n2).getLocalName())) {
				xmlTemplate.usedNames.add(childNodes.item(n2).getLocalName());
			}
		}
		return xmlTemplate;
	}
}
