/*
 * Records a set of DOM nodes with their parents so they can be taken out of the tree and later put
 * back; call detach before reattach, and both loops stop early once XmlNodeBase.isDisabled()
 * reports true.
 */
package pl.com.galmelix.xml;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DetachedNodes
{

	/**
	 * Kept in step with parents: entry i of each list describes the same node, so both must grow
	 * and be read together.
	 */
	public Vector nodes = new Vector();
	public Vector parents = new Vector();
	
	public void detach (NodeList currentNodes)
	{
		
		for(int i = 0; i < currentNodes.getLength(); i++)
			{
			nodes.add(currentNodes.item(i));
			parents.add(currentNodes.item(i).getParentNode());

			if(XmlNodeBase.isDisabled())
				break;

		}

		// Removal runs only after collection, since removing inside the first loop would shift the
		// indexes of a live NodeList and skip nodes.
		for(int i = 0; i < nodes.size(); i++)
			{
			Node parent = (Node)parents.get(i);
         
			parent.removeChild((Node)nodes.get(i));

			if(XmlNodeBase.isDisabled())
				break;

		} 
	}

	/**
	 * Appends each node as the last child of its recorded parent, so its first place among its
	 * siblings is not restored.
	 */
	public void reattach()
	{
		for(int i = 0; i < nodes.size(); i++)
			{
			
			Node parent = (Node)parents.get(i);
         
			parent.appendChild((Node)nodes.get(i));

			if(!XmlNodeBase.isEnabled())
				break;

		}

	}
	
}
