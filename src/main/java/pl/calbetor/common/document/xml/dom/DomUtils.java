package pl.calbetor.common.document.xml.dom;

import org.w3c.dom.Document;

/**
 *	Pomocnicze operacje na drzewie DOM.
**/
public final class DomUtils
{
	private DomUtils()
	{
	}

	/**	Dodaje do listy nowy wezel tekstowy z koncem wiersza, oddzielajacy kolejne elementy.*/
	public static void addSeparator(final Document doc, final NodeCollector nc)
	{
		// The text node is owned by doc, so it cannot be appended into another document's tree.
		nc.add(doc.createTextNode("\n"));
	}
}
