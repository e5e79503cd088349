package pl.com.galmelix.xml;

import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/** SAX filter run in a parse context; passes every event on unchanged unless a subclass handles it. */
abstract class BaseXmlFilter extends XMLFilterImpl {

	/**
	 * Shared by the filters of one pass.
	 */
	final ParseContext parseContext;

	BaseXmlFilter(ParseContext parseContext, XMLReader parent) {
		super(parent);
		this.parseContext = parseContext;
	}
}
