package pl.com.galmelix.xml.model;

import pl.com.galmelix.xml.XmlNodeBase;

/**
 * An object of a signature as a verifier sees it: its element and, for the object of a XAdES
 * signature, the qualifying properties it holds.
 */
public class SignatureObject extends XmlNodeBase {

	public static final String QUALIFYING_PROPERTIES = "QualifyingProperties";

	/**
	 * Null for an object without qualifying properties. For a signature built in code,
	 * Part.getSignatureType counts any non-null value as XAdES.
	 */
	protected pl.com.galmelix.xml.dom.SignatureElement qualifyingProperties = null;

	/** @return the qualifying properties held by the object, or null */
	public pl.com.galmelix.xml.dom.SignatureElement getQualifyingProperties() {
		return qualifyingProperties;
	}
}
