package pl.com.galmelix.crypto.settings;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Ustawienia szyfrowania: nazwa przekształcenia (np. AES/CBC/PKCS5Padding) i dostawca JCE.
 */
public class CipherSettings {

	public static final String algorithmTag = "Algorithm";
	public static final String providerTag = "Provider";

	private String algorithm;
	private String provider;

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	/**
	 * Unknown elements are skipped, missing ones leave null, and a repeated one keeps the last
	 * trimmed value. Matching is on local name only, so any namespace prefix is ignored.
	 */
	public static CipherSettings fromNode(Node node) {
		CipherSettings settings = new CipherSettings();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			String localName = children.item(i).getLocalName();
			if (localName == null) {
				continue;
			}
			if (localName.equals(algorithmTag)) {
				settings.setAlgorithm(children.item(i).getTextContent().trim());
			} else if (localName.equals(providerTag)) {
				settings.setProvider(children.item(i).getTextContent().trim());
			}
		}
		return settings;
	}
}
