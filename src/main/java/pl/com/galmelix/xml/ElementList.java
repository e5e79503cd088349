package pl.com.galmelix.xml;

import java.util.ArrayList;
import java.util.List;

/** XML element holding a list of child elements of one type. */
public class ElementList<T> extends AbstractXmlNode {

	/**
	 * items is the same list object, so a change through either name shows in both.
	 */
	protected final ArrayList<T> elements = new ArrayList<T>();

	//the same list, under the name some of the lists use
	protected final ArrayList<T> items = elements;

	//an element of the type the list holds
	protected final T prototype;

	//the start tag of a list is followed by a line break, as its elements follow on lines of their own
	protected boolean newLine = true;
	protected boolean indentChildren = true;
	protected boolean attributes = true;

	//nesting depth of the list, passed on to the elements it parses
	protected int depth = -1;

	public ElementList(T prototype) {
		this.prototype = prototype;
	}

	public void addElement(T element) {
		elements.add(element);
	}

	// replaces the elements; an entry that is not yet an element of the list's type (a role given
	// as its text) becomes one through that type's constructor taking the entry
	@SuppressWarnings("unchecked")
	public void setItems(List<?> list) {
		elements.clear();
		for (Object item : list) {
			// Nulls and entries already of the prototype's class are added as they are. Without a
			// prototype nothing is converted.
			if (item == null || prototype == null || prototype.getClass().isInstance(item)) {
				elements.add((T) item);
				continue;
			}
			try {
				// Needs a public constructor whose parameter type is exactly the entry's class.
				// Otherwise IllegalArgumentException is thrown, naming that class.
				elements.add((T) prototype.getClass().getConstructor(item.getClass()).newInstance(item));
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(item.getClass().getName(), e);
			}
		}
	}

	public T get(int index) {
		return elements.get(index);
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * Same as setDepth.
	 */
	public void setIndent(int depth) {
		setDepth(depth);
	}

	/**
	 * Same as setDepth.
	 */
	public void setTableIndex(int depth) {
		setDepth(depth);
	}
}
