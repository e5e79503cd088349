/*
 * Checks that ElementNameValidator.matches compares namespaces by their text and not by object
 * identity. A namespace passed as a separately built String with the same text matches, and a
 * different namespace does not.
 */
package pl.alvotec.escape;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class ElementNameValidatorTest {

	@Test
	void elementMatchesTheNamespaceGivenAsAnotherStringOfTheSameText() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element element = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream("<a xmlns=\"urn:test\"/>".getBytes("UTF-8"))).getDocumentElement();
		ElementNameValidator validator = new ElementNameValidator();

		// new String gives a distinct object with equal text, so a comparison by reference would
		// fail here.
		assertTrue(validator.matches(element, "a", new String("urn:test")));
		assertFalse(validator.matches(element, "a", "urn:other"));
	}
}
