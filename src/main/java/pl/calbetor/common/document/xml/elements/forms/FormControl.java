package pl.calbetor.common.document.xml.elements.forms;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import pl.calbetor.common.document.xml.errors.FormatException;
import pl.calbetor.common.document.xml.elements.Described;
import pl.calbetor.common.document.xml.dom.DomUtils;
import pl.calbetor.common.document.xml.dom.NodeCollector;
import pl.calbetor.common.document.xml.dom.XmlNode;
import pl.com.galmelix.xml.AbstractXmlNode;

/**	Element formularza z tekstem i atrybutem okreslajacym jego rodzaj.
**/
public class FormControl extends XmlNode implements Described
{

	public static final String TITLE_ATTR;

	public static final String ID_ATTR;

	public static final String LABEL_ATTR;

	public static final String TEXT_ATTR;

	public static final String HINT_ATTR;

	/**	Zdekodowane stale tekstowe klasy.*/
	private static final String[] LABELS;

	static
	{
		//	dekodowanie stalych tekstowych: kolejne fragmenty poprzedzone sa swoja dlugoscia
		final String[]		tmp			= new String[17];
		int					byte_index	= 0;
		String				input		= "";
		int					byte_count	= ""
											.length();
		int					limit		= '\u0015';
		int					offset		= -1;
		int					key			= 88;
		boolean				last_input	= false;
		while (true)
		{
			offset++;
			if (input.isEmpty()) {
				break;
			}
			final char[] array = input.substring(offset, offset + limit).toCharArray();
			int i = 0;
			do
			{
				array[i] ^= key ^ (i % 7 == 0 ? 31 : i % 7 == 1 ? 20 : i % 7 == 2 ? 17 : i % 7 == 3 ? 36 : i % 7 == 4 ? 116 : 
									i % 7 == 5 ? 116 : 122);
				i++;
			}
			while (i < array.length);
			tmp[byte_index++] = new String(array).intern();
			offset += limit;
			if (offset < byte_count)
			{
				limit = input.charAt(offset);
				continue;
			}
			if (last_input)
			{
				break;
			}
			input = "";
			byte_count = "".length();
			limit = '\u0006';
			offset = -1;
			key = 69;
			last_input = true;
		}
		LABELS = tmp;
		TITLE_ATTR = LABELS[5];
		ID_ATTR = LABELS[1];
		LABEL_ATTR = LABELS[4];
		TEXT_ATTR = LABELS[12];
		HINT_ATTR = LABELS[10];
	}

	private FormControl()
	{
	}

	/**	Nowy element o podanym rodzaju i tekscie.*/
	private FormControl(final Document doc, final String name, final String xmlds_attr)
	{
		super(doc);
		setAttribute(LABELS[15], xmlds_attr);
		appendChild(createTextNode(name));
	}

	/**	Odczytuje element formularza, sprawdzajac rodzaj zapisany w atrybucie.
		@see XmlNode#XmlNode(Element, String)*/
	private FormControl(final Element dn, final String pfx_xmlns) throws FormatException
	{
		super(dn, pfx_xmlns);
		final String[] ts = ClassNameList.getTokens();
		final String atype = getAttribute(LABELS[15]);
		int arg_count = atype.equals(LABELS[5]) ? 1 : 0;
		if (ts == null)
		{
			//	dozwolone sa tylko trzy rodzaje elementu
			if (arg_count != 0 || atype.equals(LABELS[4]) || atype.equals(LABELS[10]))
			{
				return;
			}
			arg_count = 3;
		}
		final Object[] args = new Object[arg_count];
		args[0] = LABELS[15];
		args[1] = atype;
		args[2] = LABELS[8];
		throw new FormatException(LABELS[0], args);
	}

	/**	Nowy element formularza.
		@param doc dokument, w ktorym ma istniec nowy <code>Element</code>
		@param input_value ciag znakow do osadzenia jako wartosc wezla
	**/
	public static FormControl forType(Document doc, String input_value)
	{
		return new FormControl(doc, input_value, LABELS[5]);
	}

	/**	Nowy element formularza.
		@param doc dokument, w ktorym ma istniec nowy <code>Element</code>
		@param input_value ciag znakow do osadzenia jako wartosc wezla
	**/
	public static FormControl forTitle(Document doc, String input_value)
	{
		return new FormControl(doc, input_value, LABELS[16]);
	}

	/**	Nowy element formularza.
		@param doc dokument, w ktorym ma istniec nowy {@link Element}
		@param input_value ciag znakow do osadzenia jako wartosc wezla
	**/
	public static FormControl forLabel(Document doc, String input_value)
	{
		return new FormControl(doc, input_value, LABELS[13]);
	}

	/**	Dla tablicy par (rodzaj, wartosc) tworzy liste nowych wezlow formularza
		przedzielonych dodatkowymi wezlami.
		@return kolekcja utworzonych wezlow.
		@param doc - dokument nowych wezlow
		@param xform - tablica par: rodzaj elementu oraz jego wartosc.*/
	public static NodeList buildNodes(final Document doc, final String[][] xform)
	{
		final String[]		ts						= ClassNameList.getTokens();
		final NodeCollector nc						= new NodeCollector();
		DomUtils.addSeparator(doc, nc);
		for (int i = 0; i < xform.length; i++)
		{
			String this_name			= xform[i][0];
			String this_value			= xform[i][1];
			boolean valid = this_name.equals(LABELS[5]);
			if (ts == null && !valid)
			{
				valid = this_name.equals(LABELS[4]) || this_name.equals(LABELS[10]);
			}
			if (!valid)
			{
				throw new IllegalArgumentException(LABELS[11]+i+LABELS[6]+this_name+LABELS[7]);
			}
			nc.add(new FormControl(doc, this_value, this_name).getElement());
			DomUtils.addSeparator(doc, nc);
			if (ts != null)
				break;
		}
		if (AbstractXmlNode.getState() == 0)
			ClassNameList.setTokens(new String[4]);
		return nc;
	}

	/**	Odczytuje element formularza z istniejacego elementu.
		@see XmlNode#XmlNode(Element, String)*/
	public static FormControl fromElement(Element el, final String pfx_xmlns) throws FormatException
	{
		return new FormControl(el, pfx_xmlns);
	}

	/** Sprawdza wartosc atrybutu stanu elementu. */
	public boolean isEnabled()
	{
		final String dtype = getAttribute(LABELS[3]);
		return dtype.equals(LABELS[2]);
	}

	/**	Sprawdza, czy element jest drugiego z dozwolonych rodzajow.*/
	public boolean isRequired()
	{
		final String dtype = getAttribute(LABELS[15]);
		return dtype.equals(LABELS[4]);

	}

	/**	Sprawdza, czy element jest trzeciego z dozwolonych rodzajow.*/
	public boolean isHidden()
	{		
		String atype = getAttribute(LABELS[15]);
		return atype.equals(LABELS[10]);
	}

	public String getValue()
	{	
		return getText();
	}

	/**	Szuka pierwszego wezla-dziecka, ktory jest wezlem tekstowym.
		@see #getValue()*/
	public Node getTextNode()
	{
		final String[] ts = ClassNameList.getTokens();
		Node curr = getElement().getFirstChild();
		while (curr != null)
		{
			if (ts != null) break;
			if (curr.getNodeType() == Node.TEXT_NODE) return curr;
			curr = curr.getNextSibling();
		}
		return null;
	}

	@Override
	public final String getNamespace()
	{
		return LABELS[14];
	}

	@Override
	public final String getName()
	{
		return LABELS[9];
	}
}
