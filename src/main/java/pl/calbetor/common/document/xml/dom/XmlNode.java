package pl.calbetor.common.document.xml.dom;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

import pl.calbetor.common.document.xml.elements.Described;
import pl.calbetor.common.document.xml.errors.FormatException;

/**
 *	Obiekt oparty na elemencie DOM o nazwie i przestrzeni nazw podanych przez
 *	{@link Described#getName()} i {@link Described#getNamespace()}.
**/
public abstract class XmlNode implements Described
{
	/**	Wzorzec komunikatu dla elementu o nieoczekiwanej nazwie: {0} - znaleziony, {1} - oczekiwany.*/
	private static final String	WRONG_ELEMENT	= "Element {0} found where {1} was expected";

	private Document			document;

	private Element				element;

	private String				prefix;

	/**
	 * Leaves document, element and prefix null; the element operations below then throw
	 * NullPointerException.
	 */
	protected XmlNode()
	{
	}

	/**	Tworzy nowy element w dokumencie.*/
	protected XmlNode(final Document doc)
	{
		this.document = doc;
		// getName and getNamespace run from this constructor, before subclass fields are set, so
		// overrides must not read those fields.
		this.element = doc.createElementNS(getNamespace(), getName());
	}

	/**	Opiera obiekt na istniejacym elemencie, sprawdzajac jego nazwe i przestrzen nazw.
		@param dn element
		@param pfx_xmlns prefiks przestrzeni nazw elementu w jego dokumencie
		@throws FormatException gdy element ma inna nazwe lub przestrzen nazw.*/
	protected XmlNode(final Element dn, final String pfx_xmlns) throws FormatException
	{
		// A null element is reported with {0} null and the expected name as {1}.
		if (dn == null)
			throw new FormatException(WRONG_ELEMENT, new Object[] { null, qualify(getNamespace(), getName()) });
		this.document = dn.getOwnerDocument();
		this.element = dn;
		this.prefix = pfx_xmlns;
		final String namespace = getNamespace();
		final String name = getName();
		// A null namespace matches only an element without a namespace; a null expected name never
		// matches.
		final boolean same_namespace = namespace == null ? dn.getNamespaceURI() == null : namespace.equals(dn.getNamespaceURI());
		if (!same_namespace || name == null || !name.equals(dn.getLocalName()))
			throw new FormatException(WRONG_ELEMENT, new Object[] { qualify(dn.getNamespaceURI(), dn.getLocalName()), qualify(namespace, name) });
	}

	public Element getElement()
	{
		return element;
	}

	public Document getDocument()
	{
		return document;
	}

	/**	@return prefiks przestrzeni nazw podany przy odczycie elementu.*/
	public String getPrefix()
	{
		return prefix;
	}

	/**	@return wartosc atrybutu bez przestrzeni nazw; pusty lancuch, gdy go nie ma.*/
	public String getAttribute(final String name)
	{
		return element.getAttribute(name);
	}

	public void setAttribute(final String name, final String value)
	{
		// Written without a namespace to match getAttribute, which reads the unqualified name.
		element.setAttributeNS(null, name, value);
	}

	public Node appendChild(final Node child)
	{
		return element.appendChild(child);
	}

	public Text createTextNode(final String text)
	{
		return document.createTextNode(text);
	}

	/**	@return polaczony tekst wezlow tekstowych bedacych dziecmi elementu.*/
	public String getText()
	{
		final StringBuilder sb = new StringBuilder();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			// CDATA sections count as text; text inside nested elements is not included.
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(((Text) child).getData());
		}
		return sb.toString();
	}

	private static String qualify(final String namespace, final String name)
	{
		// For example, namespace urn:x and name a give {urn:x}a; a null name prints as null.
		return namespace == null ? String.valueOf(name) : "{" + namespace + "}" + name;
	}
}
