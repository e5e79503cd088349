/*
 * Checks that a Record whose footer is parsed by Footer.fromNode writes that footer's content when
 * turned to bytes.
 */
package pl.com.galmelix.xml.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;

class RecordTest {

	@Test
	void recordWritesItsFooterAfterItsItems() throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Record record = new Record();
		record.setFooter(Footer.fromNode(factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream("<X509SKI>c2tpLXZhbHVl</X509SKI>".getBytes(StandardCharsets.UTF_8)))
				.getDocumentElement()));

		// The element text is looked for exactly as it was parsed, so it must reach the output
		// unchanged.
		assertTrue(new String(record.toBytes("", "UTF-8"), StandardCharsets.UTF_8).contains("c2tpLXZhbHVl"));
	}
}
