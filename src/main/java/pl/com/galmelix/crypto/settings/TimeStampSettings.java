package pl.com.galmelix.crypto.settings;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.com.galmelix.crypto.library.properties.TimeStampingProperties;
import pl.com.galmelix.properties.internal.SdkSettings;
import pl.com.galmelix.xml.XmlException;
import pl.com.galmelix.xml.XmlWriter;
import pl.com.galmelix.xml.model.SignatureElement;

public class TimeStampSettings {

    private static final String[] strings;

    static {
        String[] decoded = new String[8];
        int next = decode(decoded, 0, "", '\u0006', 8);
        decode(decoded, next, "", '\f', 58);
        strings = decoded;
    }

	public static final String xmlTag = strings[5];

	private static String policyElement = strings[0], 
					      hostElement = strings[3];

	/*
	 * Raw authorisation mode attribute; null means authorisation is required.
	 */
	private String authorisationMode = null; 

	private Authorisation authorisation = null;
	private String policy;
	private String timeStampHost;

	/**
	 * @return the authorisation
	 */
	public Authorisation getAuthorisation() {
		return authorisation;
	}

	/**
	 * @param authorisation the authorisation to set
	 */
	public void setAuthorisation(Authorisation authorisation) {
		this.authorisation = authorisation;
	}

	/**
	 * @return the policy
	 */
	public String getPolicy() {
		return policy;
	}

	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * @return the timeStampHost
	 */
	public String getTimeStampHost() {
		return timeStampHost;
	}

	/**
	 * @param timeStampHost the timeStampHost to set
	 */
	public void setTimeStampHost(String timeStampHost) {
		this.timeStampHost = timeStampHost;
	}
	
	public byte[] serialize(String charCode) throws Exception {
		String[] flags = Settings.getFlags();
		XmlWriter writer = new XmlWriter("", charCode);
		writer.writeEscaped(strings[6]);
		if (flags != null) {
			if (authorisationMode != null)
				writer.writeAttribute(strings[2], authorisationMode);
			writer.writeEndTag(true);
			if (authorisation != null)
				writer.writeRawBytes(authorisation.serialize(charCode));
			writer.writeStartTag(hostElement, false);
			writer.writeText(timeStampHost);
			writer.writeElement(hostElement);
		}
		if (policy != null) {
			writer.writeStartTag(policyElement, false);
			writer.writeText(policy);
			writer.writeElement(policyElement);
		}
		writer.writeElement(strings[5]);

		return writer.toByteArray();
	}

	public static TimeStampSettings parse(Node node) throws XmlException {
		TimeStampSettings settings = new TimeStampSettings();
		String[] flags = Settings.getFlags();
		NamedNodeMap attributes = node.getAttributes();
		Node item = attributes.getNamedItem(strings[1]);
		Node node2;
		if (flags == null) {
			node2 = item;
		} else {
			if (item != null) {
				Node namedItem = attributes.getNamedItem(strings[2]);
				String nodeValue = namedItem.getNodeValue();
				settings.setAuthorisationMode(nodeValue);
			}
			node2 = node;
		}
		NodeList childNodes = node2.getChildNodes();
		int i = 0;
		while (i < childNodes.getLength()) {
			String string = childNodes.item(i).getLocalName();
			if (flags != null) {
				if (string == null) {
					i++;
					continue;
				}
				string = childNodes.item(i).getLocalName();
			}
			boolean equals = string.equals(policyElement);
			if (flags != null) {
				if (equals) {
					Node firstChild = childNodes.item(i).getChildNodes().item(0);
					String nodeText = SignatureElement.getNodeText(firstChild);
					settings.setPolicy(nodeText);
					i++;
					continue;
				}
				equals = childNodes.item(i).getLocalName().equals(hostElement);
				if (equals) {
					Node firstChild2 = childNodes.item(i).getChildNodes().item(0);
					String nodeText2 = SignatureElement.getNodeText(firstChild2);
					settings.setTimeStampHost(nodeText2);
					i++;
					continue;
				}
				equals = childNodes.item(i).getLocalName()
						.equals(strings[4]);
			}
			if (equals) {
				Node item2 = childNodes.item(i);
				Authorisation authorisation = Authorisation.parse(item2);
				settings.setAuthorisation(authorisation);
			}
			i++;
			if (flags == null) {
				break;
			}
		}

		return settings;
	}

	public TimeStampingProperties buildProperties() {
		String[] array = Settings.getFlags();
		TimeStampingProperties properties = new TimeStampingProperties();
		properties.setPolicy(policy);
		properties.setTimeStampHost(timeStampHost);		
		if (array != null) {
			properties.setAuthorisation(isAuthorisationRequired());
			if (SdkSettings.getTsaBasicAuth_username() != null && SdkSettings.getTsaBasicAuth_password() != null) {
				properties.setBasicAuthUsername(SdkSettings.getTsaBasicAuth_username());
				properties.setBasicAuthPassword(SdkSettings.getTsaBasicAuth_password());
			}
		}
		return properties;
	}

	public void setAuthorisationMode(String elementText) {
		authorisationMode = elementText;
	}

	public boolean isAuthorisationRequired() {
		String[] flags = Settings.getFlags();
		String string = authorisationMode;
		if (flags != null) {
			if (authorisationMode != null) {
				string = authorisationMode;
			} else {
				return true;
			}
		}
		boolean equal = string.equalsIgnoreCase(strings[7]);
		if (flags != null) {
			if (equal) {
				return false;
			}
			equal = true;
		}
		return equal;
	}

	/**
	 * Decodes the XOR-masked, length-prefixed chunks of {@code packed} into
	 * {@code target} starting at {@code index}; returns the next free index.
	 */
	private static int decode(String[] target, int index, String packed, char firstLength, int key) {
		int pos = 0;
		char length = firstLength;
		while (true) {
			if (packed.isEmpty()) {
				return index;
			}
			char[] chars = packed.substring(pos, pos + length).toCharArray();
			int k = 0;
			do {
				chars[k] = (char) (chars[k] ^ (key ^ mask(k)));
				k++;
			} while (k < chars.length);
			target[index++] = new String(chars).intern();
			pos += length;
			if (pos >= packed.length()) {
				return index;
			}
			length = packed.charAt(pos++);
		}
	}

	private static int mask(int position) {
		switch (position % 7) {
			case 0:
				return 45;
			case 1:
				return 24;
			case 2:
				return 36;
			case 3:
				return 60;
			case 4:
				return 14;
			case 5:
				return 124;
			default:
				return 34;
		}
	}
}
