package pl.com.galmelix.xml;

import java.util.ArrayList;

/** XML element holding a list of child elements of one type. */
public class ElementList<T> extends AbstractXmlNode {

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

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setIndent(int depth) {
		setDepth(depth);
	}

	public void setTableIndex(int depth) {
		setDepth(depth);
	}
}
