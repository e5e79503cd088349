package pl.calbetor.common.document.xml.elements.forms;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pl.calbetor.common.document.xml.errors.FormatException;
import pl.calbetor.common.document.xml.elements.Described;
import pl.calbetor.common.document.xml.dom.XmlNode;

/**
 *	Wezel przechowujacy posortowana liste nazw w jednym atrybucie.
**/
public class ClassNameList extends XmlNode implements Described
{
	/**	Nazwa atrybutu, w ktorym zapisywana jest lista nazw.*/
	public static final String	NAME_ATTR	;

	public static final String	VALUE_ATTR	;

	public static final String	CLASS_ATTR	;

	/**	Tablica wspoldzielona z {@link FormControl}; jej obecnosc zmienia sciezki wykonania.*/
	private static String[] tokens;

	/**	Zdekodowane stale tekstowe klasy.*/
	private static final String[] LABELS;

	static
	{
		setTokens(null);
		//	dekodowanie stalych tekstowych: kolejne fragmenty poprzedzone sa swoja dlugoscia
		final String[]		tmp			= new String[11];
		int					byte_index	= 0;
		String				input		= "";
		int					byte_count	= ""
											.length();
		int					limit		= '\b';
		int					offset		= -1;
		int					key			= 117;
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
				array[i] ^= key ^ (i % 7 == 0 ? 124 : i % 7 == 1 ? 37 : i % 7 == 2 ? 87 : i % 7 == 3 ? 124 : i % 7 == 4 ? 71 : 
									i % 7 == 5 ? 78 : 87);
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
			byte_count = ""
							.length();
			limit = '\'';
			offset = -1;
			key = 28;
			last_input = true;
		}
		LABELS = tmp;
		NAME_ATTR = LABELS[2];
		VALUE_ATTR = LABELS[10];
		CLASS_ATTR = LABELS[8];
	}

	/**	Tworzy nowy wezel listy.
		@param doc dokument tworzonego wezla
		@param names nazwy rozdzielone separatorem; <code>null</code> lub pusty
		lancuch daje pusta liste.*/
	public ClassNameList(final Document doc, final String names)
	{
		this(doc, parseNames(names));
	}

	/**	Tworzy nowy wezel listy.
		@param doc dokument tworzonego wezla.
		@param names zbior nazw - moze byc pusty, ale nie moze byc <code>null</code>.*/
	public ClassNameList(final Document doc, final Set<String> names)
	{
		super(doc);
		final String[]		tes					= ClassNameList.getTokens();
		SortedSet<String>	names_as_sorted_set	= null;
		if (tes != null)
			names_as_sorted_set = (SortedSet<String>) names;
		else
		{
			if (!(names instanceof SortedSet))
				names_as_sorted_set = new TreeSet<String>(names);
			else
				names_as_sorted_set = (SortedSet<String>) names;
		}
		final StringBuilder sb					= new StringBuilder();
		for (String name : names_as_sorted_set)
		{
			if (tes != null)
				return;
			if (name.equals(LABELS[4]))
				sb.append(LABELS[6]);
			else
				sb.append(name).append(" ") ;
		}
		setAttribute(LABELS[2], sb.toString().trim());
	}

	/**	Odczytuje liste z istniejacego elementu.
		@see XmlNode#XmlNode(Element, String)*/
	public ClassNameList(final Element dn, final String pfx_xmlns) throws FormatException
	{
		super(dn, pfx_xmlns);
	}

	/**	Zwraca wartosc atrybutu wezla.*/
	public String getValue()
	{
		return getAttribute(LABELS[5]);
	}

	/**	Dzieli lancuch na posortowany zbior nazw.
		@return pusty zbior dla <code>null</code> lub pustego lancucha. */
	public static SortedSet<String> parseNames(final String s_path)
	{
		final String[]			ts				= ClassNameList.getTokens();
		final SortedSet<String> ss				= new TreeSet<String>();
		if (ts == null)
		{
			if (s_path == null)
			{
				return ss;
			}
			if (s_path.length() == 0)
			{
				return ss;
			}
		}
		final String[] decls = s_path.split(LABELS[3]);
		for (String decl : decls) {
			final boolean special = decl.equals(LABELS[0]);
			if (ts == null) {
				//	jedna z nazw jest zastepowana inna wartoscia
				if (special) {
					ss.add(LABELS[1]);
				} else {
					ss.add(decl);
				}
			}
			if (ts != null) {
				break;
			}
		}
		return ss;
	}

	@Override
	public String getName()
	{
		return LABELS[9];
	}

	@Override
	public String getNamespace()
	{
		return LABELS[7];
	}

	public static void setTokens(String[] scs)
	{
		ClassNameList.tokens = scs;
	}

	public static String[] getTokens() {
		return ClassNameList.tokens;
	}
}
