/*
 * Checks that XmlPropertyItem.parseNode gives an element with no text an empty string as its
 * value, not null.
 */
package pl.com.galmelix.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class XmlPropertyItemTest {

	@Test
	void emptyPropertyElementHasAnEmptyValue() throws Exception {
		XmlPropertyItem item = XmlPropertyItem.parseNode(
				XmlUtils.parse("<property/>".getBytes(StandardCharsets.UTF_8)).getDocumentElement());

		assertEquals("", item.getValue());
	}
}
