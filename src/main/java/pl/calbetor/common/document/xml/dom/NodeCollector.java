package pl.calbetor.common.document.xml.dom;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *	Lista wezlow budowana przez dodawanie kolejnych wezlow.
**/
public class NodeCollector implements NodeList
{
	private final List<Node>	nodes	= new ArrayList<Node>();

	/**	Dodaje wezel na koncu listy.*/
	public void add(final Node node)
	{
		nodes.add(node);
	}

	@Override
	public Node item(final int index)
	{
		// Indexes out of range give null rather than an exception, as the DOM NodeList contract
		// requires.
		if (index < 0 || index >= nodes.size())
			return null;
		return nodes.get(index);
	}

	@Override
	public int getLength()
	{
		return nodes.size();
	}
}
